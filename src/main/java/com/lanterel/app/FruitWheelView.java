/*
 * Draws 24 labelled cells on a rectangular ring with a border of animated dots, and plays a timed
 * spin that stops on a chosen cell. Positions are 1-based and cell index i holds position i + 1. A
 * spin moves through phases SPINNING, FLASH, optionally REVEAL, then IDLE; each step is posted on
 * one main-looper Handler and returns at once unless the phase still matches, so resetState, which
 * empties the Handler and sets IDLE, stops any chain. A separate tickRunnable steps the border
 * dots while the view is attached and visible. setLabels must supply 24 primary labels before spin
 * will animate.
 */
package com.lanterel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 24格跑灯转盘：跑灯减速停在目标格后闪烁三次；
 * 若结果多于一个，再逐个点亮结果格并闪烁，最后执行回调。
 */
public class FruitWheelView extends View {

    /**
     * Indexed by ringPhase (0 to 2) to pick the colour of the lit border dots for the current
     * tick.
     */
    private static final int[] ACTIVE_COLORS = {0xFFFF4D4D, 0xFFFFD24D, 0xFF4DE84D};

    private final List<String> primaryLabels = new ArrayList<>();
    private final List<String> secondaryLabels = new ArrayList<>();

    /**
     * Position drawn in gold, or -1 for none.
     */
    private int selectedPosition = -1;
    /**
     * Positions drawn in green; kept apart from selectedPosition, which wins when both apply.
     */
    private final Set<Integer> litPositions = new HashSet<>();

    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final int PHASE_IDLE = 0;
    private static final int PHASE_SPINNING = 1;
    private static final int PHASE_FLASH = 2;
    private static final int PHASE_REVEAL = 3;

    private int phase = PHASE_IDLE;
    private int spinIndex = 0;
    private int stepCount = 0;
    private int totalSteps = 0;
    /**
     * Base delay in milliseconds for spin steps that still have more than 14 steps left; spin
     * recomputes it.
     */
    private long stepInterval = 55L;
    private int targetPosition = -1;
    private List<Integer> resultPositions = null;
    private int revealIndex = 0;
    private int blinkCount = 0;
    private boolean blinkOn = false;
    /**
     * Result positions gathered during reveal, used to relight the cells after each fade.
     */
    private final Set<Integer> pendingHighlights = new HashSet<>();
    private int ringPhase = 0;
    private long tickInterval = 130L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps tickRunnable from being posted twice; cleared whenever its loop stops or the Handler
     * is emptied, so scheduleTick can start it again.
     */
    private boolean tickScheduled = false;
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // The phase advances even on the final run, before the loop decides to stop.
            ringPhase = (ringPhase + 1) % 3;
            if (isAttachedToWindow() && getWindowVisibility() == View.VISIBLE) {
                invalidate();
                handler.postDelayed(this, tickInterval);
            } else {
                // Stopping here lets onAttachedToWindow or onWindowVisibilityChanged restart the
                // loop later.
                tickScheduled = false;
            }
        }
    };

    /**
     * Cell centres in clockwise order from the top-left corner, rebuilt by layoutCells on every
     * draw.
     */
    private final float[] cellX = new float[24];
    private final float[] cellY = new float[24];
    private float cellW = 84f;
    private float cellH = 56f;
    private float textSize = 26f;
    /**
     * Taken and cleared by finishAnimation so it runs at most once per spin.
     */
    private Runnable completionCallback;
    /**
     * Created on the first tick sound and released whenever an animation ends, resets or the view
     * detaches.
     */
    private ToneGenerator toneGenerator;

    public FruitWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(26f);
        ringPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Label lists are copied into the view's own lists; index i labels position i + 1. Any running
     * animation and highlight is cleared.
     */
    public void setLabels(List<String> primary, List<String> secondary) {
        primaryLabels.clear();
        secondaryLabels.clear();
        primaryLabels.addAll(primary);
        secondaryLabels.addAll(secondary);
        selectedPosition = -1;
        litPositions.clear();
        resetState();
        invalidate();
    }

    /**
     * Static display with no animation; null positions lights nothing, and values outside 1 to 24
     * match no cell.
     */
    public void showResult(int position, List<Integer> positions) {
        resetState();
        selectedPosition = position;
        litPositions.clear();
        if (positions != null) litPositions.addAll(positions);
        invalidate();
    }

    public void spin(int target, List<Integer> positions, Runnable callback, long requestedDuration) {
        resetState();
        completionCallback = callback;
        // With a target outside 1 to 24 or fewer than 24 labels, the result is shown at once and
        // the callback runs synchronously inside spin.
        if (target < 1 || target > 24 || primaryLabels.size() < 24) {
            showResult(target, positions);
            if (callback != null) callback.run();
            return;
        }
        targetPosition = target;
        // Copied so later changes to the caller's list do not alter the reveal.
        resultPositions = positions == null ? new ArrayList<>() : new ArrayList<>(positions);
        selectedPosition = -1;
        litPositions.clear();
        pendingHighlights.clear();
        // The light starts on position 1; after n steps it sits on position n mod 24 + 1, which is
        // why totalSteps is the offset plus whole laps.
        spinIndex = 1;
        stepCount = 0;
        stepInterval = 55L;

        int start = 1;
        // Steps from position 1 to the target, 0 to 23; target 5 gives 4.
        int positiveOffset = ((target - 1 - (start - 1)) % 24 + 24) % 24;
        // 至少跑一整圈再到目标格
        int estimatedTotalSteps = positiveOffset + 24;
        // Durations of 1000 ms or less keep one extra lap at 55 ms per step.
        if (requestedDuration > 1000L) {
            // Equals the fixed delays of the last 14 steps in spinStep: 2×320 + 2×240 + 3×160 +
            // 3×105 + 4×75 = 2215.
            long fixedTime = 2215L;
            long spinningTime = Math.max(0, requestedDuration - fixedTime);
            int estimatedStepsByDuration = 14 + (int) (spinningTime / 55L);
            int minSteps = positiveOffset + 24;
            if (estimatedStepsByDuration > minSteps) {
                // Rounds up to whole laps so the target cell is kept; for 5000 ms and target 5,
                // spinningTime is 2785, the estimate is 14 + 50 = 64, minSteps is 28, extraTurns
                // is (36 + 23) / 24 = 2, so 76 steps.
                int extraTurns = (estimatedStepsByDuration - minSteps + 23) / 24;
                estimatedTotalSteps = minSteps + 24 * extraTurns;
            } else {
                estimatedTotalSteps = minSteps;
            }
            while (estimatedTotalSteps > 24 + 24 * 3) estimatedTotalSteps -= 24;
            int availableSlowSteps = Math.max(1, estimatedTotalSteps - 14);
            // Spreads the free time over the fast steps, clamped to 40–80 ms; the example gives
            // 2785 / 62 = 44 ms.
            stepInterval = Math.max(40L, Math.min(80L, Math.max(1L, spinningTime) / availableSlowSteps));
        }
        totalSteps = estimatedTotalSteps;
        phase = PHASE_SPINNING;
        // The border runs faster during the spin and goes back to 130 ms afterwards.
        setMarqueeSpeed(60L);
        invalidate();
        handler.postDelayed(this::spinStep, 55L);
    }

    private void spinStep() {
        if (phase != PHASE_SPINNING) return;
        stepCount++;
        spinIndex = spinIndex % 24 + 1;
        invalidate();
        playTick();
        // totalSteps is offset plus whole laps, so the light lands exactly on targetPosition here.
        if (stepCount >= totalSteps) {
            phase = PHASE_FLASH;
            selectedPosition = targetPosition;
            blinkCount = 0;
            // Starts on an "on" frame; blinkStep then toggles every 220 ms and stops on the third
            // counted "on", six toggles later.
            blinkOn = true;
            playTick();
            setMarqueeSpeed(130L);
            handler.postDelayed(this::blinkStep, 220L);
            return;
        }
        int remaining = totalSteps - stepCount;
        long delay = stepInterval;
        // The last 14 steps use fixed, growing delays for the slow-down whatever stepInterval is.
        if (remaining <= 2) delay = 320L;
        else if (remaining <= 4) delay = 240L;
        else if (remaining <= 7) delay = 160L;
        else if (remaining <= 10) delay = 105L;
        else if (remaining <= 14) delay = 75L;
        handler.postDelayed(this::spinStep, delay);
    }

    private void blinkStep() {
        if (phase != PHASE_FLASH) return;
        blinkOn = !blinkOn;
        if (blinkOn) blinkCount++;
        invalidate();
        if (blinkCount >= 3) {
            List<Integer> all = new ArrayList<>();
            if (resultPositions != null) all.addAll(resultPositions);
            // The one-by-one reveal runs only for more than one result; one or none goes straight
            // to finishAnimation.
            if (all.size() > 1) {
                phase = PHASE_REVEAL;
                revealIndex = 0;
                pendingHighlights.clear();
                revealStep();
            } else {
                finishAnimation();
            }
        } else {
            handler.postDelayed(this::blinkStep, 220L);
        }
    }

    private void revealStep() {
        if (phase != PHASE_REVEAL) return;
        // Large result sets, 24 or more, step faster at 110 ms instead of 150 ms.
        long delay = resultPositions != null && resultPositions.size() >= 24 ? 110L : 150L;
        if (revealIndex < (resultPositions == null ? 0 : resultPositions.size())) {
            int pos = resultPositions.get(revealIndex);
            // Out-of-range positions are not lit but still cost a tick sound and a step of time.
            if (pos >= 1 && pos <= 24) {
                pendingHighlights.add(pos);
                litPositions.add(pos);
            }
            playTick();
            revealIndex++;
            invalidate();
            handler.postDelayed(this::revealStep, delay);
        } else {
            // After the last result the lit set goes off, on, off and on again in 160 ms steps
            // through the methods below, ending lit.
            handler.postDelayed(this::fadeHighlights, 160L);
        }
    }

    private void fadeHighlights() {
        if (phase != PHASE_REVEAL) return;
        litPositions.clear();
        invalidate();
        handler.postDelayed(this::showHighlights, 160L);
    }

    private void showHighlights() {
        if (phase != PHASE_REVEAL) return;
        litPositions.addAll(pendingHighlights);
        invalidate();
        handler.postDelayed(this::hideHighlights, 160L);
    }

    private void hideHighlights() {
        if (phase != PHASE_REVEAL) return;
        litPositions.clear();
        invalidate();
        handler.postDelayed(this::settleHighlights, 160L);
    }

    private void settleHighlights() {
        if (phase != PHASE_REVEAL) return;
        litPositions.addAll(pendingHighlights);
        invalidate();
        finishAnimation();
    }

    private void finishAnimation() {
        phase = PHASE_IDLE;
        setMarqueeSpeed(130L);
        scheduleTick();
        // The field is cleared before the callback runs, so a callback that starts a new spin
        // keeps its own callback.
        Runnable cb = completionCallback;
        completionCallback = null;
        releaseTone();
        if (cb != null) cb.run();
    }

    private void resetState() {
        // Removes every pending post including tickRunnable, which is why tickScheduled is reset
        // and the border loop restarted. Selection and lit cells are left for callers to set.
        handler.removeCallbacksAndMessages(null);
        tickScheduled = false;
        phase = PHASE_IDLE;
        pendingHighlights.clear();
        resultPositions = null;
        setMarqueeSpeed(130L);
        scheduleTick();
        releaseTone();
    }

    private void setMarqueeSpeed(long intervalMs) {
        // Takes effect on the next repost of tickRunnable.
        tickInterval = intervalMs;
    }

    private void scheduleTick() {
        if (tickScheduled) return;
        tickScheduled = true;
        handler.postDelayed(tickRunnable, tickInterval);
    }

    private void playTick() {
        initTone();
        if (toneGenerator != null) {
            try {
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 90);
            } catch (Throwable ignored) {}
        }
    }

    private void initTone() {
        if (toneGenerator == null) {
            try {
                // Volume 55 on ToneGenerator's 0–100 scale, on the music stream.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 55);
            } catch (Throwable ignored) {
                toneGenerator = null;
            }
        }
    }

    private void releaseTone() {
        if (toneGenerator != null) {
            try { toneGenerator.release(); } catch (Throwable ignored) {}
            toneGenerator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTick();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE && isAttachedToWindow()) scheduleTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops every post and the animation; the pending completion callback is not run.
        handler.removeCallbacksAndMessages(null);
        tickScheduled = false;
        phase = PHASE_IDLE;
        releaseTone();
    }

    private void layoutCells(float width, float height) {
        float pad = 16f;
        float availableWidth = width - pad * 2;
        float availableHeight = height - pad * 2;
        // Cells are sized as if on a 9 by 5 grid, with minimums of 40 by 30 and height at most
        // 0.72 of width.
        cellW = availableWidth / 9f;
        cellH = availableHeight / 5f;
        if (cellW < 40f) cellW = 40f;
        if (cellH < 30f) cellH = 30f;
        cellH = Math.min(cellH, cellW * 0.72f);

        float left = pad + cellW / 2f;
        float right = width - pad - cellW / 2f;
        float top = pad + cellH / 2f;
        float bottom = height - pad - cellH / 2f;
        // In views too small for the padding, the edges collapse to their midpoint instead of
        // crossing.
        if (right < left) right = left = (left + right) / 2f;
        if (bottom < top) bottom = top = (top + bottom) / 2f;

        int i = 0;
        // Eight cells across the top, four down the right side, eight back along the bottom and
        // four up the left make the 24 clockwise positions.
        for (int col = 0; col < 8; col++) {
            cellX[i] = left + (right - left) * col / 7f;
            cellY[i] = top;
            i++;
        }
        for (int row = 1; row <= 4; row++) {
            cellX[i] = right;
            cellY[i] = top + (bottom - top) * row / 5f;
            i++;
        }
        for (int col = 0; col < 8; col++) {
            cellX[i] = right - (right - left) * col / 7f;
            cellY[i] = bottom;
            i++;
        }
        for (int row = 1; row <= 4; row++) {
            cellX[i] = left;
            cellY[i] = bottom - (bottom - top) * row / 5f;
            i++;
        }
        // Text size follows the cell size but stays between 12 and 26.
        textSize = Math.min(cellW / 3.4f, cellH / 2.6f);
        if (textSize < 12f) textSize = 12f;
        if (textSize > 26f) textSize = 26f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = cellX.length;
        if (count == 0) return;
        float w = getWidth();
        float h = getHeight();
        layoutCells(w, h);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(0xFF15131C);
        canvas.drawRoundRect(0, 0, w, h, 18f, 18f, bgPaint);

        // Sixteen dots, four per side, sit on a rectangle inset 10 px, with t running 0 to 4
        // around it.
        float dotR = Math.max(4f, Math.min(7f, w / 110f));
        float left = 10f, top = 10f, right = w - 10f, bottom = h - 10f;
        for (int i = 0; i < 16; i++) {
            float t = i * 4f / 16f;
            float x, y;
            if (t < 1f) { x = left + (right - left) * t; y = top; }
            else if (t < 2f) { x = right; y = top + (bottom - top) * (t - 1f); }
            else if (t < 3f) { x = right - (right - left) * (t - 2f); y = bottom; }
            else { x = left; y = bottom - (bottom - top) * (t - 3f); }
            // Every third dot is lit, and each change of ringPhase shifts the lit dots by one
            // place.
            int idx = (i + ringPhase) % 3;
            ringPaint.setColor(idx == 0 ? ACTIVE_COLORS[ringPhase] : 0xFF3A3450);
            canvas.drawCircle(x, y, dotR, ringPaint);
        }

        for (int i = 0; i < count; i++) {
            int pos = i + 1;
            float cx = cellX[i];
            float cy = cellY[i];
            boolean moving = phase == PHASE_SPINNING && pos == spinIndex;
            // The flash whitens every cell, not only the target; between flashes the gold target
            // shows through.
            boolean flashed = phase == PHASE_FLASH && blinkOn;
            int bg;
            int fg;
            if (moving || flashed) {
                bg = 0xFFFFFFFF; fg = 0xFF22180A;
            } else if (pos == selectedPosition) {
                bg = 0xFFFFC83C; fg = 0xFF402800;
            } else if (litPositions.contains(pos)) {
                bg = 0xFF78C850; fg = 0xFF103010;
            } else {
                bg = 0xFF2E2940; fg = 0xFFFFFFFF;
            }
            cellPaint.setColor(bg);
            canvas.drawRoundRect(cx - cellW / 2f, cy - cellH / 2f, cx + cellW / 2f, cy + cellH / 2f, 8f, 8f, cellPaint);
            textPaint.setColor(fg);
            textPaint.setTextSize(textSize);
            // Missing labels fall back to the position number and an empty second line.
            String primary = i < primaryLabels.size() ? primaryLabels.get(i) : String.valueOf(pos);
            String secondary = i < secondaryLabels.size() ? secondaryLabels.get(i) : "";
            // A second line moves the first one up so the pair sits around the centre.
            float primaryY = cy - (isNullOrEmpty(secondary) ? 4f : textSize * 0.38f);
            canvas.drawText(primary, cx, primaryY, textPaint);
            if (!isNullOrEmpty(secondary)) {
                textPaint.setTextSize(textSize * 0.82f);
                canvas.drawText(secondary, cx, primaryY + textSize * 0.92f, textPaint);
                // Restores the size for the next cell's first line.
                textPaint.setTextSize(textSize);
            }
        }
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
