/*
 * The start under Robolectric, the host that stands in for Android here: seeds a few launchable
 * apps in Robolectric's package manager, starts the real HomeActivity as its HOME/LAUNCHER filter
 * would, prints what the screen shows and saves it as target/home.png, then searches, flips the
 * toggle and taps a cell. Run by `mvn -q test -Dtest=HomeStart`; the tests share its seed helper.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart {
    /** Registers pkg/pkg.Main as a MAIN/LAUNCHER activity with the given label. */
    static ComponentName seed(String pkg, String label, boolean system) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo a = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c); a.nonLocalizedLabel = label;
        if (system) a.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f); return c;
    }
    /** The views that HomeActivity builds in its content box: clock, search, page, toggle. */
    static View part(Activity a, int i) { return ((ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(i); }
    static ViewGroup page(Activity a) { return (ViewGroup) ((ViewGroup) part(a, 2)).getChildAt(0); }
    static GridLayout grid(Activity a) { return (GridLayout) page(a).getChildAt(0); }

    static String screen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder();
        if (v instanceof GridLayout g) { for (int i = 0; i < g.getChildCount(); i++) s.append(i % g.getColumnCount() == 0 ? "\n  " : " | ").append(g.getChildAt(i).getContentDescription()); s.append('\n'); }
        else if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) s.append(screen(g.getChildAt(i)));
        else if (v instanceof EditText e) s.append('[').append(e.length() > 0 ? e.getText() : e.getHint()).append("]\n");
        else if (v instanceof TextView t) s.append(t.getText()).append('\n');
        return s.toString();
    }

    @Test public void start() throws Exception {
        String[][] apps = {{"com.android.settings", "Settings", "s"}, {"com.android.chrome", "Chrome", "s"}, {"org.example.notes", "notes", ""}, {"org.example.camera", "Camera", "s"}, {"org.example.maps", "Maps", ""}, {"org.example.clock", "Clock", "s"}, {"org.example.mail", "Mail", ""}, {"org.example.music", "Music", ""}, {"org.example.bank", "Bank", ""}, {"org.example.weather", "Weather", ""}};
        for (String[] a : apps) seed(a[0], a[1], !a[2].isEmpty());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = home.findViewById(android.R.id.content);
        System.out.println("== HomeActivity started (" + home.getPackageName() + ")\n" + screen(root));
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888); root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        ((EditText) part(home, 1)).setText("example.m");
        System.out.println("== typed example.m\n" + screen(root));
        ((EditText) part(home, 1)).setText("");
        part(home, 3).performClick();
        System.out.println("== tapped the toggle\n" + screen(root));
        grid(home).getChildAt(0).performClick();
        System.out.println("== tapped the first cell, started " + shadowOf(home).getNextStartedActivity());
    }
}
