/*
 * The start under Robolectric, the host that stands in for Android here: starts the real
 * HomeActivity as its HOME/LAUNCHER filter would, first with no apps, then seeds ten launchable apps
 * in Robolectric's package manager while it is paused and resumes it. It prints what the screen
 * shows, saves it as target/home.png, searches, flips the toggle, opens a keyboard and taps a cell.
 * Run by `mvn -q test -Dtest=HomeStart`; the tests share its helpers.
 */
package com.mivirel.desktop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode makes root.draw produce real pixels for the PNG.
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart {
    /** Registers pkg/pkg.Main as a MAIN/LAUNCHER activity with the given label. */
    static ComponentName seed(String pkg, String label, boolean system) {
        // The activity class is the package plus ".Main", so org.example.a gives
        // org.example.a.Main.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        // addActivityIfNotPresent returns the existing info for a component already added, so
        // seeding the same component twice relabels it.
        ActivityInfo a = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c); a.nonLocalizedLabel = label;
        // Setting FLAG_SYSTEM on the application info is what marks the app as a system app here.
        if (system) a.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // Without this filter the component would not answer a MAIN/LAUNCHER query.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f); return c;
    }
    /** HomeActivity's root, and the views that it builds in its content box: clock, search, page, toggle. */
    static ViewGroup root(Activity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    /**
     * Index 0 is the clock, 1 the search field, 2 the page container and 3 the toggle, all inside
     * the root's first child.
     */
    static View part(Activity a, int i) { return ((ViewGroup) root(a).getChildAt(0)).getChildAt(i); }
    /**
     * The page holds the grid at index 0 and the empty message at index 1.
     */
    static ViewGroup page(Activity a) { return (ViewGroup) ((ViewGroup) part(a, 2)).getChildAt(0); }
    static GridLayout grid(Activity a) { return (GridLayout) page(a).getChildAt(0); }

    /**
     * Builds a text dump of a view tree for the console.
     */
    static String screen(View v) {
        // Both GONE and INVISIBLE views print nothing, so hidden messages drop out.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder();
        // A new line with two spaces starts every columnCount cells, and " | " separates the rest.
        // For example, six cells in four columns print "\n  a | b | c | d\n  e | f\n".
        if (v instanceof GridLayout g) { for (int i = 0; i < g.getChildCount(); i++) s.append(i % g.getColumnCount() == 0 ? "\n  " : " | ").append(g.getChildAt(i).getContentDescription()); s.append('\n'); }
        else if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) s.append(screen(g.getChildAt(i)));
        else if (v instanceof EditText e) s.append('[').append(e.length() > 0 ? e.getText() : e.getHint()).append("]\n");
        else if (v instanceof TextView t) s.append(t.getText()).append('\n');
        // Any other kind of view adds nothing.
        return s.toString();
    }

    /**
     * One scripted run that prints the screen after each step: empty list, apps installed, search,
     * toggle, keyboard, tap and failed tap.
     */
    @Test public void start() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup(); HomeActivity home = controller.get();
        View root = home.findViewById(android.R.id.content);
        System.out.println("== HomeActivity started (" + home.getPackageName() + ") with no apps\n" + screen(root));
        // A non-empty third field, "s", marks a system app; an empty one marks a user app.
        String[][] apps = {{"com.android.settings", "Settings", "s"}, {"com.android.chrome", "Chrome", "s"}, {"org.example.notes", "notes", ""}, {"org.example.camera", "Camera", "s"}, {"org.example.maps", "Maps", ""}, {"org.example.clock", "Clock", "s"}, {"org.example.mail", "Mail", ""}, {"org.example.music", "Music", ""}, {"org.example.bank", "Bank", ""}, {"org.example.weather", "Weather", ""}};
        // Seeding between pause and resume shows whether the list reloads on resume.
        controller.pause(); for (String[] a : apps) seed(a[0], a[1], !a[2].isEmpty()); controller.resume();
        System.out.println("== ten apps installed while paused, then resumed\n" + screen(root));
        // The bitmap takes the laid-out size of the content view. setup() must already have
        // measured it, because a zero width or height makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888); root.draw(new Canvas(shot));
        // The path is relative to the working directory, so target/ must exist. Try-with-resources
        // closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // The empty string comes last, so the search is cleared before the toggle steps.
        for (String typed : new String[] {"example.m", "zzz", ""}) { ((EditText) part(home, 1)).setText(typed); System.out.println("== typed '" + typed + "'\n" + screen(root)); }
        // Two taps open the full list and then return to the shorter one.
        for (int tap = 1; tap <= 2; tap++) { part(home, 3).performClick(); System.out.println("== tapped the toggle\n" + screen(root)); }
        root(home).dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        // The root's first child is the box whose bottom padding takes the keyboard inset.
        System.out.println("== keyboard of 300px opened: content bottom padding " + root(home).getChildAt(0).getPaddingBottom() + "px");
        // The printed message assumes Chrome sorts into cell 0.
        grid(home).getChildAt(0).performClick();
        System.out.println("== tapped Chrome, started " + shadowOf(home).getNextStartedActivity());
        // Removing Chrome and turning on checkActivities makes the next start throw, which should
        // show the toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(new ComponentName("com.android.chrome", "com.android.chrome.Main")); shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid(home).getChildAt(0).performClick();
        System.out.println("== tapped Chrome after it was removed, toast: " + ShadowToast.getTextOfLatestToast());
    }
}
