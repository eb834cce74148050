/*
 * Draws one playing card as a custom view: a rounded rectangle whose fill and border follow the
 * focus and selection flags, then rank and suit text taken from a card code string. Callers change
 * the code or either flag through setCard, setFocusedC and setSelectedC, and each setter stores
 * the value and calls invalidate so onDraw repaints. Focus wins over selection for both fill and
 * border. Every text size is a fraction of the view's current width and height, so the face scales
 * with the view.
 */
package com.lanterel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * 斗地主扑克牌视图：默认为白卡，选中为黄卡，焦点为浅蓝卡。
 * 牌面文字按视图尺寸的固定比例绘制。
 */
public class DoudizhuCardView extends View {

    // 卡面正面样式字段
    private String card;            // 卡牌代码字符串
    /**
     * Kept separate from View's own selected and focused state; only the setSelectedC and
     * setFocusedC setters change these two flags.
     */
    private boolean selected = false; // 是否被选中
    private boolean focused = false;  // 是否被键盘焦点/悬停

    // 绘制参数缓存，避免每帧重复分配
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The three paints are created once and reused on every draw; onDraw only changes their color,
     * stroke width, text size and alignment.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Only a Context constructor exists; the fixed paint styles and the bold typeface are set
     * here, so onDraw never sets them again.
     */
    public DoudizhuCardView(Context context) {
        super(context);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    // 把 Unicode 扑克符号转换为中文标签
    private static String suitLabel(String suit) {
        // A null or empty suit gives an empty label, so onDraw draws no suit text.
        if (suit == null || suit.isEmpty()) return "";
        char s = suit.charAt(0);
        switch (s) {
            case '♠':
                return "黑桃";
            case '♥':
                return "红桃";
            case '♣':
                return "梅花";
            case '♦':
                return "方块";
            // Any other first character returns the whole input unchanged, so an unrecognized
            // symbol is drawn as it came in.
            default:
                return suit;
        }
    }

    public String getCard() {
        return card;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is zero; returning early avoids drawing into an empty or inverted
        // rectangle.
        if (w <= 0 || h <= 0) return;

        float density = getResources().getDisplayMetrics().density;
        // Radius and inset are in dp scaled by density; with density 3 the corner radius is 18px
        // and the card is inset 6px from every edge.
        float r = 6f * density;
        float pad = 2f * density;
        RectF rect = new RectF(pad, pad, w - pad, h - pad);

        // 背景填充：焦点高亮 → 选中黄 → 普通白
        int fillColor = 0xFFFAFAFA;
        if (focused) fillColor = 0xFFE1F5FE;
        else if (selected) fillColor = 0xFFFFF3C4;
        fillPaint.setColor(fillColor);
        canvas.drawRoundRect(rect, r, r, fillPaint);

        // 边框描边按状态变化
        int border = 0xFFBDBDBD;
        if (focused) border = 0xFF29B6F6;
        else if (selected) border = 0xFFFFB300;
        strokePaint.setColor(border);
        // The border is 3dp wide when focused or selected and 1dp otherwise, scaled by density the
        // same way.
        strokePaint.setStrokeWidth((focused || selected ? 3 : 1) * density);
        canvas.drawRoundRect(rect, r, r, strokePaint);

        // 正面内容：左上角点数与花色 + 底部居中大花色
        if (card == null) return;
        String suit;
        String rank;
        int color;
        // The two jokers have no suit symbol, so each is split by hand into a one-character rank
        // and the suit text "王".
        if ("小王".equals(card)) {
            rank = "小";
            suit = "王";
            color = 0xFF424242;
        } else if ("大王".equals(card)) {
            rank = "大";
            suit = "王";
            color = 0xFFD32F2F; // 红色
        } else {
            // Here the code must have at least one character, or substring throws. "♥10" gives
            // suit "♥" and rank "10".
            suit = card.substring(0, 1);  // 花色符号
            rank = card.substring(1);     // 数字等级
            color = 0xFF212121;            // 深色
            // The red check compares the raw symbol, so it has to run before suitLabel turns it
            // into Chinese text.
            if (suit.equals("♥") || suit.equals("♦")) color = 0xFFD32F2F; // 红色
            // 转换为文字标签
            suit = suitLabel(suit);
        }

        // 左上角数字
        float topSize = Math.min(h * 0.32f, w * 0.62f);
        // topSize is capped by both dimensions; for a 100x140 view it is min(44.8, 62) = 44.8px.
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(topSize);
        float topX = rect.left + 3f * density;
        // drawText takes a baseline y, so adding topSize puts the rank's baseline about one text
        // height below the inset top.
        float topY = rect.top + topSize + 1f * density;
        canvas.drawText(rank, topX, topY, textPaint);

        // 左上角花色（数字下方）
        float topSuitSize = Math.min(h * 0.16f, w * 0.40f);
        textPaint.setTextSize(topSuitSize);
        // The small suit's baseline sits one suit height plus pad below the rank's baseline.
        canvas.drawText(suit, rect.left + 3f * density, rect.top + topSize + topSuitSize + pad, textPaint);

        // 底部居中大花色
        float bigSize = Math.min(h * 0.20f, w * 0.48f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(bigSize);
        // Align.CENTER, set two lines up, makes w/2 the horizontal center; the baseline sits at
        // 86% of the height.
        canvas.drawText(suit, w / 2f, h * 0.86f, textPaint);
    }

    public void setCard(String code) {
        this.card = code;
        invalidate();
    }

    public void setFocusedC(boolean focused) {
        this.focused = focused;
        invalidate();
    }

    public void setSelectedC(boolean s) {
        this.selected = s;
        invalidate();
    }
}
