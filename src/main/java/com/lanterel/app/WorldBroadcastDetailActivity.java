/*
 * Shows one broadcast passed in through Intent extras: its title, time, sender and HTML content,
 * with a close button that finishes the screen. Missing extras fall back to empty text, a hidden
 * sender line or a no-content placeholder.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WorldBroadcastDetailActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView timeView;
    private TextView senderView;
    private TextView contentView;

    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_broadcast_detail);

        titleView = findViewById(R.id.headline_title);
        timeView = findViewById(R.id.publish_time);
        senderView = findViewById(R.id.sender_name);
        contentView = findViewById(R.id.content_text);
        closeButton = findViewById(R.id.close_button);

        // 从 Intent 取广播数据
        String title = getIntent().getStringExtra("title");
        String time = getIntent().getStringExtra("time");
        String content = getIntent().getStringExtra("content");
        String senderName = getIntent().getStringExtra("sender");
        String senderType = getIntent().getStringExtra("senderType");

        // A missing title shows as empty rather than as the text null.
        titleView.setText(title != null ? title : "");
        // 时间：把 ISO 格式中的 T 换成空格显示
        timeView.setText(time != null ? time.replace("T", " ") : "");

        // 发布人：优先显示发布人名，否则显示发布人类型
        if (senderName != null && !senderName.isEmpty()) {
            senderView.setText("发布人：" + senderName);
            senderView.setVisibility(View.VISIBLE);
        } else if (senderType != null && !senderType.isEmpty()) {
            senderView.setText("发布人：" + senderType);
            senderView.setVisibility(View.VISIBLE);
        } else {
            senderView.setVisibility(View.GONE);
        }

        // 用 Html.fromHtml 解析 HTML 正文，<a href> 变成可点击链接
        if (content != null && !content.isEmpty()) {
            // Html.fromHtml turns the markup into styled text. LinkMovementMethod is what makes
            // the links in it respond to taps; without it they only look like links.
            contentView.setText(Html.fromHtml(content));
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Null and empty content both show this placeholder.
            contentView.setText("（无正文）");
        }

        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View v) {
        finish();
    }
}
