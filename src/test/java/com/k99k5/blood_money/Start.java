/*
 * Serves as a manual launcher, run as a JUnit test through run, and as the helper set that
 * MainActivityTest calls. The static helpers start the stub server and point the app at it through
 * system properties. They also read dialog titles and list rows, and pump the main looper until a
 * condition holds or 30 seconds pass.
 */
package com.k99k5.blood_money;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bnade.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README), not a test: MainActivity as a phone starts it, against the stubs'
 * server; -Drealm=N picks spinner entry N. Prints the dialogs' titles and the list, and draws the
 * screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        // These paths are relative to the working directory, so the command must run from the
        // folder that holds stubs/.
        HttpServer server = serve(Paths.get("stubs/listings.txt"), Paths.get("stubs/update.json"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1000);
        // Integer.getInteger reads the realm system property; when it is absent or 0, no realm is
        // picked and the start screen is shown.
        int realm = Integer.getInteger("realm", 0);
        if (realm > 0) {
            pick(activity, realm);
        }
        // getShownDialogs lists every dialog shown so far, closed ones included, so both loading
        // and update dialogs print.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("[对话框] " + title(dialog));
        }
        for (String[] row : rows(activity)) {
            System.out.println(row[0] + "\t" + row[1]);
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup() having laid out
        // the window; NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop(0);
    }

    /** Starts the stubs' server on a free port and points the app's settings at it. */
    static HttpServer serve(Path listings, Path update) throws IOException {
        // Port 0 lets the system choose a free port, so repeated runs don't clash; the real port
        // is then read back to build the addresses.
        HttpServer server = StubServer.start(0, listings, update);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        // System properties are JVM-wide, so the latest serve call decides where the app connects;
        // UpdateChecker reads update.url at the start of each check.
        System.setProperty("bnade.url", address);
        System.setProperty("update.url", address + "/update.json");
        return server;
    }

    /** The title of a framework or support-library dialog. */
    static CharSequence title(Dialog dialog) {
        // The support-library AlertDialog does not extend the framework one, so its title is read
        // from the alertTitle view of its layout instead of from the shadow.
        return dialog instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) dialog).getTitle()
                : ((TextView) dialog.findViewById(R.id.alertTitle)).getText();
    }

    /** The list's rows as {name, value}. */
    static List<String[]> rows(MainActivity activity) {
        LinearLayout list = activity.findViewById(R.id.list);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every row, header or item, must have both name and value TextViews; otherwise
            // findViewById returns null and this throws.
            rows.add(new String[] {((TextView) row.findViewById(R.id.name)).getText().toString(),
                    ((TextView) row.findViewById(R.id.value)).getText().toString()});
        }
        return rows;
    }

    /** Picks spinner entry position as a tap does, and waits until its load has ended. */
    static void pick(MainActivity activity, int position) throws InterruptedException {
        // The dialog is taken before the selection, so an earlier, already-closed dialog doesn't
        // count as the end of this load.
        Dialog before = ShadowDialog.getLatestDialog();
        ((AppCompatSpinner) activity.findViewById(R.id.server)).setSelection(position);
        // The condition holds once a new dialog has appeared and been closed; a pick that shows no
        // dialog times out after 30 seconds.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the UI thread's queue until done holds, for 30 s at most. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(20)) {
            // idle() runs the tasks queued on the main looper, including those that background
            // threads such as UpdateChecker's post there. The 20 ms sleep between rounds gives
            // those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling and before the deadline test, so a condition
            // met on the last round still passes.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report a test failure with this message.
                throw new AssertionError("timed out");
            }
        }
    }

    /** Runs the UI thread's queue for the given time, for work that shows nothing. */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // At least one idle always runs, because the condition is checked only after it, so
        // idleFor(0) still flushes the queue once.
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}
