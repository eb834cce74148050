/*
 * Shows one notice whose title, time, HTML body and image list arrive as Intent extras, under the
 * same keys NoticeListActivity.openDetail puts. onCreate reads the extras through NoticeDetailArgs
 * and fills the text views. It then parses the images extra as a JSON array. For each non-empty
 * entry it adds a placeholder ImageView to the container and starts an ImageLoadTask, which
 * downloads the bitmap off the main thread and swaps it into that view when done.
 */
package com.lanterel.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NoticeDetailActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView timeView;
    private TextView contentView;
    private LinearLayout imageContainer;
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);

        titleView = findViewById(R.id.noticeTitle);
        timeView = findViewById(R.id.noticeTime);
        contentView = findViewById(R.id.noticeContent);
        imageContainer = findViewById(R.id.noticeImagesContainer);
        backButton = findViewById(R.id.backBtn);

        // All four fields are null when the intent itself is null or an extra is absent. Time,
        // content and images are guarded for null below; title is passed to setText as is.
        NoticeDetailArgs args = new NoticeDetailArgs(getIntent());
        titleView.setText(args.title);

        String timeText = args.time != null ? args.time : "";
        // The list screen passes the raw create_time here, so String.replace turns every T into a
        // space but keeps any fractional seconds, unlike the list's formatTime.
        timeText = timeText.replace("T", " ");
        timeView.setText(timeText);

        // Null or empty content shows a fixed placeholder text. Otherwise the body is rendered as
        // HTML, and LinkMovementMethod makes the links inside it respond to taps.
        if (args.content != null && !args.content.isEmpty()) {
            contentView.setText(Html.fromHtml(args.content));
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            contentView.setText("（无正文）");
        }

        backButton.setOnClickListener(v -> onBackClick(v));

        // A missing images extra becomes an empty JSON array, so the loop simply adds nothing.
        String imagesField = args.images != null ? args.images : "[]";
        // Malformed JSON or a non-string element ends up in the empty catch below. Images already
        // appended stay, later ones are skipped, and the text views are filled by then.
        try {
            JsonArray imgs = JsonParser.parseString(imagesField).getAsJsonArray();
            for (int i = 0; i < imgs.size(); i++) {
                String url = imgs.get(i).getAsString();
                if (url != null && !url.isEmpty()) {
                    // 相对路径拼接到服务器地址
                    if (!url.startsWith("http")) {
                        String base = com.lanterel.app.api.ApiClient.url("https://203.0.113.1:18888/").replaceAll("/+$", "");
                        url = base + url;
                    }
                    appendImage(url);
                }
            }
        } catch (Exception ignored) {}
    }

    private void onBackClick(View v) {
        finish();
    }

    private void appendImage(String url) {
        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are in pixels, giving a 12px gap below each image.
        lp.setMargins(0, 0, 0, 12);
        iv.setLayoutParams(lp);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The gallery icon stays as the visible image whenever the download or decode fails.
        iv.setImageResource(android.R.drawable.ic_menu_gallery);
        imageContainer.addView(iv);
        // Each image gets its own task, holding the view it will fill once the bitmap arrives.
        new ImageLoadTask(iv).execute(url);
    }

    /**
     * Plain holder for the four string extras, read once in the constructor.
     */
    private static class NoticeDetailArgs {
        String title;
        String time;
        String content;
        String images;

        NoticeDetailArgs(Intent intent) {
            if (intent == null) return;
            title = intent.getStringExtra("title");
            time = intent.getStringExtra("time");
            content = intent.getStringExtra("content");
            images = intent.getStringExtra("images");
        }
    }

    private static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView imageView;

        ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.connect();
                try (InputStream in = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                return null;
            } finally {
                // Runs on success and on failure, releasing the connection either way.
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
