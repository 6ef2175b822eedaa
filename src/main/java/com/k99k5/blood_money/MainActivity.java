/*
 * Shows auction-derived price summaries for a realm picked in a spinner: selecting a realm stores
 * its id and runs loadRunnable, which queues one PriceFetcher per tracked item on a single-thread
 * executor. Each fetcher downloads that item's listing page, reduces the listed unit prices to one
 * averaged figure and writes it into the static auctionPrices map. A watcher thread waits for the
 * executor to finish, then computeRunnable derives net values into the per-section maps and posts
 * showRunnable to the UI thread, which renders every map as rows and closes the progress dialog.
 * The load, compute and show steps must run in that order, because each reads what the previous
 * one wrote.
 */
package com.k99k5.blood_money;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.k99k5.blood_money.util.PreferenceStore;
import com.k99k5.blood_money.util.StreamReader;
import com.k99k5.blood_money.util.UpdateChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Builds one list row; an empty value marks the row as a section header or spacer, whose name
     * is drawn in black instead of the layout's default colour.
     */
    private View createItemRow(String name,String value) {
        View row = getLayoutInflater().inflate(R.layout.item,null);
        ((AppCompatTextView)row.findViewById(R.id.name)).setText(name);
        if (value.equals("")) {
            ((AppCompatTextView)row.findViewById(R.id.name)).setTextColor(Color.BLACK);
        }
        ((AppCompatTextView)row.findViewById(R.id.value)).setText(value);
        return row;
    }
    /**
     * Created in loadRunnable and dismissed at the end of showRunnable, so it is shared across the
     * whole load cycle.
     */
    ProgressDialog loadingDialog = null;
    /**
     * Replaced by a fresh executor on every load; the watcher thread polls this field to learn
     * when all fetches are done.
     */
    ExecutorService executor = null;
    /**
     * Maps item display name to an averaged unit price; filled by the PriceFetcher tasks and read
     * by computeRunnable and showRunnable.
     */
    static HashMap<String,Float> auctionPrices = new HashMap<>();
    static HashMap<String,Float> bloodMerchantPrices = new HashMap<>();
    /**
     * The four maps below hold values derived from auctionPrices in computeRunnable; each is shown
     * as its own section.
     */
    static HashMap<String,Float> alchemyPrices = new HashMap<>();
    static HashMap<String,Float> enchantPrices = new HashMap<>();
    static HashMap<String,Float> inscriptionPrices = new HashMap<>();
    /**
     * Realm id taken from the selected spinner entry; stays 0 until the user picks a realm.
     */
    int serverId = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UpdateChecker updateChecker = new UpdateChecker(this);
        // Callback for a newer release: OK opens its URL in an external viewer and then closes
        // this activity, while cancel only dismisses the dialog.
        updateChecker.checkForUpdates(new UpdateChecker.UpdateListener() {
            @Override
            public void onUpdateFound(String version,String notes,final String url) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("发现新版本：" + version)
                        .setMessage(notes)
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                dialog.cancel();
                                finish();
                            }
                        })
                        .show();
            }
        });
        PreferenceStore preferenceStore = new PreferenceStore(this);
        ((AppCompatSpinner)findViewById(R.id.server)).setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String[] servers = getResources().getStringArray(R.array.servers);
                        // The placeholder entry triggers no load; any other entry is expected to
                        // start with a numeric id before its first dash, e.g. "123-name" gives
                        // 123.
                        if (!servers[position].equals("请选择服务器")) {
                            serverId = Integer.parseInt(servers[position].split("-")[0]);
                            // The id is persisted before loading, so the next launch can restore
                            // the spinner from the stored "server" value (0 if none).
                            preferenceStore.put("server",serverId);
                            loadRunnable.run();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        ((AppCompatSpinner)findViewById(R.id.server)).setSelection(preferenceStore.get("server",0));
    }
    /**
     * Runs on the UI thread from the spinner callback; it resets the view and all price maps, so a
     * new selection never mixes with the previous realm's figures.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadingDialog = ProgressDialog.show(MainActivity.this,"加载数据中","");
            ((LinearLayout) findViewById(R.id.list)).removeAllViews();
            // A single thread makes the fetches run one after another, in array order, which keeps
            // the progress title counting upward.
            executor = Executors.newSingleThreadExecutor();
            auctionPrices = new HashMap<>();
            bloodMerchantPrices = new HashMap<>();
            alchemyPrices = new HashMap<>();
            enchantPrices = new HashMap<>();
            inscriptionPrices = new HashMap<>();
            // items and itemIds are parallel arrays matched by index, and the loop is bounded by
            // itemIds.length, so both must keep the same length and order.
            String[] items = new String[] {
                    "延时之力药水",
                    "星光玫瑰",
                    "夏斯卡格草",
                    "狐尾花",
                    "安瑟瑞尔花",
                    "入梦叶",
                    "上古战神药水",
                    "不屈药水",
                    "耳语契约合剂",
                    "第七恶魔合剂",
                    "无尽大军合剂",
                    "千万战痕合剂",
                    "魔光碎片",
                    "混沌水晶",
                    "阿卡纳精华",
                    "附魔戒指-爆击之缚",
                    "附魔戒指-急速之缚",
                    "附魔戒指-精通之缚",
                    "附魔戒指-全能之缚",
                    "附魔披风-力量之缚",
                    "附魔披风-敏捷之缚",
                    "附魔披风-智力之缚",
                    "附魔项链-利爪之印",
                    "附魔项链-远程大军之印",
                    "附魔项链-隐匿萨特之印",
                    "附魔项链-厚皮之印",
                    "附魔项链-受训士兵之印",
                    "附魔项链-古代女祭司之印",
                    "蜡黄颜料",
                    "玫红颜料",
                    "宁神书卷",
            };
            int[] itemIds = new int[] {
                    142117 ,
                    124105 ,
                    124104 ,
                    124103 ,
                    124101 ,
                    124102 ,
                    127844 ,
                    127845 ,
                    127847 ,
                    127848 ,
                    127849 ,
                    127850 ,
                    124441 ,
                    124442 ,
                    124440 ,
                    128541 ,
                    128542 ,
                    128543 ,
                    128544 ,
                    128548 ,
                    128549 ,
                    128550 ,
                    128551 ,
                    128552 ,
                    128553 ,
                    141908 ,
                    141909 ,
                    141910 ,
                    129034 ,
                    129032 ,
                    141446
            };
            for (int i = 0; i < itemIds.length; i++) {
                // Copied into a final local so the anonymous listener can show the index it
                // belongs to.
                final int pos = i;
                executor.execute(new PriceFetcher(serverId,items[i],itemIds[i],new PriceFetcher.PriceListener() {
                    @Override
                    public void onQueryStarted(final String item) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onQueryStarted fires on the executor thread, so dialog updates
                                // are posted to the UI thread.
                                loadingDialog.setTitle("加载数据(" + pos + "/" + itemIds.length + ")");
                                loadingDialog.setMessage("正在查询：" + item);
                            }
                        });
                    }
                }));
            }
            // shutdown lets the queued fetches finish but accepts no more, which is what allows
            // isTerminated to become true.
            executor.shutdown();
            //新线程要等到executor执行完毕再执行computeRunnable
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls once per second until every fetch has completed; an interrupt is only
                    // logged and the polling continues.
                    while (!executor.isTerminated()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // computeRunnable runs on this background thread, and only after every fetch
                    // has ended, since it reads auctionPrices for every tracked item.
                    computeRunnable.run();
                }
            }).start();
        }
    };
    Runnable computeRunnable = new Runnable() {
        @Override
        public void run() {
            alchemyPrices.put("上古战神药水",auctionPrices.get("上古战神药水") - 2 * auctionPrices.get("星光玫瑰") - 4 * auctionPrices.get("狐尾花") - 4 * auctionPrices.get("夏斯卡格草"));
            alchemyPrices.put("不屈药水",auctionPrices.get("不屈药水") - 2 * auctionPrices.get("星光玫瑰") - 4 * auctionPrices.get("狐尾花") - 4 * auctionPrices.get("安瑟瑞尔花"));
            alchemyPrices.put("耳语契约合剂",auctionPrices.get("耳语契约合剂") - 7 * auctionPrices.get("星光玫瑰") - 10 * auctionPrices.get("入梦叶") - 10 * auctionPrices.get("夏斯卡格草"));
            alchemyPrices.put("第七恶魔合剂",auctionPrices.get("第七恶魔合剂") - 7 * auctionPrices.get("星光玫瑰") - 10 * auctionPrices.get("狐尾花") - 10 * auctionPrices.get("夏斯卡格草"));
            alchemyPrices.put("无尽大军合剂",auctionPrices.get("无尽大军合剂") - 7 * auctionPrices.get("星光玫瑰") - 10 * auctionPrices.get("狐尾花") - 10 * auctionPrices.get("安瑟瑞尔花"));
            alchemyPrices.put("千万战痕合剂",auctionPrices.get("千万战痕合剂") - 7 * auctionPrices.get("星光玫瑰") - 10 * auctionPrices.get("入梦叶") - 10 * auctionPrices.get("安瑟瑞尔花"));
            // This entry is a plain multiple of the fetched price, not a net value; the same key
            // and value are also put into bloodMerchantPrices below.
            alchemyPrices.put("延时之力药水 × 10",auctionPrices.get("延时之力药水") * 10);
            // The three input items are copied through unchanged so they also appear in this
            // section next to the results that subtract them.
            enchantPrices.put("混沌水晶", auctionPrices.get("混沌水晶"));
            enchantPrices.put("阿卡纳精华", auctionPrices.get("阿卡纳精华"));
            enchantPrices.put("魔光碎片", auctionPrices.get("魔光碎片"));
            enchantPrices.put("附魔戒指-爆击之缚", auctionPrices.get("附魔戒指-爆击之缚") - 4 * auctionPrices.get("混沌水晶") - 35 * auctionPrices.get("阿卡纳精华"));
            enchantPrices.put("附魔戒指-急速之缚", auctionPrices.get("附魔戒指-急速之缚") - 4 * auctionPrices.get("混沌水晶") - 35 * auctionPrices.get("阿卡纳精华"));
            enchantPrices.put("附魔戒指-精通之缚", auctionPrices.get("附魔戒指-精通之缚") - 4 * auctionPrices.get("混沌水晶") - 35 * auctionPrices.get("阿卡纳精华"));
            enchantPrices.put("附魔戒指-全能之缚", auctionPrices.get("附魔戒指-全能之缚") - 4 * auctionPrices.get("混沌水晶") - 35 * auctionPrices.get("阿卡纳精华"));
            enchantPrices.put("附魔披风-力量之缚", auctionPrices.get("附魔披风-力量之缚") - 8 * auctionPrices.get("混沌水晶") - 20 * auctionPrices.get("阿卡纳精华"));
            enchantPrices.put("附魔披风-敏捷之缚", auctionPrices.get("附魔披风-敏捷之缚") - 8 * auctionPrices.get("混沌水晶") - 20 * auctionPrices.get("阿卡纳精华"));
            enchantPrices.put("附魔披风-智力之缚", auctionPrices.get("附魔披风-智力之缚") - 8 * auctionPrices.get("混沌水晶") - 20 * auctionPrices.get("阿卡纳精华"));
            enchantPrices.put("附魔项链-利爪之印", auctionPrices.get("附魔项链-利爪之印") - 12 * auctionPrices.get("混沌水晶") - 10 * auctionPrices.get("魔光碎片"));
            enchantPrices.put("附魔项链-远程大军之印", auctionPrices.get("附魔项链-远程大军之印") - 12 * auctionPrices.get("混沌水晶") - 10 * auctionPrices.get("魔光碎片"));
            enchantPrices.put("附魔项链-隐匿萨特之印", auctionPrices.get("附魔项链-隐匿萨特之印") - 12 * auctionPrices.get("混沌水晶") - 10 * auctionPrices.get("魔光碎片"));
            enchantPrices.put("附魔项链-厚皮之印", auctionPrices.get("附魔项链-厚皮之印") - 12 * auctionPrices.get("混沌水晶") - 10 * auctionPrices.get("魔光碎片"));
            enchantPrices.put("附魔项链-受训士兵之印", auctionPrices.get("附魔项链-受训士兵之印") - 12 * auctionPrices.get("混沌水晶") - 10 * auctionPrices.get("魔光碎片"));
            enchantPrices.put("附魔项链-古代女祭司之印", auctionPrices.get("附魔项链-古代女祭司之印") - 12 * auctionPrices.get("混沌水晶") - 10 * auctionPrices.get("魔光碎片"));
            inscriptionPrices.put("蜡黄颜料", auctionPrices.get("蜡黄颜料"));
            inscriptionPrices.put("玫红颜料", auctionPrices.get("玫红颜料"));
            // Unlike the lines above, only the second input is multiplied here (by 10); the first
            // is subtracted once.
            inscriptionPrices.put("宁神书卷", auctionPrices.get("宁神书卷") - auctionPrices.get("蜡黄颜料") - auctionPrices.get("玫红颜料") * 10);
            // These entries are only fixed multiples of fetched prices, with the multiplier also
            // written into the display name.
            bloodMerchantPrices.put("星光玫瑰 × 3", auctionPrices.get("星光玫瑰") * 3);
            bloodMerchantPrices.put("夏斯卡格草 × 10", auctionPrices.get("夏斯卡格草") * 10);
            bloodMerchantPrices.put("狐尾花 × 10", auctionPrices.get("狐尾花") * 10);
            bloodMerchantPrices.put("安瑟瑞尔花 × 10", auctionPrices.get("安瑟瑞尔花") * 10);
            bloodMerchantPrices.put("入梦叶 × 10", auctionPrices.get("入梦叶") * 10);
            bloodMerchantPrices.put("延时之力药水 × 10", auctionPrices.get("延时之力药水") * 10);
            // View changes must happen on the UI thread, so rendering is posted there instead of
            // running on this worker thread.
            runOnUiThread(showRunnable);
        }
    };
    /**
     * Each section is a header row, one row per map entry, then a blank spacer row; entries follow
     * HashMap iteration order, not the order of the item arrays.
     */
    Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            ((LinearLayout) findViewById(R.id.list)).addView(createItemRow("炼金术",""));
            for (String name : alchemyPrices.keySet()) {
                ((LinearLayout) findViewById(R.id.list)).addView(createItemRow(name,alchemyPrices.get(name) / 10000 + "G"));
            }
            ((LinearLayout) findViewById(R.id.list)).addView(createItemRow(" ",""));
            ((LinearLayout) findViewById(R.id.list)).addView(createItemRow("附魔",""));
            for (String name : enchantPrices.keySet()) {
                ((LinearLayout) findViewById(R.id.list)).addView(createItemRow(name,enchantPrices.get(name) / 10000 + "G"));
            }
            ((LinearLayout) findViewById(R.id.list)).addView(createItemRow(" ",""));
            ((LinearLayout) findViewById(R.id.list)).addView(createItemRow("铭文",""));
            for (String name : inscriptionPrices.keySet()) {
                ((LinearLayout) findViewById(R.id.list)).addView(createItemRow(name,inscriptionPrices.get(name) / 10000 + "G"));
            }
            ((LinearLayout) findViewById(R.id.list)).addView(createItemRow(" ",""));
            ((LinearLayout) findViewById(R.id.list)).addView(createItemRow("萨格拉斯之血商人",""));
            for (String name : bloodMerchantPrices.keySet()) {
                ((LinearLayout) findViewById(R.id.list)).addView(createItemRow(name,bloodMerchantPrices.get(name) / 10000 + "G"));
            }
            ((LinearLayout) findViewById(R.id.list)).addView(createItemRow(" ",""));
            ((LinearLayout) findViewById(R.id.list)).addView(createItemRow("拍卖行数据",""));
            for (String name : auctionPrices.keySet()) {
                ((LinearLayout) findViewById(R.id.list)).addView(createItemRow(name,auctionPrices.get(name) / 10000 + "G"));
            }
            // Closing the dialog last keeps it up until every section has been added.
            loadingDialog.dismiss();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the about item is handled here; returning true marks the event as consumed, and
        // other items fall through to the superclass.
        if (id == R.id.menu_about) {
            new AlertDialog.Builder(this)
                    .setTitle("当前版本：1.1.1")
                    .setMessage("作者：sample_dev\n数据来自bnade.com\n可在应用市场“酷安”找到我。\n添加监视项目请联系我。")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Performs a blocking GET with a new client per call and returns the body as text; on
     * IOException it logs the trace and returns the empty string, which PriceFetcher then reduces
     * to a price of 0.
     */
    private static String fetchPage(String url) {
        String html = "";
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpGet);
            html = StreamReader.read(response.getEntity().getContent());
            client.getConnectionManager().shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return html;
    }
    /**
     * One queued task per item: it reports that its query started, downloads the item's listing
     * page for the realm and stores one averaged unit price under the item's name.
     */
    private static class PriceFetcher implements Runnable{
        String itemName;
        int realmId;
        int itemId;
        PriceListener listener;
        public PriceFetcher(int realmId,String itemName,int itemId,PriceListener listener) {
            this.itemName = itemName;this.realmId = realmId;this.itemId = itemId;this.listener = listener;
        }
        public interface PriceListener {
            void onQueryStarted(String name);
        }
        @Override
        public void run() {
            listener.onQueryStarted(itemName);
            // The base URL can be overridden with the system property read here; the path then
            // adds the realm id and the item id.
            String html = fetchPage(System.getProperty("bnade.url", "https://www.bnade.com") + "/wow/auction/realm/" + realmId + "/item/" + itemId);
            Log.e(itemName + "Code", html);
            //将每个商家的信息分别传给json处理
            String[] records = html.split("\\],\\[");
            long price = 0;
            int counter = 0;
            ArrayList<Integer> priceRecords = new ArrayList<>();
            for (int i = 0; i < records.length; i++) {
                // Each piece has any outer double brackets stripped and is wrapped as a JSON
                // array; element 2 divided by element 4 gives the unit price with integer
                // division, e.g. 50000 and 10 give 5000. Pieces that do not parse, such as the
                // single empty piece from an empty body, are skipped.
                String record = "{\"result\": [" + records[i].replace("[[","").replace("]]","") + "]}";
                try {
                    JSONArray result = new JSONObject(record).getJSONArray("result");
                    priceRecords.add(result.getInt(2) / result.getInt(4));
                } catch (JSONException e) {
                }
            }
            Integer[] sortedPrices = new Integer[priceRecords.size()];
            priceRecords.toArray(sortedPrices);
            // Sorting ascending lets each branch below average a band of the cheapest listings, or
            // for the first branch a middle band.
            Arrays.sort(sortedPrices);
            int start;
            // Branches are checked in order, so a name matching several substrings takes the
            // first. With 10 sorted prices this branch averages indices 4 to 8 (start 4, i < 9.0).
            if (itemName.indexOf("合剂") != -1) {
                start = (int)(0.40 * sortedPrices.length);
                for (int i = start; i < sortedPrices.length * 0.90; i++) {
                    // Non-positive prices add nothing to the sum but still count, so they pull the
                    // average down.
                    if (sortedPrices[i] > 0) {
                        price += sortedPrices[i];
                    }
                    counter++;
                }
            } else if (itemName.indexOf("药水") != -1) {
                // With 10 prices this averages indices 0 to 6 (i < 7.0).
                for (int i = 0; i < sortedPrices.length * 0.70; i++) {
                    if (sortedPrices[i] > 0) {
                        price += sortedPrices[i];
                    }
                    counter++;
                }
            } else if (itemName.indexOf("草") != -1 || itemName.indexOf("花") != -1 || itemName.indexOf("叶") != -1) {
                // With 10 prices this averages indices 0 to 5 (5 < 5.8, 6 fails). For example, a
                // name ending in 花 takes this branch.
                for (int i = 0; i < sortedPrices.length * 0.58; i++) {
                    if (sortedPrices[i] > 0) {
                        price += sortedPrices[i];
                    }
                    counter++;
                }
            } else {
                // Every name not matched above, for example 星光玫瑰, lands here; with 10 prices this
                // averages indices 0 to 7 (i < 8.0).
                for (int i = 0; i < sortedPrices.length * 0.80; i++) {
                    if (sortedPrices[i] > 0) {
                        price += sortedPrices[i];
                    }
                    counter++;
                }
            }
            // average over the sampled range of sorted unit prices
            price = price / ((counter == 0) ? 1 : counter);
            Log.e("price",price + "");
            // Written into the shared static map that computeRunnable reads once every fetch has
            // finished.
            auctionPrices.put(itemName,(float)price);
        }
    }
}
