/*
 * Stands in for a person at a touch screen, but input lines reach the app only through
 * performClick, setText and Robolectric's receiveResult and clickOnItem calls, never as touch or
 * key events.
 */
package com.zaltelor.konilo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, standing in for a device: runs MainActivity under Robolectric with
 * FolderDocumentsProvider as the device's storage, and relays the screen as text. It prints what
 * the output view shows and each dialog; an input line that is the label of a dialog's item or
 * button or of a main-screen button clicks it, a line while the folder picker is open is the folder
 * to pick (relative to the FOLDER argument; empty cancels), and any other line is sent with EVALUATE.
 * A second folder argument is served as vm-files.example by VmFilesServer.
 */
@RunWith(RobolectricTestRunner.class)
public class KoniloConsole {
    private static final int[] BUTTONS = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE};
    private String shown = "";
    private AlertDialog shownDialog;
    private boolean pickerShown, atLineStart = true;

    public static void main(String[] args) {
        System.setProperty("konilo.storage", new File(args[0]).getAbsolutePath());
        if (args.length > 1) System.setProperty("konilo.served", new File(args[1]).getAbsolutePath());
        Result result = new JUnitCore().run(KoniloConsole.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void console() throws Exception {
        FolderDocumentsProvider.register();
        if (System.getProperty("konilo.served") != null) VmFilesServer.start(new File(System.getProperty("konilo.served")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        settle(activity);
        for (String line; ; step(activity, line)) {
            show(activity);
            if (activity.isFinishing() || (line = lines.readLine()) == null) break;
        }
        controller.pause().stop().destroy();
    }

    /** Acts on one input line as the console does, then waits until the screen settles. */
    public static void step(Activity activity, String line) {
        AlertDialog dialog = dialog();
        View screen = activity.getWindow().getDecorView();
        ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        Button button = dialog == null ? null : labelled(buttons(dialog), line);
        if (button == null) button = labelled(views(screen, Button.class), line);
        if (picker != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
            File folder = new File(line); if (!folder.isAbsolute()) folder = new File(System.getProperty("konilo.storage", "."), line);
            // A folder that cannot be made cancels the picker, as an empty line does.
            boolean picked = !line.isEmpty() && (folder.mkdirs() || folder.isDirectory());
            shadowOf(activity).receiveResult(picker.intent, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    picked ? FolderDocumentsProvider.picked(folder) : null);
        } else if (dialog != null && items(dialog).contains(line)) {
            shadowOf(dialog).clickOnItem(items(dialog).indexOf(line));
        } else if (button != null) {
            // performClick runs the button's click listener without checking whether the button is
            // enabled, so a typed label also presses a disabled button, which a tap on a device
            // would not. Main-screen buttons are not filtered by visibility either.
            button.performClick();
        } else {
            views(screen, EditText.class).get(0).setText(line);
            labelled(views(screen, Button.class), "EVALUATE").performClick();
        }
        settle(activity);
    }

    /** Runs the main looper while the app's worker threads run and until the screen stays unchanged. */
    public static void settle(Activity activity) {
        String before = null;
        for (int quiet = 0; quiet < 6; ) {
            try { Thread.sleep(25); } catch (InterruptedException exception) { return; }
            // idleFor moves Robolectric's main-looper clock 100 ms ahead after each 25 ms real
            // sleep, so delayed posts run about four times sooner than on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = output(activity) + System.identityHashCode(dialog())
                    + shadowOf(activity).peekNextStartedActivityForResult();
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                    thread.getName().startsWith("Konilo ") && !thread.getName().equals("Konilo VM"));
            quiet = now.equals(before) && !working ? quiet + 1 : 0;
            before = now;
        }
    }

    /** What the terminal shows. */
    public static String output(Activity activity) {
        return ((TextView) views(activity.getWindow().getDecorView(), ScrollView.class).get(0).getChildAt(0)).getText().toString();
    }

    private void show(Activity activity) {
        String text = output(activity);
        if (!text.equals(shown)) print(text.startsWith(shown) ? text.substring(shown.length()) : text);
        shown = text;
        AlertDialog dialog = dialog();
        if (dialog != null && dialog != shownDialog) {
            CharSequence title = shadowOf(dialog).getTitle(), message = shadowOf(dialog).getMessage();
            StringBuilder lines = new StringBuilder(title == null || title.length() == 0 ? "" : "== " + title + " ==\n");
            if (message != null && message.length() > 0) lines.append(message).append('\n');
            for (String item : items(dialog)) lines.append("  * ").append(item).append('\n');
            for (Button button : buttons(dialog)) lines.append("[").append(button.getText()).append("] ");
            lineStart(); print(lines.toString().trim() + "\n");
        }
        shownDialog = dialog;
        boolean picker = shadowOf(activity).peekNextStartedActivityForResult() != null;
        if (picker && !pickerShown) { lineStart(); print("== Folder picker: a folder, or an empty line to cancel ==\n"); }
        pickerShown = picker;
    }

    private void lineStart() { if (!atLineStart) print("\n"); }

    private void print(String text) {
        System.out.print(text); System.out.flush();
        if (!text.isEmpty()) atLineStart = text.endsWith("\n");
    }

    private static AlertDialog dialog() {
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        CharSequence[] shown = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
        if (shown != null) for (CharSequence item : shown) items.add(item.toString());
        return items;
    }

    private static List<Button> buttons(AlertDialog dialog) {
        List<Button> buttons = new ArrayList<>();
        for (int which : BUTTONS) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) buttons.add(button);
        }
        return buttons;
    }

    private static Button labelled(List<Button> buttons, String label) {
        for (Button button : buttons) if (button.getText().toString().equals(label)) return button;
        return null;
    }

    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
}
