/*
 * Shows a launcher list of apps the user picked, in a saved order, and lets the user change that
 * list through a three-screen flow driven by the options menu. dspApliList scans installed
 * launchable apps into InsExecAplis and InsExecApliMap, then rebuilds DspExecAplis from
 * package/class pairs stored in SharedPreferences, marking each found entry as selected. On the
 * second screen, checkboxes set selection flags on the same ExecAppInfo objects; the third screen
 * copies the selected entries into sortAplis and reorders them with up and down buttons.
 * Confirming saves sortAplis as the new order and rebuilds the first screen. The scrn field
 * records the current screen, so the menu handlers give the same item ids a different meaning on
 * each screen.
 */
package jp.eldeza.apli.applist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Screen identifiers held in scrn: 1 is the launcher list, 2 is app selection, 3 is ordering.
     */
    public final static int SCRN_LIST_001 = 1;
    public final static int SCRN_LIST_002 = 2;
    public final static int SCRN_LIST_003 = 3;

    /**
     * Directions passed to moveSortListItem by the order screen's buttons.
     */
    public static final int UP = 0;
    public static final int DOWN = 1;

    /**
     * Cached in onResume so that onPause can clear the keep-screen-on flag set there.
     */
    private Window window = null;

    private int scrn = SCRN_LIST_001;

    /**
     * Apps shown on the first screen, in saved order; the launch click handlers index into this
     * field at click time.
     */
    List<ExecAppInfo> DspExecAplis = null;

    /**
     * One private "applist" preferences file and its single editor, opened in onCreate; every save
     * helper writes and commits through this editor.
     */
    public SharedPreferences preferences = null;
    public SharedPreferences.Editor editor = null;

    /**
     * Kept as a field so moveSortListItem can redraw the order screen after a swap.
     */
    public ListView listJunbanView = null;

    // 起動可能なインストール済みアプリ
    List<ExecAppInfo> InsExecAplis = null;

    /**
     * Same objects as InsExecAplis, keyed "package/class", so stored pairs can be matched back to
     * installed apps; a flag set through either collection is seen through the other.
     */
    HashMap<String, ExecAppInfo> InsExecApliMap = null;

    /**
     * Selected apps in the order arranged on screen 3, filled by readySortExecAppInfos.
     */
    List<ExecAppInfo> sortAplis = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StatusBarを隠す
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set before dspApliList builds any view, so the views created there use this theme.
        setTheme(android.R.style.Theme_Holo);

        // Must be ready before dspApliList, because loadExecAppInfos reads the stored order from
        // it.
        preferences = getSharedPreferences("applist", Context.MODE_PRIVATE);
        editor = preferences.edit();

        dspApliList();
    }

    /**
     * Order matters here: readyInsExecAppInfos builds InsExecApliMap, and loadExecAppInfos looks
     * each stored pair up in that map. Each call rescans, so earlier ExecAppInfo objects and their
     * flags are replaced.
     */
    public void dspApliList() {

        scrn = SCRN_LIST_001;

        // APLIセットされているアプリを読み込む
        readyInsExecAppInfos();

        // 以前起動されたAPLIを保存された順に読み込む
        DspExecAplis = loadExecAppInfos();

        LinearLayout topLayout = new LinearLayout(this);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        topLayout.setGravity(Gravity.TOP);
        topLayout.setScrollbarFadingEnabled(false);

        // The adapter keeps a reference to DspExecAplis as it stands now, so it must be created
        // after the list is loaded.
        ListTopAdapter topAdapter = new ListTopAdapter(this);
        ListView top = new ListView(this);
        top.setAdapter(topAdapter);
        top.invalidateViews();

        topLayout.addView(top);

        setContentView(topLayout);
    }

    public void dspSentakuAplis() {

        scrn = SCRN_LIST_002;

        // Sorted in place before the adapter is built, because rows and checkbox ids both use
        // positions in this list. There is no rescan, so flags set earlier survive a return from
        // screen 3.
        Collections.sort(InsExecAplis, new ExecAppInfoComparator());

        ListSentakuAdapter sentakuAdapter = new ListSentakuAdapter(this);
        ListView sentaku = new ListView(this);
        sentaku.setAdapter(sentakuAdapter);
        sentaku.invalidateViews();

        setContentView(sentaku);
    }

    /**
     * Swaps the entry at idx with its neighbour; UP at 0 and DOWN at the last index change
     * nothing. Example: [A,B,C] with DOWN at 1 gives [A,C,B]. The adapter reads the same sortAplis
     * list, so invalidateViews redraws the rows in the new order.
     */
    public void moveSortListItem(int direction, int idx) {
        switch (direction) {
            case UP:
                if (idx == 0) {
                    break;
                }
                ExecAppInfo appUI = sortAplis.get(idx);
                sortAplis.set(idx, sortAplis.get(idx - 1));
                sortAplis.set(idx - 1, appUI);
                break;
            case DOWN:
                if (idx == sortAplis.size() - 1) {
                    break;
                }
                ExecAppInfo appDI = sortAplis.get(idx);
                sortAplis.set(idx, sortAplis.get(idx + 1));
                sortAplis.set(idx + 1, appDI);
                break;
        }
        listJunbanView.invalidateViews();
    }

    /**
     * Rebuilds sortAplis from the current flags on every entry, so any order arranged before is
     * replaced. Entries start in the sorted order of InsExecAplis.
     */
    public void dspJunbanAplis() {

        scrn = SCRN_LIST_003;

        // 起動順設定用にAPLIを準備する
        readySortExecAppInfos();

        ListJunbanAdapter junbanAdapter = new ListJunbanAdapter(this);

        listJunbanView = new ListView(this);
        listJunbanView.setAdapter(junbanAdapter);
        listJunbanView.invalidateViews();

        setContentView(listJunbanView);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 画面常灯を設定する
        window = getWindow();
        // Keeps the screen on only while the activity is in the foreground; onPause clears the
        // flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 画面常灯を停止する
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Adds the first screen's items; onPrepareOptionsMenu clears and rebuilds the menu before each
     * display, so these are replaced every time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, 1, 0, "リスト設定");
        menu.add(0, 2, 0, "プライバシーポリシー");
        menu.add(0, 3, 0, "Sample Home Page");
        menu.add(0, 4, 0, "終了");

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first because this runs each time the menu is shown, and adding again would
        // duplicate items.
        menu.clear();

        // Item ids are reused: id 1 opens the list settings on screen 1, means next on screen 2
        // and confirm on screen 3. onOptionsItemSelected reads them by scrn in the same way.
        switch (scrn) {
            case SCRN_LIST_001:
                menu.add(0, 1, 0, "リスト設定");
                menu.add(0, 2, 0, "プライバシーポリシー");
                menu.add(0, 3, 0, "Sample Home Page");
                menu.add(0, 4, 0, "終了");
                break;
            case SCRN_LIST_002:
                menu.add(0, 1, 0, "次へ");
                menu.add(0, 2, 0, "戻る");
                break;
            case SCRN_LIST_003:
                menu.add(0, 1, 0, "決定");
                menu.add(0, 2, 0, "戻る");
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        switch (scrn) {
            case SCRN_LIST_001:
                switch (itemId) {
                    case 1:
                        dspSentakuAplis();
                        break;
                    case 2:
                        // Replaces the content with the WebView layout, but scrn stays
                        // SCRN_LIST_001, so the menu still shows the first screen's items.
                        setContentView(R.layout.main);
                        WebView jpWebViewPP = findViewById(R.id.webview);
                        jpWebViewPP.loadUrl("https://apli.example/android_appli/ex/privacy_policy_applist.html");
                        break;
                    case 3:
                        setContentView(R.layout.main);
                        WebView jpWebView = findViewById(R.id.webview);
                        // JavaScript is enabled only for this page, not for the privacy policy
                        // view.
                        jpWebView.getSettings().setJavaScriptEnabled(true);
                        jpWebView.loadUrl("https://apli.example/home/");
                        break;
                    case 4:
                        finish();
                        break;
                }
                break;
            case SCRN_LIST_002:
                switch (itemId) {
                    case 1:
                        dspJunbanAplis();
                        break;
                    case 2:
                        // Back from selection rescans, so the checkbox changes made on the old
                        // objects are discarded and loadExecAppInfos marks the stored apps as
                        // selected again.
                        dspApliList();
                        break;
                }
                break;
            case SCRN_LIST_003:
                switch (itemId) {
                    case 1:
                        // Saves the arranged order; dspApliList then rescans and reloads, so the
                        // list shown next comes from the saved pairs, not from this alias.
                        DspExecAplis = sortAplis;
                        saveExecAppInfos(DspExecAplis);
                        // リストを再作成する
                        dspApliList();
                        break;
                    case 2:
                        // Returns to selection without rescanning, so the current flags are kept.
                        dspSentakuAplis();
                        break;
                }
                break;
        }

        return true;
    }

    /**
     * Stores the count under prefName+"max" and the values under prefName+0..n-1. Example: "x"
     * with [true,false] gives xmax=2, x0=true, x1=false. Keys beyond a smaller new count remain in
     * the file, but loadBooleans stops at max.
     */
    public void saveBooleans(List<Boolean> data, String prefName) {
        Iterator<Boolean> it = data.iterator();

        int i = 0;
        editor.putInt(prefName + "max", data.size());
        while (it.hasNext()) {
            Boolean b = it.next();
            editor.putBoolean(prefName + i, b);
            i++;
        }
        editor.commit();
    }

    public List<Boolean> loadBooleans(String prefName) {
        List<Boolean> b = new ArrayList<Boolean>();

        // The count defaults to 0 when absent, giving an empty list; a missing index reads as
        // false.
        int num = preferences.getInt(prefName + "max", 0);
        for (int i = 0; i < num; i++) {
            b.add(preferences.getBoolean(prefName + i, false));
        }
        return b;
    }

    /**
     * commit writes synchronously before returning.
     */
    public void save(boolean data, String prefName) {
        editor.putBoolean(prefName, data);
        editor.commit();
    }

    public boolean loadBoolean(String prefName) {
        return preferences.getBoolean(prefName, false);
    }

    public void save(String data, String prefName) {
        editor.putString(prefName, data);
        editor.commit();
    }

    public String loadString(String prefName) {
        // Returns null when the key was never stored.
        return preferences.getString(prefName, null);
    }

    public void clearSharedPreferences() {
        // Removes every key in the file, including the saved launch order.
        editor.clear();
        editor.commit();
    }

    // APLIセットするアプリを読み込む処理
    public void readyInsExecAppInfos() {

        // Each installed package is checked for a launch intent; the component class of that
        // intent is the activity later started by the first screen.
        PackageManager pm = getPackageManager();
        final List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);

        // 新しい情報を取得するため、必ず、リストを再作成する。
        InsExecAplis = new ArrayList<ExecAppInfo>();
        // New collections on each call; each package adds at most one entry, so the
        // "package/class" keys do not collide.
        InsExecApliMap = new HashMap<String, ExecAppInfo>();

        for (PackageInfo info : installedPackages) {
            ApplicationInfo application = info.applicationInfo;

            String packageName = info.packageName;

            Intent intent = pm.getLaunchIntentForPackage(info.packageName);

            // Packages with no launchable activity return null here and are left out of both
            // collections.
            if (intent != null) {
                String className = intent.getComponent().getClassName();
                String label = application.loadLabel(pm).toString();
                Drawable drawable = application.loadIcon(pm);

                ExecAppInfo eai = new ExecAppInfo(packageName, className, label, drawable);

                InsExecAplis.add(eai);

                InsExecApliMap.put(packageName + "/" + className, eai);
            }
        }
    }

    // 起動順設定用にAPLIを準備する
    public void readySortExecAppInfos() {
        // Keeps the order of InsExecAplis, filtered by getSelFlg. Example: [A(selected), B,
        // C(selected)] gives [A, C].
        Iterator<ExecAppInfo> it = InsExecAplis.iterator();

        sortAplis = new ArrayList<ExecAppInfo>();

        while (it.hasNext()) {
            ExecAppInfo eai = it.next();

            if (eai.getSelFlg()) {
                sortAplis.add(eai);
            }
        }
    }

    // APLIを起動順で保存する処理
    public void saveExecAppInfos(List<ExecAppInfo> applis) {

        // Writes packageNameN and classNameN for each position and then the count. Example: two
        // apps give packageName0, className0, packageName1, className1 and ExecAppInfoMax=2.
        // Higher indices left from a longer earlier list are ignored on load.
        int idx = 0;
        for (ExecAppInfo unit : applis) {

            String packageName = unit.getPackageName();
            String className = unit.getClassName();

            editor.putString("packageName" + idx, packageName);
            editor.putString("className" + idx, className);
            idx++;
        }
        editor.putInt("ExecAppInfoMax", idx);
        editor.commit();
    }

    // 以前起動されたAPLIを保存された順で読み込む
    public List<ExecAppInfo> loadExecAppInfos() {

        List<ExecAppInfo> applis = new ArrayList<ExecAppInfo>();

        // 0 when nothing has been saved yet, so the first screen stays empty until a list is
        // confirmed.
        int num = preferences.getInt("ExecAppInfoMax", 0);

        for (int idx = 0; idx < num; idx++) {

            String packageName = preferences.getString("packageName" + idx, null);
            String className = preferences.getString("className" + idx, null);

            // Pairs whose app is no longer installed or launchable are not in the map and are
            // skipped; they stay in preferences until the next save.
            ExecAppInfo eai = InsExecApliMap.get(packageName + "/" + className);

            if (eai != null) {
                // Marks the entry so that its checkbox starts ticked on the selection screen.
                eai.setSelFlg(true);
                applis.add(eai);
            }
        }

        return applis;
    }

    /**
     * Multiplies by screen density; for example 40dp at density 2.0 gives 80px.
     */
    public static float convertDp2Px(float dp, Context context) {
        Resources r = context.getResources();
        return dp * r.getDisplayMetrics().density;
    }

    /**
     * Divides by density; for example 120px at density 3.0 gives 40dp.
     */
    public static float convertPx2Dp(int px, Context context) {
        Resources r = context.getResources();
        return px / r.getDisplayMetrics().density;
    }

    // SCRN_LIST_001
    private class ListTopAdapter extends BaseAdapter {

        private Context context;

        private List<ExecAppInfo> list;

        public ListTopAdapter(Context context) {
            this.context = context;
            // Captures the list reference at construction; the click handlers below read the
            // DspExecAplis field at click time instead.
            list = DspExecAplis;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Builds new views on every call; convertView is not reused.
            ExecAppInfo data = (ExecAppInfo) getItem(position);

            TableLayout tl1 = new TableLayout(context);
            TableRow tr1 = new TableRow(context);

            tl1.setOrientation(LinearLayout.VERTICAL);
            tr1.setGravity(Gravity.LEFT);

            tl1.addView(tr1);

            ImageView iv = new ImageView(context);
            iv.setImageDrawable(data.getDrawable());
            float h = convertDp2Px(40, context);
            float w = convertDp2Px(40, context);
            // Icon sized to a 40dp square, converted to pixels for this screen.
            iv.setLayoutParams(new TableRow.LayoutParams((int) w, (int) h));
            // The row position becomes the view id, so the click handler can find its entry; the
            // icon and the label both launch the app.
            iv.setId(position);

            iv.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String packageName = DspExecAplis.get(v.getId()).getPackageName();
                    String className = DspExecAplis.get(v.getId()).getClassName();

                    Intent intent = new Intent();

                    // Explicit intent built from the stored package and launcher class.
                    intent.setClassName(packageName, className);

                    context.startActivity(intent);

                }
            });

            tr1.addView(iv);

            TextView tv = new TextView(context);
            // A full-width space is put before the label to separate it from the icon.
            tv.setText("　" + data.getLabel());
            tv.setId(position);
            tv.setTextSize(20);

            tv.setOnClickListener(new TextView.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String packageName = DspExecAplis.get(v.getId()).getPackageName();
                    String className = DspExecAplis.get(v.getId()).getClassName();

                    Intent intent = new Intent();

                    intent.setClassName(packageName, className);

                    context.startActivity(intent);

                }
            });

            tr1.addView(tv);

            return tl1;

        }

    } // private class ListTopAdapter extends BaseAdapter

    // SCRN_LIST_002
    private class ListSentakuAdapter extends BaseAdapter {

        private Context context;

        private List<ExecAppInfo> list;

        public ListSentakuAdapter(Context context) {
            this.context = context;
            list = InsExecAplis;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ExecAppInfo data = (ExecAppInfo) getItem(position);

            TableLayout tl1 = new TableLayout(context);
            TableRow tr1 = new TableRow(context);

            tl1.setOrientation(LinearLayout.VERTICAL);
            tr1.setGravity(Gravity.LEFT);

            tl1.addView(tr1);

            CheckBox cb = new CheckBox(context);
            cb.setId(position);
            // The checkbox id is the row position in the sorted InsExecAplis list; its initial
            // state comes from the shared flag.
            cb.setChecked(InsExecAplis.get(position).getSelFlg());

            cb.setOnClickListener(new CheckBox.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox cb = (CheckBox) v;

                    boolean b = cb.isChecked();

                    // Writes to the shared object, so readySortExecAppInfos sees the change when
                    // the next screen is opened.
                    InsExecAplis.get(cb.getId()).setSelFlg(b);
                }
            });

            tr1.addView(cb);

            ImageView iv = new ImageView(context);
            iv.setImageDrawable(data.getDrawable());
            float h = convertDp2Px(40, context);
            float w = convertDp2Px(40, context);
            iv.setLayoutParams(new TableRow.LayoutParams((int) w, (int) h));

            tr1.addView(iv);

            TextView tv = new TextView(context);
            tv.setText("　" + data.getLabel());
            tv.setTextSize(20);

            tr1.addView(tv);

            return tl1;
        }

    } // private class ListSentakuAdapter extends BaseAdapter

    // SCRN_LIST_003
    private class ListJunbanAdapter extends BaseAdapter {

        private Context context;

        private List<ExecAppInfo> list;

        public ListJunbanAdapter(Context context) {
            this.context = context;
            // Shares sortAplis with moveSortListItem, so swaps made there show up on redraw.
            list = sortAplis;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ExecAppInfo data = (ExecAppInfo) getItem(position);

            TableLayout tl1 = new TableLayout(context);
            TableRow tr1 = new TableRow(context);

            tl1.setOrientation(LinearLayout.VERTICAL);
            tr1.setGravity(Gravity.LEFT);

            tl1.addView(tr1);

            Button b1 = new Button(context);
            b1.setText(" ▲ ");
            // The id is the current position; after a swap, invalidateViews rebuilds each row, so
            // the ids match the new positions.
            b1.setId(position);

            b1.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {

                    moveSortListItem(UP, v.getId());
                }
            });

            tr1.addView(b1);

            Button b2 = new Button(context);
            b2.setText(" ▼ ");
            b2.setId(position);

            b2.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {

                    moveSortListItem(DOWN, v.getId());
                }
            });

            tr1.addView(b2);

            ImageView iv = new ImageView(context);
            iv.setImageDrawable(data.getDrawable());
            float h = convertDp2Px(40, context);
            float w = convertDp2Px(40, context);
            iv.setLayoutParams(new TableRow.LayoutParams((int) w, (int) h));

            tr1.addView(iv);

            TextView tv = new TextView(context);
            tv.setText("　" + data.getLabel());
            tv.setTextSize(20);

            tr1.addView(tv);

            return tl1;

        }

    } // private class ListJunbanAdapter extends BaseAdapter
}
