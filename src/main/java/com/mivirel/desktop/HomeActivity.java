/*
 * Shows the device's launchable activities as a grid of icons under a clock, a search field and a
 * toggle, with every view built in code. onResume calls loadApps to refill the shared apps list,
 * sorted by pin order, then user before system apps, then label, and then calls render. Typing in
 * the search field updates query, and tapping the toggle flips showAll; both then call render.
 * Render always rebuilds the grid from the apps list as of the last resume, and the Wallpaper
 * drawable paints the background.
 */
package com.mivirel.desktop;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends Activity {
    /**
     * Cleared and refilled on each loadApps call with one entry per package/activity pair,
     * skipping two listed packages; render only reads it.
     */
    private final ArrayList<ResolveInfo> apps = new ArrayList<>();
    private GridLayout grid;
    private TextView empty;
    /**
     * Trimmed, lower-cased search text. Empty means no filtering.
     */
    private String query = "";
    /**
     * Set once in build to 6 when the screen is at least 600dp wide, otherwise 4. Render uses it
     * to turn an item index into a row and column.
     */
    private int columns = 4;
    /**
     * When false and the query is empty, render stops after 8 entries.
     */
    private boolean showAll = false;

    /**
     * Converts dp to pixels with the display density. For example, 20dp at density 2.75 is 55px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Solid colour background whose corner radius is given in dp, not pixels.
     */
    private GradientDrawable surface(int c, int r) { GradientDrawable g = new GradientDrawable(); g.setColor(c); g.setCornerRadius(dp(r)); return g; }

    /**
     * Sets up the window so content draws behind the system bars and display cutout, then builds
     * the views once. The app list is loaded in onResume, not here.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            // Cutouts are allowed on every edge from API 30 and on short edges only on API 28-29.
            p.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(p);
        }
        getWindow().setStatusBarColor(Color.rgb(24, 29, 35)); getWindow().setNavigationBarColor(Color.rgb(24, 29, 35));
        // Resize mode lets the keyboard change the window; the inset listeners in build turn that
        // into bottom padding.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        build();
    }
    /**
     * Reloads on every resume so apps installed or removed while away are picked up before the
     * grid is redrawn.
     */
    @Override public void onResume() { super.onResume(); loadApps(); render(); }

    private void build() {
        FrameLayout root = new FrameLayout(this); root.setBackground(new Wallpaper());
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(4), dp(20), dp(14));
        root.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Adds the bottom inset across the keyboard and navigation bar types to the base 14dp
            // bottom padding.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets in = insets.getInsets(WindowInsets.Type.ime() | WindowInsets.Type.navigationBars());
                box.setPadding(dp(20), dp(4), dp(20), dp(14) + in.bottom); return insets;
            });
        } else {
            // Older releases: estimate the keyboard height from the visible frame, ignoring small overlaps
            final int[] rawBottomInset = {0};
            // Records the system window bottom inset for the layout listener below, which runs on
            // every layout pass.
            root.setOnApplyWindowInsetsListener((v, insets) -> { rawBottomInset[0] = insets.getSystemWindowInsetBottom(); return insets; });
            // The overlap is how far the root's bottom lies below the visible frame. For example,
            // a root bottom at 2400 and a frame bottom at 1500 give 900, which is over dp(100), so
            // padding is max(raw, 900). A 60px overlap counts as 0, leaving the raw inset.
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> { Rect frame = new Rect(); root.getWindowVisibleDisplayFrame(frame); int[] loc = new int[2]; root.getLocationOnScreen(loc); int inset = Math.max(0, loc[1] + root.getHeight() - frame.bottom); int padding = Math.max(rawBottomInset[0], inset > dp(100) ? inset : 0); box.setPadding(dp(20), dp(4), dp(20), dp(14) + padding); });
        }
        // Both formats are set to the same pattern, so the clock shows 24-hour time whatever the
        // system setting.
        TextClock clock = new TextClock(this); clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("HH:mm"); clock.setTextSize(15); clock.setTextColor(0xfff0f2f5); clock.setGravity(Gravity.CENTER_VERTICAL); box.addView(clock, new LinearLayout.LayoutParams(MATCH_PARENT, dp(26)));

        EditText search = new EditText(this); search.setSingleLine(true); search.setTextSize(11); search.setTextColor(0xfff0f2f5); search.setHintTextColor(0xffaab1bc); search.setHint("搜尋已安裝的應用程式"); search.setContentDescription("搜尋已安裝的應用程式"); search.setPadding(dp(15), 0, dp(15), 0); search.setBackground(surface(0xff2a3038, 9));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(30)); sp.topMargin = dp(8); sp.leftMargin = dp(18); sp.rightMargin = dp(18); box.addView(search, sp);

        // Zero height with weight 1 makes the scroll area take whatever height the clock, search
        // field and toggle leave.
        ScrollView page = new ScrollView(this); page.setFillViewport(true); page.setClipToPadding(false); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1); pp.topMargin = dp(20); box.addView(page, pp);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); page.addView(content);
        // The column count is fixed at build time and not recomputed later.
        grid = new GridLayout(this); columns = getResources().getConfiguration().screenWidthDp >= 600 ? 6 : 4; grid.setColumnCount(columns); content.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Its text and visibility are set by render.
        empty = new TextView(this); empty.setTextColor(0xffb1b8c3); empty.setTextSize(14); empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(42), 0, dp(24)); content.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Added to box after the scroll page, so it stays below the scrolling area. Each tap flips
        // showAll, swaps the label and redraws.
        TextView browse = new TextView(this); browse.setText("所有應用程式"); browse.setTextColor(0xffb5becb); browse.setTextSize(12); browse.setGravity(Gravity.CENTER); browse.setPadding(0, dp(12), 0, dp(12)); browse.setFocusable(true); browse.setContentDescription("展開或收合所有應用程式"); browse.setOnClickListener(v -> { showAll = !showAll; browse.setText(showAll ? "返回桌面" : "所有應用程式"); render(); }); box.addView(browse);
        // Focus goes to the root rather than the search field.
        root.setFocusableInTouchMode(true); setContentView(root);
        root.requestFocus();
        // Each text change normalises the query the same way labels are compared, then redraws.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int c,int b){} public void onTextChanged(CharSequence s,int a,int b,int c){ query = s.toString().trim().toLowerCase(Locale.ROOT); render(); } public void afterTextChanged(Editable s){}});
    }

    // Pinned packages first, then user apps before system apps, then by label
    private void loadApps() { PackageManager pm = getPackageManager(); apps.clear(); Intent main = new Intent(Intent.ACTION_MAIN); main.addCategory(Intent.CATEGORY_LAUNCHER); HashSet<String> seen = new HashSet<>(); for (ResolveInfo i : pm.queryIntentActivities(main, 0)) { String key = i.activityInfo.packageName + "/" + i.activityInfo.name; if (!i.activityInfo.packageName.equals("com.mivirel.home") && !i.activityInfo.packageName.equals("com.mivirel.desktop") && seen.add(key)) apps.add(i); } final List<String> pinned = Arrays.asList("com.android.chrome","com.android.vending","com.android.settings","com.google.android.documentsui"); Collections.sort(apps, (a,b)->{ int ai = pinned.indexOf(a.activityInfo.packageName), bi = pinned.indexOf(b.activityInfo.packageName); if (ai < 0) ai = 100; if (bi < 0) bi = 100; if (ai != bi) return Integer.compare(ai, bi); boolean as = (a.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0, bs = (b.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0; if (as != bs) return Integer.compare(as ? 1 : 0, bs ? 1 : 0); return a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString());}); }

    /**
     * Grid is null until build has run. With an empty query and showAll off, at most 8 entries
     * appear; any query shows every match. A match is the lower-cased label containing the query
     * or the package name containing it, so "chro" matches a label "Chrome".
     */
    private void render() { if (grid == null) return; grid.removeAllViews(); PackageManager pm = getPackageManager(); int shown = 0; for (ResolveInfo info : apps) { if (query.isEmpty() && !showAll && shown >= 8) break; String label = info.loadLabel(pm).toString(); if (!query.isEmpty() && !label.toLowerCase(Locale.ROOT).contains(query) && !info.activityInfo.packageName.contains(query)) continue;
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The label is limited to two lines in a fixed 42dp box so every cell keeps the same
            // height.
            item.setPadding(dp(2),dp(6),dp(2),dp(12)); ImageView icon = new ImageView(this); icon.setImageDrawable(info.loadIcon(pm)); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); item.addView(icon,new LinearLayout.LayoutParams(dp(36),dp(36))); TextView text=new TextView(this); text.setText(label); text.setTextColor(0xfff0f2f5); text.setTextSize(10); text.setGravity(Gravity.CENTER); text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END); text.setPadding(0,dp(9),0,0); item.addView(text,new LinearLayout.LayoutParams(MATCH_PARENT,dp(42)));
            // A tap starts that exact component in a new task, and any exception shows a toast
            // instead. A cell goes to row shown/columns, column shown%columns with weight 1 and
            // width 0, so columns share the width equally; entry 5 with 4 columns lands at row 1,
            // column 1.
            item.setContentDescription(label); item.setFocusable(true); item.setClickable(true); TypedValue ripple=new TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackground,ripple,true); item.setBackgroundResource(ripple.resourceId); item.setOnClickListener(v->{try{Intent launch=new Intent(Intent.ACTION_MAIN); launch.addCategory(Intent.CATEGORY_LAUNCHER); launch.setComponent(new ComponentName(info.activityInfo.packageName,info.activityInfo.name)); launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); startActivity(launch);}catch(Exception e){Toast.makeText(this,"暫時無法開啟此應用程式",Toast.LENGTH_SHORT).show();}}); GridLayout.LayoutParams p=new GridLayout.LayoutParams(GridLayout.spec(shown/columns),GridLayout.spec(shown%columns,1f)); p.width=0; p.height=dp(88); grid.addView(item,p); shown++; }
        // The message depends on whether a search is active and is shown only when no cell was
        // added.
        empty.setText(query.isEmpty() ? "目前沒有可開啟的應用程式" : "找不到符合的應用程式"); empty.setVisibility(shown==0?TextView.VISIBLE:TextView.GONE); }

    /**
     * Fills a base colour, then fills two curved shapes whose points are fractions of the bounds,
     * so the pattern scales with the view. Alpha and colour filter act on the shape paint only,
     * not the base fill. getOpacity reports the drawable as opaque.
     */
    private class Wallpaper extends Drawable { Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); @Override public void draw(Canvas c){Rect r=getBounds(); c.drawColor(0xff181d23); p.setColor(0xff20262d); Path a=new Path(); a.moveTo(r.width()*.72f,0); a.cubicTo(r.width()*.25f,r.height()*.3f,r.width()*1.15f,r.height()*.6f,r.width()*.18f,r.height()); a.lineTo(r.width(),r.height()); a.lineTo(r.width(),0); a.close(); c.drawPath(a,p); p.setColor(0xff242b33); Path b=new Path(); b.moveTo(r.width(),r.height()*.3f); b.cubicTo(r.width()*.65f,r.height()*.6f,r.width()*.98f,r.height()*.8f,r.width()*.45f,r.height()); b.lineTo(r.width(),r.height()); b.close(); c.drawPath(b,p);}  @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.OPAQUE;} }
}
