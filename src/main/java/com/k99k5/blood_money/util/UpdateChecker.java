/*
 * Fetches a JSON update document on a background thread and compares its version with the
 * installed package's versionName. When that version is higher, it posts the version, notes and
 * download address to a listener on the main thread. Any failure, whether network, JSON or a
 * malformed version, ends in one log entry and no callback.
 */
package com.k99k5.blood_money.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.net.URL;

/**
 * Reads the update document {"version": ..., "notes": ..., "url": ...} from the setting update.url
 * and reports a version higher than the app's own versionName.
 */
public class UpdateChecker {
    private final Context context;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public interface UpdateListener {
        void onUpdateFound(String version, String notes, String url);
    }

    /** Checks off the UI thread; the listener is called on the UI thread, and only for a newer version. */
    public void checkForUpdates(final UpdateListener listener) {
        // The handler is bound to the main looper, so its posts run on the UI thread whichever
        // thread calls this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is a JVM system property, not a SharedPreferences value; Start.serve
                    // sets it, and the loopback default applies only when it is unset.
                    String address = System.getProperty("update.url", "http://127.0.0.1:8080/update.json");
                    final JSONObject update = new JSONObject(StreamReader.read(new URL(address).openStream()));
                    String own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    // getString throws when "version" is missing, and the catch below turns that
                    // into a log entry.
                    if (isHigher(update.getString("version"), own)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUpdateFound(update.optString("version"), update.optString("notes"), update.optString("url"));
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("UpdateChecker", "no update information", e);
                }
            }
        }).start();
    }

    /** Compares dotted versions number by number; a missing number counts as 0. */
    private static boolean isHigher(String version, String own) {
        String[] a = version.split("\\.");
        String[] b = own.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A part that is not a number, such as "2-beta", makes parseInt throw, which also ends
            // in the log. Example: 1.2.0 against 1.1.1 ties at 1, then 2 > 1 gives true; 1.1
            // against 1.1.0 ties at every position and gives false.
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
