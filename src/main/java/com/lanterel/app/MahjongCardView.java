package com.lanterel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * A mahjong tile card with normal, selected and focused states. Draws the rank and
 * suit in both corners and a large glyph in the centre.
 */
public class MahjongCardView extends View {

    /**
     * Background colors by state; focused wins over selected when both are set.
     */
    private static final int BG_NORMAL = 0xFFFCFCFC;
    private static final int BG_SELECTED = 0xFFFFF3C4;
    private static final int BG_FOCUSED = 0xFFE1F5FE;

    // Glyph colors: dark ink for tiles below 27, red for tiles from 27 up.
    private static final int INK = 0xFF212121;
    private static final int INK_HIGH = 0xFFC62828;
    private static final int BORDER_NORMAL = 0xFFBDBDBD;
    private static final int BORDER_SELECTED = 0xFFFFB300;
    private static final int BORDER_FOCUSED = 0xFF29B6F6;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * -1 means no tile; any negative id draws only the card background and border.
     */
    private int tile = -1;
    private boolean selected = false;
    private boolean focused = false;

    public MahjongCardView(Context context) {
        super(context);
        init();
    }

    private void init() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public int getTile() {
        return tile;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout the view has no size, so there is nothing to draw yet.
        if (w <= 0 || h <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float pad = 2f * density;
        RectF rect = new RectF(pad, pad, w - pad, h - pad);
        float radius = 6f * density;

        // Card background and border; the border thickens when selected or focused.
        final int border = focused ? BORDER_FOCUSED : (selected ? BORDER_SELECTED : BORDER_NORMAL);
        // Focused takes precedence over selected, matching the border choice above.
        int fill = focused ? BG_FOCUSED : (selected ? BG_SELECTED : BG_NORMAL);
        fillPaint.setColor(fill);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        strokePaint.setColor(border);
        // Border is 3dp when selected or focused and 1dp otherwise, e.g. 3px vs 9px at density 3.
        strokePaint.setStrokeWidth((focused || selected ? 3 : 1) * density);
        canvas.drawRoundRect(rect, radius, radius, strokePaint);

        // An empty card keeps its frame but gets no text.
        if (tile < 0) {
            return;
        }
        // Tile ids from 27 up are drawn in red ink.
        int ink = tile >= 27 ? INK_HIGH : INK;
        textPaint.setColor(ink);
        textPaint.setTextAlign(Paint.Align.CENTER);
        String rank = TileUtils.tileRankChar(tile);
        String suit = TileUtils.tileSuitChar(tile);

        // Corner marks: rank with the suit beneath it top-left, mirrored bottom-right.
        float unit = Math.min(w * 0.20f, h * 0.12f);
        // Corner text size follows the smaller side, e.g. w=100, h=140 gives min(20, 16.8) =
        // 16.8px.
        textPaint.setTextSize(unit);
        android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineH = (-fm.ascent + fm.descent);

        // Top corner pair: rank on top, small suit beneath.
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Ascent is negative, so top - ascent puts the glyph's top 1dp below the card edge.
        canvas.drawText(rank, rect.left + 3f * density, rect.top + 1f * density - fm.ascent, textPaint);
        if (!suit.isEmpty()) {
            canvas.drawText(suit, rect.left + 3f * density, rect.top + 1f * density + lineH - fm.ascent, textPaint);
        }

        // Bottom-right pair, rank above the suit.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        float brBase = rect.bottom - 1f * density;
        if (!suit.isEmpty()) {
            // The bottom-right pair stacks upward: the suit sits on the bottom line and the rank
            // one line above it.
            canvas.drawText(suit, rect.right - 3f * density, brBase - fm.descent, textPaint);
        }
        canvas.drawText(rank, rect.right - 3f * density, (suit.isEmpty() ? brBase : brBase - lineH) - fm.descent, textPaint);

        // Large center glyph: just the rank when there is no suit; rank + suit otherwise.
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (suit.isEmpty()) {
            float big = Math.min(w * 0.50f, h * 0.36f);
            textPaint.setTextSize(big);
            android.graphics.Paint.FontMetrics bigFm = textPaint.getFontMetrics();
            // Shifts the baseline by half of (ascent + descent) so the glyph is vertically centred
            // rather than its baseline.
            float cy = h / 2f - (bigFm.ascent + bigFm.descent) / 2f;
            canvas.drawText(rank, w / 2f, cy, textPaint);
        } else {
            float rankText = Math.min(w * 0.50f, h * 0.30f);
            float gap = 2f * density;
            float suitText = Math.min(w * 0.42f, h * 0.23f);
            textPaint.setTextSize(rankText);
            android.graphics.Paint.FontMetrics rankFm = textPaint.getFontMetrics();
            float rankH = -rankFm.ascent + rankFm.descent;
            textPaint.setTextSize(suitText);
            android.graphics.Paint.FontMetrics suitFm = textPaint.getFontMetrics();
            float suitH = -suitFm.ascent + suitFm.descent;
            float totalH = rankH + gap + suitH;
            float maxH = h - 6f * density;
            // Shrinks both sizes by one factor when rank, gap and suit exceed the height less 6dp;
            // e.g. totalH 125, maxH 100 gives scale 0.8. The totalH > 0 test keeps the division
            // safe.
            if (totalH > maxH && totalH > 0f) {
                float scale = maxH / totalH;
                rankText *= scale;
                suitText *= scale;
                textPaint.setTextSize(rankText);
                rankFm = textPaint.getFontMetrics();
                rankH = -rankFm.ascent + rankFm.descent;
                textPaint.setTextSize(suitText);
                suitFm = textPaint.getFontMetrics();
                suitH = -suitFm.ascent + suitFm.descent;
                totalH = rankH + gap + suitH;
            }
            // Centres the whole rank-plus-suit block vertically.
            float blockTop = h / 2f - totalH / 2f;
            textPaint.setTextSize(rankText);
            // rankFm and suitFm must describe the sizes set just before each draw, or the baselines
            // drift.
            canvas.drawText(rank, w / 2f, blockTop - rankFm.ascent, textPaint);
            textPaint.setTextSize(suitText);
            canvas.drawText(suit, w / 2f, blockTop + rankH + gap - suitFm.ascent, textPaint);
        }
    }

    /** Paint the focused state. */
    public void setFocusedC(boolean focused) {
        this.focused = focused;
        // Redraws only; no layout pass is requested.
        invalidate();
    }

    /** Paint the selected state. */
    public void setSelectedC(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    /** Bind the tile id; a negative id draws an empty card. */
    public void setTile(int tile) {
        this.tile = tile;
        invalidate();
    }
}
