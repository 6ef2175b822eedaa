/*
 * Drives MainActivity under Robolectric against a local stub HTTP server. The server is fed from
 * two temporary files, auction listings and the update document, which tests rewrite before
 * starting the activity. Screens are read through Start's helpers: rows gives name/value pairs,
 * and sections groups them under their header rows. Results arrive from other threads, so every
 * test pumps the main looper with waitUntil, idleFor or pick before asserting. The update file
 * defaults to 1.1.1, the app's own version, so no update dialog appears unless a test writes a
 * higher one.
 */
package com.k99k5.blood_money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.k99k5.blood_money.util.PreferenceStore;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path listings;
    private Path update;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Both files start empty, so until a test writes listings every price request gets an
        // empty array.
        listings = folder.newFile().toPath();
        update = folder.newFile().toPath();
        writeUpdate("1.1.1");
        // This must run before any activity starts, since it sets the system properties the app
        // takes its server addresses from.
        server = Start.serve(listings, update);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void writeUpdate(String version) throws Exception {
        // The version is spliced in unescaped, so callers pass plain dotted numbers;
        // Files.writeString writes UTF-8, which matches StreamReader's decoding of the notes.
        Files.writeString(update, "{\"version\": \"" + version + "\", \"notes\": \"修正错误\", \"url\": \"http://localhost/new.apk\"}");
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Each section's header to its rows, name to value. */
    private static Map<String, Map<String, String>> sections(MainActivity activity) {
        // The LinkedHashMap keeps headers in screen order, which the header-list assertion relies
        // on. Rows within a section are only looked up, so a HashMap is enough there.
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        Map<String, String> section = null;
        for (String[] row : Start.rows(activity)) {
            // A row with a value joins the latest header, and a row with an empty value and a
            // non-blank name opens a new section. Rows blank in both are skipped.
            if (!row[1].isEmpty()) {
                section.put(row[0], row[1]);
            } else if (!row[0].isBlank()) {
                sections.put(row[0], section = new HashMap<>());
            }
        }
        return sections;
    }

    @Test
    public void startShowsRealmsEmptyListAndMenu() throws Exception {
        MainActivity activity = start();
        // Nothing visible is awaited here, so half a second of idling lets background results post
        // before the checks.
        Start.idleFor(500);
        AppCompatSpinner spinner = activity.findViewById(R.id.server);
        // Entry 0 is a prompt and stays selected, so the list stays empty; every later entry must
        // begin with its own position and a dash.
        assertEquals("请选择服务器", spinner.getItemAtPosition(0));
        for (int i = 1; i < spinner.getCount(); i++) {
            assertTrue(((String) spinner.getItemAtPosition(i)).startsWith(i + "-"));
        }
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.list)).getChildCount());
        assertNull(ShadowDialog.getLatestDialog());
        Toolbar bar = activity.findViewById(R.id.action_bar);
        assertEquals("制造收益", bar.getTitle());
        assertEquals("关于", bar.getMenu().findItem(R.id.menu_about).getTitle());
    }

    @Test
    public void aboutShowsVersionAndOkCloses() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前版本：1.1.1", Start.title(dialog).toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idleFor(0) still idles the looper at least once, letting the dismissal run before
        // isShowing is checked.
        Start.idleFor(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickingRealmsShowsTheirSections() throws Exception {
        // Every line but the last belongs to realm 1, so realm 2 sees exactly one listing.
        Files.write(listings, Arrays.asList(
                "1 127844 a 500000 400000 1", "1 124105 a 60000 50000 3", "1 124103 a 10000 9000 1",
                "1 124104 a 20000 18000 2", "1 124442 a 100000 90000 1", "1 128541 a 1000000 900000 1",
                "1 129034 a 5000 4000 1", "1 129032 a 4000 3000 2", "2 127844 b 300000 250000 1"));
        MainActivity activity = start();
        Start.pick(activity, 1);
        Map<String, Map<String, String>> sections = sections(activity);
        assertEquals(Arrays.asList("炼金术", "附魔", "铭文", "萨格拉斯之血商人", "拍卖行数据"), new ArrayList<>(sections.keySet()));
        assertEquals("50.0G", sections.get("拍卖行数据").get("上古战神药水"));
        assertEquals("2.0G", sections.get("拍卖行数据").get("星光玫瑰"));
        assertEquals("38.0G", sections.get("炼金术").get("上古战神药水"));
        assertEquals("10.0G", sections.get("附魔").get("混沌水晶"));
        assertEquals("60.0G", sections.get("附魔").get("附魔戒指-爆击之缚"));
        assertEquals("-2.5G", sections.get("铭文").get("宁神书卷"));
        assertEquals("6.0G", sections.get("萨格拉斯之血商人").get("星光玫瑰 × 3"));
        // The row count is the same whatever the data, because only the values change.
        assertEquals(72, Start.rows(activity).size());
        // The latest dialog is the loading one, already closed by pick; its title keeps the last
        // progress count it showed.
        assertEquals("加载数据(30/31)", Start.title(ShadowDialog.getLatestDialog()).toString());
        // The picked position is saved under "server" in the default preferences.
        assertEquals(1, new PreferenceStore(activity).get("server", 0));

        Start.pick(activity, 2);
        sections = sections(activity);
        // The same 72 after switching shows the rows are replaced, not appended.
        assertEquals(72, Start.rows(activity).size());
        assertEquals("30.0G", sections.get("炼金术").get("上古战神药水"));
        assertEquals("0.0G", sections.get("拍卖行数据").get("星光玫瑰"));
    }

    @Test
    public void reopenLoadsTheSavedRealm() throws Exception {
        Files.write(listings, Arrays.asList("2 127844 b 300000 250000 1"));
        // The first activity only saves the choice. The second must restore position 2 from
        // preferences and load by itself, so it is awaited by list content rather than by pick.
        Start.pick(start(), 2);
        MainActivity activity = start();
        Start.waitUntil(() -> ((LinearLayout) activity.findViewById(R.id.list)).getChildCount() > 0);
        assertEquals(2, ((AppCompatSpinner) activity.findViewById(R.id.server)).getSelectedItemPosition());
        // The single listing, 300000 for a quantity of 1, shows as 30.0G, so values are divided by
        // 10000.
        assertEquals("30.0G", sections(activity).get("拍卖行数据").get("上古战神药水"));
    }

    @Test
    public void eachKindAveragesItsBandOfSortedUnitPrices() throws Exception {
        List<String> lines = new ArrayList<>();
        // Ten listings an item, unit prices 10G down to 1G (two a stack), written out of order.
        for (int unit = 10; unit >= 1; unit--) {
            for (int item : new int[] {127847, 142117, 124103, 124442}) {
                // A buyout of unit*20000 for a stack of 2 is unit*10000 a piece, i.e. unit G, and
                // the bid is 0.
                lines.add("3 " + item + " s " + unit * 20000 + " 0 2");
            }
        }
        Files.write(listings, lines);
        MainActivity activity = start();
        Start.pick(activity, 3);
        Map<String, String> auction = sections(activity).get("拍卖行数据");
        // All four items share the same ten prices, 1G to 10G. The four different averages
        // therefore show that each kind takes a different band of the sorted prices. The
        // descending, interleaved input shows that the sorting is done by the app.
        assertEquals("7.0G", auction.get("耳语契约合剂"));
        assertEquals("4.0G", auction.get("延时之力药水"));
        assertEquals("3.5G", auction.get("狐尾花"));
        assertEquals("4.5G", auction.get("混沌水晶"));
    }

    @Test
    public void noListingsOrNoServerGiveZero() throws Exception {
        MainActivity activity = start();
        // The listings file is still empty, so the stub answers [] for every item.
        Start.pick(activity, 1);
        assertAllZero(activity);
        // With the server gone every request fails, yet the full list must still be built with
        // zero values.
        server.stop(0);
        Start.pick(activity, 2);
        assertAllZero(activity);
    }

    private static void assertAllZero(MainActivity activity) {
        assertEquals(72, Start.rows(activity).size());
        for (String[] row : Start.rows(activity)) {
            // Header rows have empty values; every other row must read exactly 0.0G.
            assertTrue(row[1].isEmpty() || row[1].equals("0.0G"));
        }
    }

    @Test
    public void newerVersionOffersItsDownload() throws Exception {
        writeUpdate("1.2.0");
        MainActivity activity = start();
        // The update check runs on its own thread, so the test waits for its dialog to be posted.
        Start.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本：1.2.0", Start.title(dialog).toString());
        assertEquals("修正错误", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idleFor(0);
        // The positive button opens the download address with ACTION_VIEW and finishes the
        // activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/new.apk", intent.getDataString());
        assertTrue(activity.isFinishing());

        MainActivity other = start();
        // ShadowDialog still returns the first dialog here, so the second check is detected by
        // waiting for a different dialog.
        Start.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog: no intent is started and the activity stays.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.idleFor(0);
        assertFalse(second.isShowing());
        assertNull(shadowOf(other).getNextStartedActivity());
        assertFalse(other.isFinishing());
    }

    @Test
    public void sameOrLowerVersionOrNoServerShowNothing() throws Exception {
        for (String version : new String[] {"1.1.1", "1.0.9"}) {
            writeUpdate(version);
            start();
            // An equal or lower version shows nothing, so there is no event to wait for. A second
            // of idling gives the check time to run and stay silent.
            Start.idleFor(1000);
        }
        // With no server the fetch fails and is only logged.
        server.stop(0);
        MainActivity activity = start();
        Start.idleFor(1000);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
