/*
 * Robolectric tests of HomeActivity that drive its screen through the shared HomeStart helpers.
 * Each test seeds launchable apps first, then starts the activity, then checks the layout, app
 * order, search, toggle, launching and insets. seed must run before start(), or between
 * controller.pause() and controller.resume(), so that the list the activity loads includes those
 * apps.
 */
package com.mivirel.desktop;

import static com.mivirel.desktop.HomeStart.grid;
import static com.mivirel.desktop.HomeStart.page;
import static com.mivirel.desktop.HomeStart.part;
import static com.mivirel.desktop.HomeStart.root;
import static com.mivirel.desktop.HomeStart.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Matches the MAIN/LAUNCHER filter that seed registers, so a second ResolveInfo added for it
     * shows up in the same query as a duplicate.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    private ActivityController<HomeActivity> controller;

    /**
     * setup() runs the activity through create, start and resume. The controller is kept so a test
     * can pause and resume the same instance later.
     */
    private HomeActivity start() { controller = Robolectric.buildActivity(HomeActivity.class).setup(); return controller.get(); }
    /**
     * The empty-state message is the page's second child, after the grid at index 0.
     */
    private static TextView empty(HomeActivity a) { return (TextView) page(a).getChildAt(1); }
    /**
     * Cells are read in grid order by content description, so the list also checks sorting.
     */
    private static List<String> labels(HomeActivity a) { List<String> l = new ArrayList<>(); for (int i = 0; i < grid(a).getChildCount(); i++) l.add(grid(a).getChildAt(i).getContentDescription().toString()); return l; }
    /** Ten user apps, App A to App J, in org.example.a to org.example.j. */
    private static void seedTen() { for (char c = 'a'; c <= 'j'; c++) seed("org.example." + c, "App " + Character.toUpperCase(c), false); }

    @Test public void homeScreenOpensFromTheHomeFilter() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0).activityInfo.name);
        HomeActivity a = start();
        assertEquals("HH:mm", ((TextClock) part(a, 0)).getFormat24Hour()); assertEquals("HH:mm", ((TextClock) part(a, 0)).getFormat12Hour());
        assertEquals("搜尋已安裝的應用程式", ((EditText) part(a, 1)).getHint().toString());
        assertEquals(4, grid(a).getColumnCount());
        assertEquals("所有應用程式", ((TextView) part(a, 3)).getText().toString());
        // Only the class name of the background is compared, not what it draws.
        assertEquals("Wallpaper", root(a).getBackground().getClass().getSimpleName());
    }

    /**
     * With the w600dp qualifier the grid should have six columns, and seven apps a to g should
     * fill one full row and wrap one cell.
     */
    @Test @Config(qualifiers = "w600dp") public void wideScreenFillsSixColumnsPerRow() {
        for (char c = 'a'; c <= 'g'; c++) seed("org.example." + c, "App " + c, false);
        HomeActivity a = start();
        assertEquals(6, grid(a).getColumnCount());
        // Cell 5 sharing cell 0's top means six cells fit in the first row; cell 6 sharing its
        // left means it starts the second row.
        assertEquals(grid(a).getChildAt(0).getTop(), grid(a).getChildAt(5).getTop());
        assertEquals(grid(a).getChildAt(0).getLeft(), grid(a).getChildAt(6).getLeft());
        // The first row's bottom equals the second row's top, so the rows leave no vertical gap.
        assertEquals(grid(a).getChildAt(0).getBottom(), grid(a).getChildAt(6).getTop());
    }

    /**
     * Chrome and Store are expected first, then user apps, then system apps. Within a group they
     * sort by label regardless of case, so "beta" comes before "Zeta".
     */
    @Test public void appsLoadPinnedThenUserThenSystemByLabelOnEveryResume() {
        seed("org.example.zeta", "Zeta", false); seed("org.example.alpha", "Alpha", true); ComponentName beta = seed("org.example.beta", "beta", false);
        seed("com.android.vending", "Store", true); seed("com.android.chrome", "Chrome", true); seed("com.mivirel.home", "Old home", false);
        // Adds beta a second time to the launcher query result; the expected list still shows beta
        // once.
        ResolveInfo twice = new ResolveInfo(); twice.activityInfo = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(beta);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(LAUNCHER, twice);
        HomeActivity a = start();
        // "Old home" is seeded as a launchable app but is left out of the expected list.
        assertEquals(List.of("Chrome", "Store", "beta", "Zeta", "Alpha"), labels(a));
        // Gamma is installed while the activity is paused, and it must appear after resume, sorted
        // between beta and Zeta.
        controller.pause(); seed("org.example.gamma", "Gamma", false); controller.resume();
        assertEquals(List.of("Chrome", "Store", "beta", "Gamma", "Zeta", "Alpha"), labels(a));
    }

    @Test public void searchMatchesLabelOrPackageAndClearingRestoresEight() {
        seedTen(); seed("org.example.post", "Mail", false); seed("com.corp.mailer", "Inbox", false);
        HomeActivity a = start(); EditText search = (EditText) part(a, 1);
        // "  MAIL " matches Mail by its label and Inbox by its package com.corp.mailer, so the
        // query is trimmed and compared without regard to case.
        search.setText("  MAIL ");
        assertEquals(List.of("Inbox", "Mail"), labels(a));
        search.setText("example");
        // "example" matches the ten seedTen packages plus org.example.post; com.corp.mailer does
        // not match, which gives 11.
        assertEquals(11, labels(a).size());
        search.setText("zzz");
        assertEquals(0, grid(a).getChildCount()); assertEquals(View.VISIBLE, empty(a).getVisibility()); assertEquals("找不到符合的應用程式", empty(a).getText().toString());
        search.setText("");
        // With an empty query the grid shows only the first eight of the twelve sorted apps, App A
        // to App H, and the empty message is hidden.
        assertEquals(List.of("App A", "App B", "App C", "App D", "App E", "App F", "App G", "App H"), labels(a)); assertEquals(View.GONE, empty(a).getVisibility());
    }

    /**
     * Ten apps give 8 cells, then 10 after one tap, then 8 again after a second tap; the toggle's
     * text changes each time.
     */
    @Test public void toggleShowsEveryAppThenGoesBackToEight() {
        seedTen(); HomeActivity a = start(); TextView toggle = (TextView) part(a, 3);
        assertEquals(8, labels(a).size());
        toggle.performClick();
        assertEquals(10, labels(a).size()); assertEquals("返回桌面", toggle.getText().toString());
        toggle.performClick();
        assertEquals(8, labels(a).size()); assertEquals("所有應用程式", toggle.getText().toString());
    }

    @Test public void tapStartsExactlyThatComponentInANewTask() {
        seed("org.example.a", "A", false); ComponentName b = seed("org.example.b", "B", false);
        // Cell 1 is B because A sorts before it.
        HomeActivity a = start(); grid(a).getChildAt(1).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(b, started.getComponent()); assertEquals(Intent.ACTION_MAIN, started.getAction()); assertEquals(true, started.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The flags must equal exactly NEW_TASK | RESET_TASK_IF_NEEDED, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());
    }

    @Test public void failedLaunchShowsToast() {
        ComponentName gone = seed("org.example.a", "A", false); HomeActivity a = start();
        // After the component is removed, checkActivities(true) makes startActivity throw for an
        // intent that no activity resolves. The tap must then record no start and show the toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(gone); shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid(a).getChildAt(0).performClick();
        assertNull(shadowOf(a).getNextStartedActivity()); assertEquals("暫時無法開啟此應用程式", ShadowToast.getTextOfLatestToast());
    }

    @Test public void noLaunchableAppsShowsEmptyMessage() {
        HomeActivity a = start();
        assertEquals(0, grid(a).getChildCount()); assertEquals(View.VISIBLE, empty(a).getVisibility()); assertEquals("目前沒有可開啟的應用程式", empty(a).getText().toString());
    }

    @Test public void bottomPaddingAddsKeyboardOrNavigationInset() {
        // base is 14dp converted to pixels and rounded. On a density of 2.0 that is 28.
        HomeActivity a = start(); View box = root(a).getChildAt(0); int base = Math.round(14 * a.getResources().getDisplayMetrics().density);
        // The nav bar inset of 48 counts, but the 500px gesture inset does not.
        root(a).dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).setInsets(WindowInsets.Type.systemGestures(), Insets.of(0, 0, 0, 500)).build());
        assertEquals(base + 48, box.getPaddingBottom());
        // With a 300px keyboard and a 48px nav bar the padding is base + 300, not base + 348.
        root(a).dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(base + 300, box.getPaddingBottom());
    }

    /**
     * NATIVE graphics mode makes the draw write real pixels into the bitmap. Pixels near the top
     * left, near the top right and at the bottom right must each match a fixed color, and the
     * drawable must report itself opaque.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void wallpaperPaintsBaseAndTwoCurves() {
        Drawable w = root(start()).getBackground(); w.setBounds(0, 0, 100, 100); Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        w.draw(new Canvas(b));
        assertEquals(0xff181d23, b.getPixel(5, 5)); assertEquals(0xff20262d, b.getPixel(95, 10)); assertEquals(0xff242b33, b.getPixel(97, 97));
        assertEquals(PixelFormat.OPAQUE, w.getOpacity());
    }
}
