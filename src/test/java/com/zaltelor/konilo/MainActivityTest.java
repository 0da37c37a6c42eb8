package com.zaltelor.konilo;

import static com.zaltelor.konilo.KoniloConsole.output;
import static com.zaltelor.konilo.KoniloConsole.settle;
import static com.zaltelor.konilo.KoniloConsole.step;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folders = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private File folder, served;
    private HttpsServer server;

    @Before public void start() throws Exception {
        FolderDocumentsProvider.register();
        folder = folders.newFolder("konilo");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After public void stopServer() { if (server != null) server.stop(0); }

    private void serve(String name, byte[] content) throws Exception {
        if (server == null) server = VmFilesServer.start(served = folders.newFolder("served"));
        Files.write(new File(served, name).toPath(), content);
    }

    /** A full-size image that writes S and runs off its end. */
    private static byte[] writesS() {
        ByteBuffer rom = ByteBuffer.allocate(262144).order(ByteOrder.LITTLE_ENDIAN);
        rom.asIntBuffer().put(new int[] {0x001D0101, 'S', 0});
        return rom.array();
    }

    private Path file(String name) { return new File(folder, name).toPath(); }

    private MainActivity pick(File chosen) {
        step(controller.get(), "Open picker");
        step(controller.get(), chosen.getPath());
        return controller.get();
    }

    private MainActivity running() {
        pick(folder);
        step(controller.get(), "Bundled copy");
        return controller.get();
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    private static TextView view(MainActivity activity, Class<? extends TextView> type, String text) {
        for (TextView view : KoniloConsole.views(activity.getWindow().getDecorView(), type))
            if (view.getText().toString().contains(text)) return view;
        return null;
    }

    @Test public void asksForAFolderFirstAndExplainsACancelledPicker() {
        MainActivity activity = controller.get();
        assertEquals("Select storage folder", shadowOf(dialog()).getTitle().toString());
        step(activity, "Open picker");
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        step(activity, "");
        assertTrue(output(activity).contains("Select a storage folder to start Konilo."));
    }

    @Test public void installsTheBundledCopyAndEchoesInput() {
        MainActivity activity = pick(folder);
        assertEquals("Missing Konilo files", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("ilo.rom and ilo.blocks is missing."));
        step(activity, "Bundled copy");
        assertEquals(262144, new File(folder, "ilo.rom").length());
        assertEquals(16777216, new File(folder, "ilo.blocks").length());
        step(activity, "hello");
        EditText input = (EditText) KoniloConsole.views(activity.getWindow().getDecorView(), EditText.class).get(0);
        input.setText("done");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(activity);
        step(activity, "");
        assertEquals("> hello\nhello\n> done\ndone\n", output(activity));
    }

    @Test public void clearRestartAndExit() {
        MainActivity activity = running();
        step(activity, "one");
        step(activity, "CLEAR");
        assertEquals("", output(activity));
        step(activity, "two");
        step(activity, "RESTART");
        step(activity, "Cancel");
        step(activity, "three");
        assertEquals("> two\ntwo\n> three\nthree\n", output(activity));
        step(activity, "RESTART");
        step(activity, "Restart");
        step(activity, "four");
        assertEquals("> four\nfour\n", output(activity));
        step(activity, "EXIT");
        step(activity, "Exit");
        assertTrue(activity.isFinishing());
    }

    @Test public void storageLocationCanBeChangedAndACancelledPickerKeepsTheVm() throws Exception {
        MainActivity activity = running();
        step(activity, "FILES");
        step(activity, "Storage location");
        assertEquals("Change storage folder?", shadowOf(dialog()).getTitle().toString());
        step(activity, "Open picker");
        step(activity, "");
        step(activity, "still");
        assertEquals("> still\nstill\n", output(activity));
        step(activity, "FILES");
        step(activity, "Storage location");
        pick(folders.newFolder("other"));
        assertEquals("Missing Konilo files", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialog().isShowing());
    }

    @Test public void terminalSettingsApplyAndLastAcrossRecreation() {
        MainActivity activity = controller.get();
        step(activity, "Cancel");
        for (String line : new String[] {"FILES", "Terminal settings", "Font size: 16sp", "20sp",
                "FILES", "Terminal settings", "Typeface: Monospace", "Serif"}) step(activity, line);
        for (int round = 0; round < 2; round++) {
            activity = controller.get();
            float size = 20 * activity.getResources().getDisplayMetrics().scaledDensity;
            for (TextView view : new TextView[] {(TextView) KoniloConsole.views(activity.getWindow().getDecorView(),
                    ScrollView.class).get(0).getChildAt(0), view(activity, EditText.class, "")}) {
                assertEquals(size, view.getTextSize(), 0.01);
                assertEquals(Typeface.SERIF, view.getTypeface());
            }
            controller.recreate();
        }
    }

    @Test public void theVmWritesAndReadsBlocksAndSavesItsImage() throws Exception {
        // Writes block 3 from cell 100, reads it back into cell 2000, writes that out as block 5,
        // saves the image (device 4) and ends (device 6).
        ByteBuffer rom = ByteBuffer.allocate(4 * 102).order(ByteOrder.LITTLE_ENDIAN);
        rom.asIntBuffer().put(new int[] {0x1D010101, 3, 100, 3, 0x1D010101, 3, 2000, 2, 0x1D010101, 5, 2000, 3,
                0x1D011D01, 4, 6});
        rom.putInt(4 * 100, 0x12345678).putInt(4 * 101, -2);
        Files.write(new File(folder, "ilo.rom").toPath(), rom.array());
        Files.write(new File(folder, "ilo.blocks").toPath(), new byte[0]);
        MainActivity activity = pick(folder);

        byte[] blocks = Files.readAllBytes(new File(folder, "ilo.blocks").toPath());
        byte[] block = Arrays.copyOf(Arrays.copyOfRange(rom.array(), 400, 408), 4096);
        assertEquals(6 * 4096, blocks.length);
        assertArrayEquals(block, Arrays.copyOfRange(blocks, 5 * 4096, 6 * 4096));
        byte[] saved = Files.readAllBytes(new File(folder, "ilo.rom").toPath());
        assertEquals(262144, saved.length);
        assertArrayEquals(block, Arrays.copyOfRange(saved, 4 * 2000, 4 * 2000 + 4096));
        assertTrue(output(activity).contains("[VM stopped]"));
        assertEquals(View.INVISIBLE, view(activity, TextView.class, "WRITE BLOCK 5").getVisibility());
    }

    @Test public void downloadsMissingFilesAndRejectsAWrongSize() throws Exception {
        serve("ilo.rom", new byte[1000]);
        serve("ilo.blocks", new byte[16777216]);
        MainActivity activity = pick(folder);
        step(activity, "Download");
        step(activity, "typed");
        assertTrue(output(activity).endsWith("[Download failed: ilo.rom has unexpected size 1000]\n"));
        assertEquals(0, folder.list().length);

        serve("ilo.rom", writesS());
        for (String line : new String[] {"RESTART", "Restart", "Download"}) step(activity, line);
        assertArrayEquals(new String[] {"ilo.blocks", "ilo.rom"}, Arrays.stream(folder.list()).sorted().toArray());
        assertEquals(16777216, Files.size(file("ilo.blocks")));
        assertArrayEquals(writesS(), Files.readAllBytes(file("ilo.rom")));
        assertEquals("S\n[VM stopped]\n", output(activity));
    }

    @Test public void redownloadsTheRomOrTheFullBlocks() throws Exception {
        MainActivity activity = running();
        byte[] blocks = new byte[16777216];
        blocks[0] = 7;
        serve("ilo.rom", writesS());
        serve("ilo.blocks", blocks);
        for (String line : new String[] {"FILES", "Download ROM / full blocks", "ROM", "Download"}) step(activity, line);
        assertArrayEquals(writesS(), Files.readAllBytes(file("ilo.rom")));
        assertEquals(0, Files.readAllBytes(file("ilo.blocks"))[0]);
        assertEquals("S\n[VM stopped]\n", output(activity));

        Files.delete(new File(served, "ilo.rom").toPath());
        for (String line : new String[] {"FILES", "Download ROM / full blocks", "Full blocks", "Download"}) step(activity, line);
        assertArrayEquals(blocks, Files.readAllBytes(file("ilo.blocks")));
        assertArrayEquals(writesS(), Files.readAllBytes(file("ilo.rom")));
        assertEquals("S\n[VM stopped]\n", output(activity));
    }

    @Test public void updatesSystemBlocksKeepingTheRest() throws Exception {
        byte[] system = new byte[524288];
        system[0] = 5;
        serve("system.blocks", system);
        Files.copy(Paths.get("src/main/assets/ilo.rom"), file("ilo.rom"));
        byte[] blocks = new byte[4096];
        blocks[0] = 1;
        Files.write(file("ilo.blocks"), blocks);
        MainActivity activity = pick(folder);
        for (String line : new String[] {"FILES", "Update system blocks", "Update", "FILES", "Update system blocks"})
            step(activity, line);
        assertTrue(output(activity).endsWith("[System-block update failed: ilo.blocks is too short]\n"
                + "[Start Konilo before updating system blocks.]\n"));
        assertArrayEquals(blocks, Files.readAllBytes(file("ilo.blocks")));

        blocks = new byte[16777216];
        blocks[0] = 1;
        blocks[200 * 4096] = 9;
        Files.write(file("ilo.blocks"), blocks);
        for (String line : new String[] {"RESTART", "Restart", "FILES", "Update system blocks", "Update", "x"})
            step(activity, line);
        byte[] updated = Files.readAllBytes(file("ilo.blocks"));
        assertEquals(16777216, updated.length);
        assertEquals(5, updated[0]);
        assertEquals(9, updated[200 * 4096]);
        assertArrayEquals(blocks, Files.readAllBytes(file("ilo.blocks.bak")));
        assertEquals("> x\nx\n", output(activity));
    }
}
