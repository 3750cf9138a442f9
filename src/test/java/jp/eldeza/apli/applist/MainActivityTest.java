/*
 * Robolectric tests drive MainActivity through its screens: the main app list, a tick screen for
 * choosing apps, an order screen, two web pages and exit. Each test first saves a launcher list to
 * the "applist" preferences, then builds the activity. It picks menu items by id and taps cells in
 * the rendered rows. Results are read back from the row views, the option menu titles, window
 * flags, preferences and the WebView shadow. The helpers take the activity from the shared field
 * that start sets, so start must run before any of them.
 */
package jp.eldeza.apli.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start and replaced in the order test; the helpers read the screen from whichever
     * activity it holds.
     */
    private MainActivity activity;

    /**
     * The three fake apps are installed out of label order (Gamma, Alpha, Beta), so any
     * alphabetical list a test expects must come from sorting by label, not install order.
     */
    @Before
    public void installApps() {
        install("com.example.gamma", "Gamma");
        install("com.example.alpha", "Alpha");
        install("com.example.beta", "Beta");
    }

    @Test
    public void mainListShowsSavedInstalledAppsInSavedOrderAndKeepsScreenOn() {
        // "gone" has no installed package, so the main list is expected to drop it and keep Gamma,
        // Alpha in saved order.
        ActivityController<MainActivity> controller = start("gamma", "gone", "alpha");

        assertEquals(Arrays.asList("Gamma", "Alpha"), labels());
        // On the main list, column 0 of a row is the icon image.
        assertNotNull(((ImageView) cell(0, 0)).getDrawable());
        assertEquals(Arrays.asList("リスト設定", "プライバシーポリシー", "Sample Home Page", "終了"), menu());
        assertTrue(keepsScreenOn());
        controller.pause();
        assertFalse(keepsScreenOn());
    }

    @Test
    public void tappingIconOrLabelLaunchesThatApp() {
        start("alpha", "beta");

        // Column 0 (icon) of row 1 should launch Beta; column 1 (label) of row 0 should launch
        // Alpha.
        cell(1, 0).performClick();
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        cell(0, 1).performClick();
        assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void chooseScreenListsLaunchableAppsByLabelWithTicksThatMarkApps() {
        start("gamma", "alpha");
        select(1);

        // The chooser lists every launcher app sorted by label, including the app's own "AppList"
        // entry, and ticks only the saved ones (Gamma, Alpha).
        assertEquals(Arrays.asList("Alpha", "AppList", "Beta", "Gamma"), labels());
        assertEquals(Arrays.asList(true, false, false, true), ticks());
        assertEquals(Arrays.asList("次へ", "戻る"), menu());
        // Clicking column 0 of rows 2 and 3 ticks Beta and unticks Gamma, so the next screen lists
        // only Alpha and Beta.
        cell(2, 0).performClick();
        cell(3, 0).performClick();
        select(1);
        assertEquals(Arrays.asList("Alpha", "Beta"), labels());
    }

    @Test
    public void orderScreenMovesRowsWithinBoundsAndSavesTheOrder() {
        start("gamma", "beta", "alpha");
        select(1);
        select(1);

        assertEquals(Arrays.asList("決定", "戻る"), menu());
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels());
        // On the order screen, column 0 moves a row up and column 1 moves it down. Up on the first
        // row and down on the last leave the list unchanged.
        cell(0, 0).performClick();
        cell(2, 1).performClick();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels());
        // Alpha moves down to give Beta, Alpha, Gamma. Then Gamma moves up to give Beta, Gamma,
        // Alpha.
        cell(0, 1).performClick();
        cell(2, 0).performClick();
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels());
        select(1);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels());
        // A fresh activity reads only preferences, so seeing the same order here shows that item 1
        // (decide) saved it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels());
    }

    @Test
    public void backReturnsToThePreviousScreen() {
        start("alpha");
        select(1);
        cell(2, 0).performClick();
        // Item 2 (back) leaves the chooser without saving: the main list still shows only Alpha
        // and the stored count stays 1.
        select(2);
        assertEquals(Arrays.asList("Alpha"), labels());
        assertEquals(1, prefs().getInt("ExecAppInfoMax", 0));

        // Going chooser, then order, then back should return to the chooser with the Beta tick
        // still set.
        select(1);
        cell(2, 0).performClick();
        select(1);
        select(2);
        assertEquals(Arrays.asList(true, false, true, false), ticks());
    }

    @Test
    public void privacyPolicyLoadsInTheWebView() {
        start();
        select(2);

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://apli.example/android_appli/ex/privacy_policy_applist.html",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sampleHomePageLoadsWithJavaScript() {
        start();
        select(3);

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://apli.example/home/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void exitFinishesTheActivity() {
        start();
        select(4);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedSettingsComeBackUntilCleared() {
        start();
        activity.saveBooleans(Arrays.asList(true, false, true), "flags");
        activity.save(true, "on");
        activity.save("text", "name");

        assertEquals(Arrays.asList(true, false, true), activity.loadBooleans("flags"));
        assertTrue(activity.loadBoolean("on"));
        assertEquals("text", activity.loadString("name"));
        activity.clearSharedPreferences();
        assertTrue(activity.loadBooleans("flags").isEmpty());
        assertFalse(activity.loadBoolean("on"));
        assertNull(activity.loadString("name"));
    }

    /**
     * Registers a package with a fixed non-localized label and a MAIN/LAUNCHER activity named
     * packageName + ".Main". This matches the className values start writes, so saved entries
     * resolve.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("applist", Context.MODE_PRIVATE);
    }

    // saves the apps named com.example.<name> as the list, then starts the app
    private ActivityController<MainActivity> start(String... names) {
        // The list is stored as a count under "ExecAppInfoMax" plus packageName<i>/className<i>
        // pairs for i from 0 to count-1. An empty call saves a count of 0.
        SharedPreferences.Editor editor = prefs().edit().putInt("ExecAppInfoMax", names.length);
        for (int i = 0; i < names.length; i++) {
            editor.putString("packageName" + i, "com.example." + names[i])
                    .putString("className" + i, "com.example." + names[i] + ".Main");
        }
        // commit writes synchronously, so the values are in place before setup runs the activity's
        // create and resume.
        editor.commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    private void select(int itemId) {
        // Calls the handler directly with a bare item of that id, bypassing the menu, so the ids
        // must match what the current screen handles.
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
    }

    private List<String> menu() {
        RoboMenu menu = new RoboMenu();
        // A new RoboMenu each time captures only the titles the activity adds for its current
        // screen, in the order added.
        activity.onPrepareOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    // the rows that the screen's list shows, as laid out
    private List<ViewGroup> rows() {
        // Idling the main looper lets pending layout and posted work finish, so the ListView has
        // created its child rows.
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The list is either the content's first view itself or that view's first child. Only
        // attached children are read, so rows scrolled out of view would be missing.
        ListView list = (ListView) (view instanceof ListView ? view : ((ViewGroup) view).getChildAt(0));
        List<ViewGroup> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0));
        }
        return rows;
    }

    private View cell(int row, int column) {
        return rows().get(row).getChildAt(column);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (ViewGroup row : rows()) {
            // The label is the row's last child. substring(1) drops its first character, so text
            // must be non-empty or this throws StringIndexOutOfBoundsException.
            labels.add(((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString().substring(1));
        }
        return labels;
    }

    private List<Boolean> ticks() {
        List<Boolean> ticks = new ArrayList<>();
        for (ViewGroup row : rows()) {
            // Assumes column 0 is a CheckBox, which holds only on the chooser screen; elsewhere
            // the cast fails.
            ticks.add(((CheckBox) row.getChildAt(0)).isChecked());
        }
        return ticks;
    }
}
