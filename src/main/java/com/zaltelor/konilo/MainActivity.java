/*
 * Hosts a Forth virtual machine (`Ilo`) on a background thread behind a terminal screen built in
 * code, with its ROM and block files kept in a folder the user picks through the Android
 * document-tree picker. Typed lines go from `evaluate` into the `keyboard` queue, which the VM
 * drains through its `Terminal.read`. VM output goes through `append` into a `TerminalBuffer` that
 * is rendered on the UI thread in batches. `DocumentStorage` serves the VM's `Ilo.Storage` calls
 * from files in that folder, and also installs, downloads and replaces those files. Every start,
 * restart, download or update first calls `stopVm`, and launching happens on the UI thread after
 * any worker thread has finished writing files.
 */
package com.zaltelor.konilo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

public final class MainActivity extends Activity {
    /**
     * File names are matched against display names inside the chosen folder; the last three
     * strings are preference keys.
     */
    private static final String ROM = "ilo.rom", BLOCKS = "ilo.blocks",
            ROM_URL = "https://vm-files.example/ilo.rom.gz", BLOCKS_URL = "https://vm-files.example/ilo.blocks.gz",
            SYSTEM_BLOCKS_URL = "https://vm-files.example/system.blocks.gz", STORAGE_URI = "storage_uri",
            TERMINAL_SIZE = "terminal_size", TERMINAL_TYPEFACE = "terminal_typeface";
    /**
     * ROM_SIZE is 262144 bytes and BLOCKS_SIZE is 16777216 bytes, which is 4096 blocks of
     * BLOCK_SIZE. SYSTEM_BLOCKS_SIZE is 524288 bytes, the first 128 blocks. A download is rejected
     * unless its unpacked size equals the matching value exactly.
     */
    private static final int ROM_SIZE = 0x40000, BLOCKS_SIZE = 0x1000000, SYSTEM_BLOCKS_SIZE = 128 * 4096,
            BLOCK_SIZE = 4096, PICK_STORAGE = 1;
    /**
     * Null whenever no VM is running. The VM thread compares it with its own instance to tell
     * whether it was stopped or replaced.
     */
    private Ilo vm;
    private Thread vmThread;
    /**
     * `startFresh` replaces this with a new queue after `stopVm` has offered its -1 to the old
     * one. The `read` callback reads the field on each call, so a new VM never sees stale keys or
     * that wake-up value.
     */
    private LinkedBlockingQueue<Integer> keyboard = new LinkedBlockingQueue<>();
    private TextView output, blockIo;
    private EditText input;
    /**
     * Written from the VM thread and worker threads through `append`, and rendered on the UI
     * thread.
     */
    private final TerminalBuffer terminal = new TerminalBuffer(80);
    /**
     * Guards `flushScheduled`, which is true while a render of `terminal` is posted but has not
     * yet run.
     */
    private final Object outputLock = new Object();
    private boolean flushScheduled;

    /**
     * The UI has to exist before anything calls `append`, because `append` posts to `output`.
     */
    @Override public void onCreate(Bundle previous) {
        super.onCreate(previous);
        requestWindowFeature(Window.FEATURE_NO_TITLE); getWindow().setWindowAnimations(0); buildUi();
        if (selectedStorage() == null) requestStorageSelection(); else startFresh();
    }

    /**
     * The scroll view gets weight 1 with zero height, so it takes all height left between the
     * header and the two bottom rows. `applyTerminalSettings` dereferences `output` and `input`,
     * so it must run after both are created.
     */
    private void buildUi() {
        int pad = dp(8);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad); root.setBackgroundColor(Color.WHITE);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this); title.setText("KONILO"); title.setTextSize(20);
        title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); title.setTextColor(Color.BLACK);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The indicator starts INVISIBLE rather than GONE, so it keeps its space and the header
        // does not shift when block I/O shows it.
        blockIo = new TextView(this); blockIo.setText("WRITE BLOCK 0000"); blockIo.setTextColor(Color.BLACK);
        blockIo.setTextSize(13); blockIo.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        blockIo.setGravity(Gravity.END); blockIo.setVisibility(View.INVISIBLE); header.addView(blockIo);
        root.addView(header);

        output = new TextView(this); output.setTextColor(Color.BLACK); output.setTextSize(16);
        output.setTypeface(Typeface.MONOSPACE); output.setGravity(Gravity.TOP | Gravity.START);
        output.setTextIsSelectable(true); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.addView(output); root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout command = new LinearLayout(this); command.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(this); input.setSingleLine(true); input.setTextSize(18); input.setTypeface(Typeface.MONOSPACE);
        input.setHint("Forth input"); input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Returns true for every action id, so any editor action, not only DONE, submits the line.
        input.setOnEditorActionListener((view, action, event) -> { evaluate(); return true; });
        command.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        command.addView(button("EVALUATE", view -> evaluate())); root.addView(command);

        LinearLayout controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER_VERTICAL);
        // Each button has zero width and weight 1, so the four share the row equally.
        controls.addView(button("CLEAR", view -> clearTerminal()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(button("RESTART", view -> confirmRestart()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(button("FILES", view -> showFilesMenu()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(button("EXIT", view -> confirmExit()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(controls);
        applyTerminalSettings();
        setContentView(root);
    }

    /**
     * Turning all-caps off shows each label exactly as passed.
     */
    private Button button(String text, View.OnClickListener action) {
        Button button = new Button(this); button.setText(text); button.setTextSize(13);
        button.setTextColor(Color.BLACK); button.setAllCaps(false); button.setOnClickListener(action);
        return button;
    }

    /**
     * Choices map by position: 0 picks the folder, 1 re-downloads, 2 updates system blocks, and
     * anything else opens terminal settings.
     */
    private void showFilesMenu() {
        String[] options = {"Storage location", "Download ROM / full blocks", "Update system blocks", "Terminal settings"};
        new AlertDialog.Builder(this).setTitle("Files").setItems(options, (dialog, which) -> {
            if (which == 0) requestStorageSelection();
            else if (which == 1) chooseRedownload();
            else if (which == 2) confirmSystemBlocksUpdate();
            else showTerminalSettings();
        }).show();
    }

    private void showTerminalSettings() {
        String[] options = {"Font size: " + terminalSize() + "sp", "Typeface: " + typefaceName()};
        new AlertDialog.Builder(this).setTitle("Terminal settings").setItems(options, (dialog, which) -> {
            if (which == 0) chooseTerminalSize(); else chooseTerminalTypeface();
        }).show();
    }

    /**
     * Preselects the saved size. A stored size missing from the list leaves the selection at index
     * 0 (12sp). A choice is saved and applied at once.
     */
    private void chooseTerminalSize() {
        int[] sizes = {12, 14, 16, 18, 20, 22};
        String[] labels = {"12sp", "14sp", "16sp", "18sp", "20sp", "22sp"};
        int selected = 0;
        for (int i = 0; i < sizes.length; i++) if (sizes[i] == terminalSize()) selected = i;
        new AlertDialog.Builder(this).setTitle("Terminal font size")
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    getPreferences(MODE_PRIVATE).edit().putInt(TERMINAL_SIZE, sizes[which]).apply();
                    applyTerminalSettings(); dialog.dismiss();
                }).show();
    }

    /**
     * Stores the short key from `values`, not the label. The same position lookup as in
     * `chooseTerminalSize` falls back to Monospace for an unknown key.
     */
    private void chooseTerminalTypeface() {
        String[] labels = {"Monospace", "Sans serif", "Serif"};
        String[] values = {"monospace", "sans", "serif"};
        int selected = 0;
        for (int i = 0; i < values.length; i++) if (values[i].equals(terminalTypeface())) selected = i;
        new AlertDialog.Builder(this).setTitle("Terminal typeface")
                .setMessage("Monospace is best for fixed-column terminal screens.")
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    getPreferences(MODE_PRIVATE).edit().putString(TERMINAL_TYPEFACE, values[which]).apply();
                    applyTerminalSettings(); dialog.dismiss();
                }).show();
    }

    /**
     * Defaults to 16sp, the same size `buildUi` gives `output` before the settings are applied.
     */
    private int terminalSize() { return getPreferences(MODE_PRIVATE).getInt(TERMINAL_SIZE, 16); }

    private String terminalTypeface() {
        return getPreferences(MODE_PRIVATE).getString(TERMINAL_TYPEFACE, "monospace");
    }

    /**
     * Any unrecognised stored value is shown as Monospace, the same fallback
     * `applyTerminalSettings` uses.
     */
    private String typefaceName() {
        String value = terminalTypeface();
        return "sans".equals(value) ? "Sans serif" : "serif".equals(value) ? "Serif" : "Monospace";
    }

    /**
     * Only the output and input views change; the title and block indicator keep their fixed size
     * and typeface.
     */
    private void applyTerminalSettings() {
        Typeface face = "sans".equals(terminalTypeface()) ? Typeface.SANS_SERIF
                : "serif".equals(terminalTypeface()) ? Typeface.SERIF : Typeface.MONOSPACE;
        output.setTextSize(terminalSize()); output.setTypeface(face);
        input.setTextSize(terminalSize()); input.setTypeface(face);
    }

    /**
     * Cancelling stops nothing. A running VM is only replaced when the picker returns a folder and
     * `onActivityResult` calls `startFresh`.
     */
    private void requestStorageSelection() {
        boolean hasStorage = selectedStorage() != null;
        new AlertDialog.Builder(this).setTitle(hasStorage ? "Change storage folder?" : "Select storage folder")
                .setMessage(hasStorage
                        ? "The VM will continue running unless you choose a new folder. Open the Android folder picker?"
                        : "Konilo needs a folder for ilo.rom and ilo.blocks. Open the Android folder picker?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Open picker", (dialog, which) -> openStoragePicker()).show();
    }

    private void openStoragePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is needed so `onActivityResult` can keep the grant across restarts
        // of the app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(intent, PICK_STORAGE);
    }

    /**
     * Only PICK_STORAGE results are handled. A cancelled picker shows a hint only when no folder
     * has been saved yet; otherwise the current VM keeps running.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_STORAGE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // `takePersistableUriPermission` accepts only the read and write grant bits, so the
            // returned flags are masked to those.
            Uri tree = data.getData(); int flags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(tree, flags);
            getPreferences(MODE_PRIVATE).edit().putString(STORAGE_URI, tree.toString()).apply();
            startFresh();
        } else if (selectedStorage() == null) append("Select a storage folder to start Konilo.\n");
    }

    /**
     * Returns the saved folder without checking that the grant still holds. A revoked grant shows
     * up later as the IOException thrown by `document`.
     */
    private Uri selectedStorage() {
        String value = getPreferences(MODE_PRIVATE).getString(STORAGE_URI, null);
        return value == null ? null : Uri.parse(value);
    }

    /**
     * Stops any running VM first, then checks both files. If either is missing it asks how to
     * install them; otherwise it launches the VM.
     */
    private void startFresh() {
        stopVm(); keyboard = new LinkedBlockingQueue<>(); Uri tree = selectedStorage(); if (tree == null) {
            requestStorageSelection(); return;
        }
        DocumentStorage storage = new DocumentStorage(tree);
        boolean missingRom, missingBlocks;
        try {
            missingRom = !storage.exists(ROM); missingBlocks = !storage.exists(BLOCKS);
        } catch (IOException exception) {
            append("Cannot access storage: " + exception.getMessage() + "\n"); return;
        }
        if (missingRom || missingBlocks) {
            askHowToInstall(storage, missingRom, missingBlocks); return;
        }
        launchVm(storage);
    }

    private void launchVm(DocumentStorage storage) {
        // The callbacks run on the VM thread. Each character written becomes its own `append`
        // call, and `read` blocks until `evaluate` or `stopVm` queues a value.
        clearTerminal(); Ilo newVm = new Ilo(storage, new Ilo.Terminal() {
            public void write(char character) { append(String.valueOf(character)); }
            public int read() throws InterruptedException { return keyboard.take(); }
            public void error(String message) { append("\n[" + message + "]\n"); }
            public void blockIo(boolean active, int block, boolean writing) { setBlockIo(active, block, writing); }
        }); vm = newVm; vmThread = new Thread(() -> { newVm.run();
            // Prints "[VM stopped]" only if this VM is still current. After `stopVm` (which clears
            // `vm` first) or a newer launch, the message is suppressed.
            if (vm == newVm) append("\n[VM stopped]\n"); }, "Konilo VM");
        vmThread.start();
    }

    /**
     * If both files are missing, `names` becomes "ilo.rom and ilo.blocks"; if only one is missing,
     * it is just that name.
     */
    private void askHowToInstall(DocumentStorage storage, boolean missingRom, boolean missingBlocks) {
        String names = (missingRom ? ROM : "") + (missingRom && missingBlocks ? " and " : "")
                + (missingBlocks ? BLOCKS : "");
        new AlertDialog.Builder(this).setTitle("Missing Konilo files")
                .setMessage(names + " is missing. Download it from vm-files.example, or install the bundled copy?")
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Bundled copy", (dialog, which) ->
                        installBundled(storage, missingRom, missingBlocks))
                .setPositiveButton("Download", (dialog, which) ->
                        downloadMissing(storage, missingRom, missingBlocks)).show();
    }

    /**
     * Copying runs on a worker thread because asset and document I/O blocks. `launchVm` is posted
     * back because it touches views through `clearTerminal`. On failure the VM stays stopped.
     */
    private void installBundled(DocumentStorage storage, boolean missingRom, boolean missingBlocks) {
        append("[Installing bundled Konilo files...]\n");
        new Thread(() -> {
            try {
                if (missingRom) installFromAssets(storage, ROM);
                if (missingBlocks) installFromAssets(storage, BLOCKS);
                runOnUiThread(() -> launchVm(storage));
            } catch (IOException exception) {
                append("Cannot install VM files: " + exception.getMessage() + "\n");
            }
        }, "Konilo install").start();
    }

    /**
     * Each asset has the same name as the file it becomes. `openForWrite` creates the target or
     * truncates it, and no size check is made here.
     */
    private void installFromAssets(DocumentStorage storage, String assetName) throws IOException {
        try (InputStream in = getAssets().open(assetName); OutputStream out = storage.openForWrite(assetName)) {
            byte[] buffer = new byte[32 * 1024]; int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        }
    }

    /**
     * Fetches only the missing files, then launches directly, since the caller has already checked
     * that both files exist afterwards.
     */
    private void downloadMissing(DocumentStorage storage, boolean missingRom, boolean missingBlocks) {
        append("[Downloading Konilo files...]\n");
        new Thread(() -> {
            try {
                downloadFiles(storage, missingRom, missingBlocks); runOnUiThread(() -> launchVm(storage));
            } catch (IOException exception) {
                append("[Download failed: " + exception.getMessage() + "]\n");
            }
        }, "Konilo download").start();
    }

    /**
     * Mapping: choice 0 gives rom only, 1 gives blocks only, and 2 gives both, through `which !=
     * 1` and `which != 0`.
     */
    private void chooseRedownload() {
        if (selectedStorage() == null) { requestStorageSelection(); return; }
        String[] choices = {"ROM", "Full blocks", "ROM and full blocks"};
        new AlertDialog.Builder(this).setTitle("Re-download from vm-files.example")
                .setItems(choices, (dialog, which) ->
                        confirmRedownload(which != 1, which != 0)).show();
    }

    private void confirmRedownload(boolean rom, boolean blocks) {
        String message = blocks && rom
                ? "Download and replace ilo.rom and the full ilo.blocks file? All stored blocks will be discarded."
                : blocks
                ? "Download and replace the full ilo.blocks file? All stored blocks will be discarded."
                : "Download and replace ilo.rom?";
        new AlertDialog.Builder(this).setTitle("Confirm download").setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Download", (dialog, which) -> redownload(rom, blocks)).show();
    }

    /**
     * The VM is stopped before any file is replaced. On success `startFresh` checks the files
     * again and relaunches; on failure the VM stays stopped.
     */
    private void redownload(boolean rom, boolean blocks) {
        Uri tree = selectedStorage(); if (tree == null) return; stopVm();
        DocumentStorage storage = new DocumentStorage(tree); append("[Downloading Konilo files...]\n");
        new Thread(() -> { try { downloadFiles(storage, rom, blocks); runOnUiThread(() -> startFresh());
            } catch (IOException exception) { append("[Download failed: "
                    + exception.getMessage() + "]\n"); } }, "Konilo redownload").start();
    }

    private void confirmSystemBlocksUpdate() {
        // A running VM is required, which means both files were present when it was launched.
        if (vm == null) { append("[Start Konilo before updating system blocks.]\n"); return; }
        new AlertDialog.Builder(this).setTitle("Update system blocks")
                .setMessage("Download and replace the first 128 blocks (512 KiB)? A backup will be saved as ilo.blocks.bak. System blocks and ROM versions may need to match.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Update", (dialog, which) -> updateSystemBlocks()).show();
    }

    /**
     * The 512 KiB snapshot is fully downloaded into memory and checked before `ilo.blocks` is
     * touched, so a failed download leaves the file as it was.
     */
    private void updateSystemBlocks() {
        Uri tree = selectedStorage(); if (tree == null) return; stopVm();
        DocumentStorage storage = new DocumentStorage(tree); append("[Downloading system blocks...]\n");
        new Thread(() -> { try { byte[] snapshot = downloadBytes(SYSTEM_BLOCKS_URL, SYSTEM_BLOCKS_SIZE);
            // Block -1 makes the indicator read "BLOCK I/O". The finally hides it even if the
            // merge throws.
            setBlockIo(true, -1, true);
            try { storage.mergeSystemBlocks(snapshot); } finally { setBlockIo(false, -1, true); }
            append("[System blocks updated; backup is ilo.blocks.bak.]\n"); runOnUiThread(() -> startFresh());
            } catch (IOException exception) { append("[System-block update failed: " + exception.getMessage() + "]\n"); } },
                "Konilo system blocks").start();
    }

    /**
     * Both files are downloaded and size-checked as `.download` temporaries before either original
     * is renamed over. A bad ROM download therefore leaves both originals in place. On any failure
     * the temporaries are deleted and the exception is rethrown.
     */
    private void downloadFiles(DocumentStorage storage, boolean rom, boolean blocks) throws IOException {
        try {
            if (rom) downloadToTemporary(storage, ROM_URL, ROM, ROM_SIZE);
            if (blocks) downloadToTemporary(storage, BLOCKS_URL, BLOCKS, BLOCKS_SIZE);
            if (rom) storage.replaceTemporary(ROM + ".download", ROM);
            if (blocks) storage.replaceTemporary(BLOCKS + ".download", BLOCKS);
        } catch (IOException exception) {
            if (rom) storage.deleteIfExists(ROM + ".download");
            if (blocks) storage.deleteIfExists(BLOCKS + ".download");
            throw exception;
        }
    }

    private void downloadToTemporary(DocumentStorage storage, String url, String name, int expectedSize)
            throws IOException {
        // Removes a temporary left by an earlier failed attempt before writing a new one.
        String temporary = name + ".download"; storage.deleteIfExists(temporary);
        // `copyGzip` closes the stream itself. A wrong-size temporary is left for the catch in
        // `downloadFiles` to delete.
        int bytes = copyGzip(url, storage.openForWrite(temporary));
        if (bytes != expectedSize) throw new IOException(name + " has unexpected size " + bytes);
    }

    /**
     * The buffer is sized to the expected length up front. The error text names system.blocks
     * because that download is the only caller.
     */
    private byte[] downloadBytes(String url, int expectedSize) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(expectedSize);
        int bytes = copyGzip(url, output);
        if (bytes != expectedSize) throw new IOException("system.blocks has unexpected size " + bytes);
        return output.toByteArray();
    }

    // Downloads a gzip file, writes the unpacked bytes to output and closes it; returns the unpacked size.
    private int copyGzip(String urlText, OutputStream output) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
        // Asks for the body unencoded, so the only decompression is the `GZIPInputStream` below,
        // applied to the served `.gz` file.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // `output` is closed on every path, including a non-200 response, which throws with text
        // such as "HTTP 404".
        try (OutputStream out = output) {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = new GZIPInputStream(connection.getInputStream())) {
                byte[] buffer = new byte[32 * 1024]; int count, total = 0;
                // `total` counts unpacked bytes; callers compare it with the expected size.
                while ((count = input.read(buffer)) != -1) { out.write(buffer, 0, count); total += count; }
                return total;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Ignored when the line is empty or no VM is running. The line is echoed with a "> " prefix,
     * then each UTF-16 char is queued as an int, followed by '\n'. For example, "1 2 +" queues
     * five codes and then 10.
     */
    private void evaluate() {
        String text = input.getText().toString(); if (text.isEmpty() || vm == null) return;
        append("> " + text + "\r\n"); input.setText("");
        // `offer` cannot fail on this unbounded queue, so no key is dropped.
        for (int i = 0; i < text.length(); i++) keyboard.offer((int) text.charAt(i));
        keyboard.offer((int) '\n');
    }

    /**
     * The -1 wakes a VM thread blocked in keyboard.take() so it can act on the stop request. vm is
     * cleared first, so the woken thread sees that it was replaced and does not report "[VM stopped]".
     * Calling this with no VM running does nothing but clear vmThread.
     */
    private void stopVm() { Ilo old = vm; vm = null; if (old != null) { old.stop(); keyboard.offer(-1); } vmThread = null; }

    /**
     * Called from the VM thread and from worker threads, so the view change is posted to the UI
     * thread. Hiding keeps the last text. For example, (true, 12, false) shows "READ BLOCK 12",
     * and block -1 shows "BLOCK I/O".
     */
    private void setBlockIo(boolean active, int block, boolean writing) {
        blockIo.post(() -> { if (active) blockIo.setText(block >= 0
                ? (writing ? "WRITE BLOCK " : "READ BLOCK ") + block : "BLOCK I/O");
            blockIo.setVisibility(active ? View.VISIBLE : View.INVISIBLE); });
    }

    private void confirmRestart() {
        // Restarting goes through `startFresh`, so the files are checked again before the new VM
        // starts.
        new AlertDialog.Builder(this).setMessage("Restart VM? Unsaved memory changes will be discarded.")
                .setNegativeButton("Cancel", null).setPositiveButton("Restart", (dialog, which) -> startFresh()).show();
    }

    private void confirmExit() {
        new AlertDialog.Builder(this).setMessage("Exit Konilo?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Exit", (dialog, which) -> exitApplication()).show();
    }

    private void exitApplication() {
        // `onDestroy` calls `stopVm` again; with `vm` already null, that second call only clears
        // `vmThread`.
        stopVm();
        finishAndRemoveTask();
    }

    @Override protected void onDestroy() { stopVm(); super.onDestroy(); }

    /**
     * Safe to call from any thread for the buffer write. Only one render is pending at a time:
     * writes within the 80 ms window are coalesced into one `setText`. The flag is cleared before
     * rendering, so text written during a render schedules another.
     */
    private void append(String value) {
        terminal.write(value);
        synchronized (outputLock) {
            if (flushScheduled) return;
            flushScheduled = true;
        }
        output.postDelayed(() -> {
            synchronized (outputLock) { flushScheduled = false; } output.setText(terminal.render());
        }, 80L);
    }

    /**
     * Runs on the UI thread. A flush that is still pending will render the now-empty buffer.
     */
    private void clearTerminal() { terminal.clear(); output.setText(""); }

    /**
     * Rounds to the nearest pixel. For example, 8dp at density 2.75 gives 22.0 + 0.5, which
     * truncates to 22.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Each file is found by scanning the folder's listing on every call, with no caching.
     * `ilo.blocks` is addressed as consecutive BLOCK_SIZE blocks.
     */
    private final class DocumentStorage implements Ilo.Storage {
        private final Uri tree; private final ContentResolver resolver = getContentResolver();
        DocumentStorage(Uri tree) { this.tree = tree; }

        /**
         * Throws rather than returning false when the folder itself cannot be read.
         */
        boolean exists(String name) throws IOException { return document(name, false) != null; }
        @Override public InputStream openRomForRead() throws IOException { return openForRead(ROM); }
        @Override public OutputStream openRomForWrite() throws IOException { return openForWrite(ROM); }

        InputStream openForRead(String name) throws IOException {
            Uri uri = requiredDocument(name, false);
            InputStream stream = resolver.openInputStream(uri);
            if (stream == null) throw new IOException("Cannot open " + name);
            return stream;
        }

        /**
         * Creates the document if it is missing. Mode "wt" truncates existing content, so a
         * shorter write leaves no old tail.
         */
        OutputStream openForWrite(String name) throws IOException {
            Uri uri = requiredDocument(name, true);
            OutputStream stream = resolver.openOutputStream(uri, "wt");
            if (stream == null) throw new IOException("Cannot write " + name);
            return stream;
        }

        /**
         * Opens a fresh descriptor for each call and seeks to block times 4096 in long arithmetic;
         * block 3 starts at 12288. It reads until the buffer is full or the file ends, so a block
         * past the end returns a short or zero count.
         */
        @Override public int readBlock(int block, byte[] buffer) throws IOException {
            Uri uri = requiredDocument(BLOCKS, false);
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
            if (pfd == null) throw new IOException("Cannot open ilo.blocks");
            try (ParcelFileDescriptor.AutoCloseInputStream stream
                         = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
                FileChannel channel = stream.getChannel(); channel.position((long) block * BLOCK_SIZE);
                ByteBuffer out = ByteBuffer.wrap(buffer); int total = 0, count;
                while (out.hasRemaining() && (count = channel.read(out)) != -1) total += count;
                return total;
            }
        }

        /**
         * Uses the same block offset as `readBlock`, and `writeBytesAt` syncs the data before
         * returning.
         */
        @Override public void writeBlock(int block, byte[] buffer) throws IOException {
            writeBytesAt(BLOCKS, (long) block * BLOCK_SIZE, buffer);
        }

        /**
         * `ilo.blocks` is copied in full to `.bak` and must be at least 524288 bytes long. A
         * second full copy in `.merge` gets its first 524288 bytes overwritten and is then renamed
         * over the original, so the original changes only in `replaceTemporary`. The backup is
         * kept on failure.
         */
        void mergeSystemBlocks(byte[] snapshot) throws IOException {
            if (snapshot.length != SYSTEM_BLOCKS_SIZE) throw new IOException("Invalid system-block snapshot");
            String backup = BLOCKS + ".bak", temporary = BLOCKS + ".merge";
            // Only one backup is kept: the one from any earlier update is removed here.
            deleteIfExists(backup); deleteIfExists(temporary);
            try {
                int bytes = copy(BLOCKS, backup);
                if (bytes < SYSTEM_BLOCKS_SIZE) throw new IOException("ilo.blocks is too short");
                copy(BLOCKS, temporary); writeBytesAt(temporary, 0, snapshot);
                replaceTemporary(temporary, BLOCKS);
            } catch (IOException exception) {
                deleteIfExists(temporary); throw exception;
            }
        }

        // Swaps the temporary file in by renames, putting the old target back if the final rename fails.
        void replaceTemporary(String temporary, String target) throws IOException {
            // The temporary must exist; the target may not.
            Uri temporaryUri = requiredDocument(temporary, false); Uri targetUri = document(target, false);
            if (targetUri == null) {
                if (DocumentsContract.renameDocument(resolver, temporaryUri, target) == null)
                    throw new IOException("Cannot install " + target); return;
            }
            // The old target is renamed to `.previous` and deleted only after the new file is in
            // place. If installing fails, a rename back to the target name is attempted.
            String previous = target + ".previous"; deleteIfExists(previous);
            Uri moved = DocumentsContract.renameDocument(resolver, targetUri, previous);
            if (moved == null) throw new IOException("Cannot prepare " + target + " for replacement");
            Uri installed = DocumentsContract.renameDocument(resolver, temporaryUri, target);
            if (installed == null) {
                DocumentsContract.renameDocument(resolver, moved, target);
                throw new IOException("Cannot install " + target);
            }
            deleteIfExists(previous);
        }

        /**
         * A missing file is a no-op; a delete the provider refuses throws.
         */
        void deleteIfExists(String name) throws IOException {
            Uri uri = document(name, false); if (uri != null && !DocumentsContract.deleteDocument(resolver, uri))
                throw new IOException("Cannot delete " + name);
        }

        /**
         * Returns the number of bytes copied. The destination is created or truncated first.
         */
        private int copy(String source, String destination) throws IOException {
            try (InputStream input = openForRead(source); OutputStream output = openForWrite(destination)) {
                byte[] buffer = new byte[32 * 1024]; int count, total = 0;
                while ((count = input.read(buffer)) != -1) { output.write(buffer, 0, count); total += count; }
                return total;
            }
        }

        /**
         * Mode "rw" keeps existing content, unlike "wt", so only the bytes at `offset` change. The
         * loop covers partial channel writes, and `force(true)` syncs data and metadata.
         */
        private void writeBytesAt(String name, long offset, byte[] data) throws IOException {
            Uri uri = requiredDocument(name, true); ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "rw");
            if (pfd == null) throw new IOException("Cannot open ilo.blocks");
            try (ParcelFileDescriptor.AutoCloseOutputStream stream
                         = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
                FileChannel channel = stream.getChannel(); channel.position(offset);
                ByteBuffer buffer = ByteBuffer.wrap(data); while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
        }

        /**
         * Like `document`, but turns "not found" into an IOException naming the file.
         */
        private Uri requiredDocument(String name, boolean create) throws IOException {
            Uri uri = document(name, create); if (uri == null) throw new IOException(name + " does not exist");
            return uri;
        }

        /**
         * The first child whose display name equals `name` wins. A SecurityException is turned
         * into an IOException, so a revoked grant follows the same error paths as other storage
         * failures. With `create`, a missing file is made as a generic binary document in the tree
         * root.
         */
        private Uri document(String name, boolean create) throws IOException {
            String rootId = DocumentsContract.getTreeDocumentId(tree);
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootId);
            String[] projection = {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME};
            try (Cursor cursor = resolver.query(children, projection, null, null, null)) {
                if (cursor == null) throw new IOException("Cannot access selected folder");
                int id = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                int display = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                while (cursor.moveToNext()) if (name.equals(cursor.getString(display)))
                    return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(id));
            } catch (SecurityException exception) {
                throw new IOException("Storage permission was revoked", exception);
            }
            // On lookup only, a missing name gives null, which `exists` and `deleteIfExists` rely
            // on.
            if (!create) return null;
            Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
            Uri created = DocumentsContract.createDocument(resolver, root, "application/octet-stream", name);
            if (created == null) throw new IOException("Cannot create " + name); return created;
        }
    }
}
