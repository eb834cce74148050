/*
 * Builds a header row in code for an activity: a back button that finishes the activity, followed
 * by the title in the remaining width. Padding and margin are given in dp and converted to pixels
 * with the display density. The view is returned unattached, so the caller must add it to a
 * layout.
 */
package com.lanterel.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 可复用的 Activity 标题栏工厂：左侧返回按钮，右侧居中标题。
 */
public final class HeaderViewFactory {
    public static View createHeader(final AppCompatActivity activity, String title) {
        // Converts 10 dp to pixels, truncated by the int cast. At density 2.0 this gives 20 px.
        int p = (int) (10 * activity.getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(p, p, p, p);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);

        Button backBtn = new Button(activity);
        backBtn.setText("返回");
        backBtn.setTextSize(14);
        backBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2E2940")));
        backBtn.setTextColor(Color.WHITE);
        backBtn.setContentDescription("返回");
        // The lambda holds the activity, which it finishes when the button is tapped.
        backBtn.setOnClickListener(v -> activity.finish());
        header.addView(backBtn);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(android.view.Gravity.CENTER);
        // The content description is set to the title text, so screen readers announce the title
        // itself.
        titleView.setContentDescription(title);

        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 右侧留出与返回按钮相当的空白，使标题视觉居中
        tp.setMargins(0, 0, (int) (48 * activity.getResources().getDisplayMetrics().density), 0);
        // In a horizontal LinearLayout, MATCH_PARENT width takes the space left after the button.
        // The 48 dp right margin comes to 96 px at density 2.0.
        header.addView(titleView, tp);

        return header;
    }
}
