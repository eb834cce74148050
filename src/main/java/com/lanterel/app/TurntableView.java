/*
 * Draws a wheel split into sectors sized by weight and coloured by label, with each large enough
 * sector showing its label and multiplier; the whole rim is outlined when the result zone is set.
 * setData replaces the three lists, which are matched by index, and clears the result zone;
 * setResultZone sets it; both trigger a redraw. onDraw fills a background disc, draws the sectors
 * clockwise from the top, and then draws a dark hub in the centre.
 */
package com.lanterel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TurntableView extends View {
    private List<String> labels = new ArrayList<>();
    private List<Integer> weights = new ArrayList<>();
    private List<Double> multipliers = new ArrayList<>();
    /**
     * Index of the result sector, or -1 when no result is shown.
     */
    private int highlightedZone = -1;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TurntableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(10f);
        strokePaint.setColor(0xFFFFFFFF);
    }

    public void setData(List<String> labels, List<Integer> weights, List<Double> multipliers) {
        // Null lists become empty ones; with no labels, onDraw draws only the background disc.
        this.labels = labels != null ? labels : new ArrayList<String>();
        this.weights = weights != null ? weights : new ArrayList<Integer>();
        this.multipliers = multipliers != null ? multipliers : new ArrayList<Double>();
        this.highlightedZone = -1;
        invalidate();
    }

    /**
     * A null or unrecognised label is drawn grey.
     */
    private int colorFor(String zone) {
        if (zone == null) return 0xff888888;
        switch (zone) {
            case "绿": return 0xff2ecc71;
            case "蓝": return 0xff3498db;
            case "紫": return 0xff9b59b6;
            case "黄": return 0xfff1c40f;
            case "红": return 0xffe74c3c;
            default: return 0xff888888;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;
        int size = Math.min(width, height);
        // Integer division happens before the conversion to float, so a width of 301 gives cx =
        // 150.0.
        float cx = width / 2;
        float cy = height / 2;
        // The 10 px inset keeps the 10 px rim stroke, which is centred on the circle, inside the
        // view.
        float radius = size / 2f - 10;
        RectF rect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xff1b1726);
        canvas.drawCircle(cx, cy, radius, fillPaint);

        int n = labels.size();
        if (n == 0) return;

        int totalW = 0;
        for (int i = 0; i < n; i++) {
            // Labels without a matching weight count as 0.
            totalW += i < weights.size() ? weights.get(i) : 0;
        }
        // A non-positive total is replaced by the label count so the sweep calculation never
        // divides by zero.
        if (totalW <= 0) totalW = n;

        // -90 degrees is twelve o'clock, and canvas angles increase clockwise.
        float startAngle = -90;
        for (int i = 0; i < n; i++) {
            // Example: weights 1, 2, 1 give a total of 4 and sweeps of 90, 180 and 90 degrees.
            float sweep = i < weights.size() ? weights.get(i) * 360f / totalW : 0;
            float midAngle = startAngle + sweep / 2;

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(colorFor(labels.get(i)));
            canvas.drawArc(rect, startAngle, sweep, true, fillPaint);

            // Only sectors wider than 9 degrees get text, placed at 60% of the radius along the
            // sector's middle angle.
            if (sweep > 9) {
                double rad = Math.toRadians(midAngle);
                float tx = (float) (radius * 0.6f * Math.cos(rad)) + cx;
                float ty = (float) (radius * 0.6f * Math.sin(rad)) + cy;
                textPaint.setTextSize(radius * 0.15f);
                double m = i < multipliers.size() ? multipliers.get(i) : 0.0;
                String line1 = labels.get(i);
                String line2 = formatMultiplier(m);
                // 两行文字居中排列
                canvas.drawText(line1, tx, ty - radius * 0.03f, textPaint);
                canvas.drawText(line2, tx, ty + radius * 0.15f, textPaint);
            }

            // The highlight outlines the whole circle rather than only the chosen sector.
            if (i == highlightedZone) {
                canvas.drawCircle(cx, cy, radius, strokePaint);
            }
            startAngle += sweep;
        }

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xff15131c);
        // The hub covers the inner 16% of the radius.
        canvas.drawCircle(cx, cy, radius * 0.16f, fillPaint);
    }

    private static String formatMultiplier(double m) {
        // Example: 0 shows "未中", 3.0 shows "3倍", and 1.5 shows "1.5倍".
        if (m == 0) return "未中";
        if (m == Math.floor(m) && !Double.isInfinite(m)) {
            return ((long) m) + "倍";
        }
        return m + "倍";
    }

    public void setResultZone(int zone) {
        this.highlightedZone = zone;
        invalidate();
    }
}
