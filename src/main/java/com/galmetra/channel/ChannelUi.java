/*
 * Static helpers build this app's Android screens in code rather than from layout XML. They share
 * one colour palette, a density-based dp conversion and a rounded, outlined background. screen()
 * must run first: it sets the window bars, builds the header, scrolling body and bottom
 * navigation, calls setContentView and returns the scrolling root. The other builders then append
 * views to that root or to containers they return, in call order. presence() turns a device status
 * JSON object into a display label.
 */
package com.galmetra.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class ChannelUi {
    /**
     * Palette shared by every builder; LINE is only used as the 1dp outline stroke in
     * background().
     */
    static final int SURFACE = Color.WHITE;
    static final int INK = Color.rgb(23, 59, 49);
    static final int MUTED = Color.rgb(115, 129, 108);
    static final int ACCENT = Color.rgb(49, 93, 75);
    static final int PAPER = Color.rgb(245, 247, 242);
    static final int LINE = Color.rgb(224, 231, 220);

    /**
     * Walks status.presence.<device> and returns the unknown label whenever a level is missing or
     * checked_at is absent or not positive. checked_at is compared against the current time in
     * seconds, and the gap is taken with abs, so a future timestamp counts the same as a past one.
     * For example, 30 seconds old maps the state, but 90 or more seconds old in either direction
     * gives the unknown label. Only the states online and unreachable get their own labels.
     */
    static String presence(JSONObject status, String device) {
        JSONObject p = status == null ? null : status.optJSONObject("presence");
        JSONObject d = p == null ? null : p.optJSONObject(device);
        if (d == null) return "状态未知";
        long checked = d.optLong("checked_at");
        if (checked <= 0 || Math.abs(System.currentTimeMillis() / 1000 - checked) >= 90) {
            return "状态未知";
        }
        return switch (d.optString("state")) {
            case "online" -> "在线";
            case "unreachable" -> "暂时离线";
            default -> "状态未知";
        };
    }

    /**
     * Scales by display density and rounds to the nearest pixel; at density 2.75, dp(a, 12) gives
     * 33.
     */
    static int dp(Activity a, int value) {
        float density = a.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Creates a new drawable on each call, so no two views share one shape: 12dp corners, the
     * given fill and a 1dp LINE outline.
     */
    static GradientDrawable background(Activity a, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(a, 12));
        shape.setStroke(dp(a, 1), LINE);
        return shape;
    }

    /**
     * A size of 20 or more selects the heading style (INK, bold); smaller sizes get MUTED. The
     * view is appended at the end of parent.
     */
    static TextView text(Activity a, LinearLayout parent, String value, int size) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(size >= 20 ? INK : MUTED);
        view.setPadding(0, dp(a, 6), 0, dp(a, 8));
        if (size >= 20) view.setTypeface(null, Typeface.BOLD);
        parent.addView(view);
        return view;
    }

    /**
     * Full-width flat button: removing the state list animator and elevation drops the default
     * pressed shadow, so only the drawn outline shows.
     */
    static Button button(Activity a, LinearLayout parent, String label, Runnable action) {
        Button button = new Button(a);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(INK);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setMinHeight(dp(a, 46));
        button.setBackground(background(a, SURFACE));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(a, 8);
        params.bottomMargin = dp(a, 4);
        parent.addView(button, params);
        // The listener is attached after the button is added; callers such as disclosure() may
        // replace it afterwards.
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Restyles an existing button as the highlighted choice: white text on an ACCENT fill.
     */
    static void primary(Activity a, Button button) {
        button.setTextColor(SURFACE);
        button.setBackground(background(a, ACCENT));
    }

    static LinearLayout card(Activity a, LinearLayout parent) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 16));
        card.setBackground(background(a, SURFACE));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(a, 12);
        parent.addView(card, params);
        return card;
    }

    /**
     * The header button is added to parent before body, so the body always sits directly below it.
     * The body starts hidden, and the caller fills the returned container.
     */
    static LinearLayout disclosure(Activity a, LinearLayout parent, String label) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setVisibility(View.GONE);
        // The empty runnable is a placeholder: the click listener is overwritten on the next line
        // by the toggle.
        Button header = button(a, parent, label + "  ＋", () -> {});
        header.setOnClickListener(v -> {
            // True when the body was hidden before this click, meaning the click expands it.
            boolean expanded = body.getVisibility() != View.VISIBLE;
            body.setVisibility(expanded ? View.VISIBLE : View.GONE);
            header.setText(label + (expanded ? "  \u2212" : "  ＋"));
            header.setContentDescription(label + (expanded ? "，已展开" : "，已收起"));
        });
        // Sets the initial accessibility description to match the collapsed state, before any
        // click happens.
        header.setContentDescription(label + "，已收起");
        parent.addView(body);
        return body;
    }

    static Button entry(Activity a, LinearLayout parent, String title, String description,
            Runnable action) {
        // Title and description share one button, split onto two lines by the newline; start
        // gravity left-aligns both.
        Button button = button(a, parent, title + "\n" + description, action);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 12));
        return button;
    }

    /**
     * Adds two equal tabs, with received marking the inbox tab as current. Tapping the current tab
     * does nothing. Tapping the other starts its activity and finishes this one, so switching tabs
     * does not pile up screens.
     */
    static void fileTabs(Activity a, LinearLayout parent, boolean received) {
        LinearLayout tabs = new LinearLayout(a);
        parent.addView(tabs);
        String[] names = {"发送文件", "收到的文件"};
        for (int i = 0; i < names.length; i++) {
            boolean inbox = i == 1;
            Button tab = button(a, tabs, names[i], () -> {
                if (inbox == received) return;
                a.startActivity(new Intent(a, inbox ? ReceivedFilesActivity.class : FileSendActivity.class));
                a.finish();
            });
            // Zero width with weight 1 splits the row equally between the two tabs.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(a, 48), 1);
            params.setMargins(dp(a, 2), dp(a, 8), dp(a, 2), dp(a, 8));
            tab.setLayoutParams(params);
            tab.setSelected(inbox == received);
            if (inbox == received) primary(a, tab);
        }
    }

    /**
     * current is one of the navigation codes below and picks the highlighted item. description
     * must be non-null, since isEmpty is called on it.
     */
    static LinearLayout screen(Activity a, String title, String description, int current) {
        a.getWindow().setStatusBarColor(PAPER);
        a.getWindow().setNavigationBarColor(SURFACE);
        a.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(PAPER);
        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(a, 20), dp(a, 10), dp(a, 16), dp(a, 10));
        page.addView(header);
        ImageView mark = new ImageView(a);
        mark.setImageResource(R.drawable.channel_icon);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(a, 32), dp(a, 32));
        markParams.rightMargin = dp(a, 10);
        header.addView(mark, markParams);
        TextView brand = new TextView(a);
        brand.setText("私密通道");
        brand.setTextColor(INK);
        brand.setTextSize(18);
        brand.setTypeface(null, Typeface.BOLD);
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The settings shortcut appears in the header only when the host is MyActivity.
        if (a instanceof MyActivity) {
            Button settings = new Button(a);
            settings.setText("设置");
            settings.setAllCaps(false);
            settings.setTextSize(12);
            settings.setTextColor(ACCENT);
            settings.setBackground(background(a, SURFACE));
            settings.setMinWidth(0);
            settings.setMinHeight(dp(a, 44));
            settings.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    new ChannelGlyph("settings", ACCENT, dp(a, 17)), null, null, null);
            settings.setCompoundDrawablePadding(dp(a, 5));
            header.addView(settings, new LinearLayout.LayoutParams(dp(a, 85), dp(a, 44)));
            settings.setOnClickListener(v ->
                    a.startActivity(new Intent(a, SettingsActivity.class)));
        }

        ScrollView scroll = new ScrollView(a);
        // fillViewport stretches short content to the full height of the scroll view.
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 24));
        scroll.addView(root);
        // Zero height with weight 1 lets the scroll area take all the space left between the
        // header and the navigation bar.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        text(a, root, title, 26);
        // An empty description adds no view, so the title is then followed directly by the
        // caller's content.
        if (!description.isEmpty()) text(a, root, description, 14);

        LinearLayout nav = new LinearLayout(a);
        nav.setPadding(dp(a, 6), dp(a, 8), dp(a, 6), dp(a, 8));
        nav.setBackgroundColor(SURFACE);
        String[] labels = {"设备", "文件", "消息", "我的"};
        // Navigation codes: 3 devices, 2 files, 1 messages, 4 mine
        int[] destinations = {3, 2, 1, 4};
        String[] glyphs = {"devices", "files", "messages", "mine"};
        for (int i = 0; i < labels.length; i++) {
            int destination = destinations[i];
            Button item = new Button(a);
            item.setText(labels[i]);
            item.setAllCaps(false);
            item.setTextSize(11);
            // The current item gets ACCENT text and glyph plus a light fill; the others stay MUTED
            // on SURFACE.
            item.setTextColor(destination == current ? ACCENT : MUTED);
            item.setSelected(destination == current);
            item.setBackground(background(a, destination == current
                    ? Color.rgb(233, 240, 225) : SURFACE));
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                    new ChannelGlyph(glyphs[i], destination == current ? ACCENT : MUTED,
                            dp(a, 21)), null, null);
            item.setCompoundDrawablePadding(dp(a, 3));
            item.setPadding(0, dp(a, 5), 0, dp(a, 5));
            item.setStateListAnimator(null);
            item.setElevation(0);
            item.setMinWidth(0);
            item.setMinHeight(dp(a, 54));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(a, 58), 1);
            params.leftMargin = dp(a, 3);
            params.rightMargin = dp(a, 3);
            nav.addView(item, params);
            item.setOnClickListener(v -> {
                // A tap on the current item is ignored only when the host is TimelineActivity or
                // MyActivity; in any other host the target activity is started again.
                if (destination == current && (a instanceof TimelineActivity || a instanceof MyActivity)) return;
                Class<?> target;
                // Code 4 opens MyActivity, 3 opens MainActivity, and 1 and 2 both open
                // TimelineActivity. The view extra is what tells them apart: code 2 sends files, 1
                // sends messages, and 3 and 4 send devices.
                if (destination == 4) {
                    target = MyActivity.class;
                } else if (destination == 3) {
                    target = MainActivity.class;
                } else {
                    target = TimelineActivity.class;
                }
                a.startActivity(new Intent(a, target)
                        .putExtra("view", destination == 2 ? "files"
                                : destination == 1 ? "messages" : "devices"));
                // Finishing the current activity after each switch keeps the back stack from
                // growing as the user moves between sections.
                a.finish();
            });
        }
        page.addView(nav);
        a.setContentView(page);
        return root;
    }

    /**
     * Restyles views built elsewhere. Button is checked before TextView because Button extends
     * TextView, so buttons get INK text and a SURFACE background tint instead of MUTED text.
     */
    static void tint(Activity a, View view) {
        if (view instanceof Button) {
            Button button = (Button) view;
            button.setAllCaps(false);
            button.setTextColor(INK);
            button.setBackgroundTintList(ColorStateList.valueOf(SURFACE));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(MUTED);
        }
        // Checked separately because a ProgressBar is not a TextView; its progress is tinted
        // ACCENT.
        if (view instanceof ProgressBar) {
            ((ProgressBar) view).setProgressTintList(ColorStateList.valueOf(ACCENT));
        }
    }
}
