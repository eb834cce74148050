/*
 * Holds the state of a lane-based driving game: a list of corner segments, run distance, speed,
 * lane and timers. The inner BoardView paints that state on every draw. The view reads all values
 * through static accessors on the activity, so the activity owns the state and the view only reads
 * it. onDraw turns track distance into screen rows: a point d units along the track is drawn at
 * baseY − (d − trackPos)·scaleY, so the view shows about 300 units ahead of the car and 30 behind.
 * Horizontal placement comes from curveOffset and toScreenX. Each pass draws the road, bends,
 * lanes, car, speed meter, status text, mini-map and pause label, in that order.
 */
package com.lanterel.app;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

public class SceneGameActivity extends AppCompatActivity {

    private static final int DEFAULT_DIFFICULTY;
    private static final int CUT_SOUND_ID;

    private TextView titleView;
    private TextView subtitleView;
    private TextView statusView;
    private View overlayView;
    private ListMenuView menuView;
    private LinearLayout contentLayout;
    private boolean paused = false;

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, the same
     * thread that runs BoardView.onDraw.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int focusIndex = 0;
    private int mode = 0;
    private int lives = 3;

    /**
     * One stretch of track. onDraw treats duration as the segment's start distance and duration +
     * index as its end. A nonzero direction marks a bend that is painted over the 120 units before
     * distance, with limit as its speed cap.
     */
    private static class CornerSegment {
        final int index;
        final String label;
        final int limit;
        final int direction;
        final int distance;
        final int duration;
        /**
         * announced and cleared only pick the bend's paint colour in onDraw; cleared takes
         * precedence over announced.
         */
        boolean announced = false;
        boolean crashed = false;
        boolean armed = false;
        boolean cleared = false;
        boolean flagged = false;
        long elapsedMs = 0L;

        CornerSegment(int index, int limit, int direction, String label, int distance, int duration) {
            this.index = index;
            this.limit = limit;
            this.direction = direction;
            this.label = label;
            this.distance = distance;
            this.duration = duration;
        }
    }

    private static class Cue {
        final int id;
        final int kind;
        final int column;
        final int side;
        final int endX;
        final int duration;
        final int speed;
        final int bonus;
        final int difficulty;
        final String label;
        int state = 0;
        int active = 0;
        Cue(int id, int kind, int column, int side, int endX, int duration, int speed, int bonus, int difficulty, String label) {
            this.id = id;
            this.kind = kind;
            this.column = column;
            this.side = side;
            this.endX = endX;
            this.duration = duration;
            this.speed = speed;
            this.bonus = bonus;
            this.difficulty = difficulty;
            this.label = label;
        }
    }

    private String sceneId;
    private int hitCount = 0;
    private int buyIndex = 0;
    private int comboCount = 0;
    private int retryCount = 0;
    private int hitStreak = 0;
    private final int[] lanePositions = new int[]{-1, -1, -1};
    private final List<String> hintLog = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();

    private long raceStartTime = 0L;
    private double riskFactor = 0;
    private double luckFactor = 0;
    private long startTimeMs = 0L;
    private long endTimeMs = 0L;
    private long crashTime = 0L;
    private long lastEventTime = 0L;
    private boolean idle = true;
    private double distance = 0;
    private double driftFactor = 0;
    private int energy = 0;
    private int phase2 = 0;

    private ApiService apiService;
    private String runId = "";
    private TtsManager gameSession;
    private String gameTag = "";
    private int animDelay = 100;

    private int baseSpeed = 1600;
    private int countLimit = 6;
    private int longDelayMs = 3200;
    private int minSpeed = 60;
    private int cueDistance = 80;
    private int resultDelayMs = 1200;

    /**
     * Draws the game as a pseudo-3D scrolling road. The car stays near baseY and the track scrolls
     * down past it as the run distance grows.
     */
    private class BoardView extends View {
        private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint();
        private final Paint dotPaint = new Paint();
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint capPaint = new Paint();
        private final Paint frameAPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frameBPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frameCPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frameDPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint accentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint backPaint = new Paint();
        private final Paint graphBgPaint;
        private final Paint graphLinePaint;
        private final Paint dotPaint2;
        private final Path path = new Path();
        /**
         * Rebuilt on each draw with one entry per bend (direction != 0); segmentY holds −1 for
         * direction 1 and +1 for any other nonzero direction.
         */
        private float[] segmentX;
        private float[] segmentY;
        private float carPosition;
        /**
         * originX, sideSpace, amplitude, baseline, baseY, scaleY, roadWidth and carPosition are
         * all reassigned near the top of each onDraw, before that pass first calls curveOffset or
         * toScreenX.
         */
        private float originX;
        private float sideSpace;
        private float amplitude;
        private float baseline;
        private float scaleY;
        private float roadWidth;
        private float baseY;

        BoardView(Context context) {
            super(context);
            graphBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            graphLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the width size is used; the measure mode is ignored. Height is 62% of the
            // width, capped at 35% of the screen height, with cell(140) as the floor. Example:
            // width 1080 and screen height 2400 give min(670, 840) = 670, unless cell(140) is
            // larger.
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int screenH = getResources().getDisplayMetrics().heightPixels;
            int preferred = Math.round(widthSize * 0.62f);
            int cap = Math.round(screenH * 0.35f);
            int height = Math.min(preferred, cap);
            height = Math.max(SceneGameActivity.cell(SceneGameActivity.this, 140), height);
            setMeasuredDimension(widthSize, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With no segments, nothing is drawn at all, not even the background, because every
            // later step indexes into the segment list.
            if (SceneGameActivity.getSegments(SceneGameActivity.this).isEmpty()) {
                return;
            }
            int width = getWidth();
            int height = getHeight();
            canvas.drawRect(0, 0, width, height, backPaint);
            // The road is the narrower of the view width minus cell(64) and cell(300). It is
            // centred, then shifted left by cell(8) so that the speed meter fits on the right.
            float road = Math.min(width - SceneGameActivity.cell(SceneGameActivity.this, 64),
                    SceneGameActivity.cell(SceneGameActivity.this, 300));
            float left = (width - road) / 2f;
            float roadLeft = left - SceneGameActivity.cell(SceneGameActivity.this, 8);
            // The road is split into five equal lanes; laneWidth scales the lane labels, the car
            // size and the car offset.
            float laneWidth = road / 5f;
            float baseY = height - SceneGameActivity.cell(SceneGameActivity.this, 44);
            // Pixels per track unit, chosen so that 300 units ahead fill the space between baseY
            // and cell(16) from the top. Example: baseY 500 and cell(16) 40 give 460/300 ≈ 1.53.
            // The 0.2 floor keeps later divisions by scaleY away from zero on tiny views.
            float scaleY = Math.max(0.2f, (baseY - SceneGameActivity.cell(SceneGameActivity.this, 16)) / 300f);
            float trackPos = (float) SceneGameActivity.getRunDistance(SceneGameActivity.this);
            int visible = 0;
            // The first pass counts bends so that segmentX and segmentY can be sized exactly
            // before the second pass fills them.
            for (CornerSegment corner : (List<CornerSegment>) SceneGameActivity.getSegments(SceneGameActivity.this)) {
                if (corner.direction != 0) {
                    visible++;
                }
            }
            segmentX = new float[visible];
            segmentY = new float[visible];
            int index = 0;
            for (CornerSegment corner : (List<CornerSegment>) SceneGameActivity.getSegments(SceneGameActivity.this)) {
                if (corner.direction == 0) {
                    continue;
                }
                segmentX[index] = corner.distance;
                segmentY[index] = corner.direction == 1 ? -1f : 1f;
                index++;
            }
            float halfRoad = road / 2f;
            float roadCenter = originX = roadLeft + halfRoad;
            roadWidth = road;
            // Curve swing is limited both by the road width (85%) and by 80% of the free margin
            // beside the road. sideSpace is that margin minus cell(6), floored at 0.
            amplitude = Math.min(road * 0.85f,
                    (sideSpace = Math.max(0f, left - SceneGameActivity.cell(SceneGameActivity.this, 6))) * 0.8f);
            // The curve offset at the car's own distance is stored as baseline before any
            // toScreenX call in this pass.
            baseline = curveOffset(trackPos);
            this.baseY = baseY;
            this.scaleY = scaleY;
            carPosition = trackPos;
            // Each segment is clipped to the visible window [trackPos − 30, trackPos + 300].
            // Segments wholly outside it are skipped, and alternating segments get two grey shades
            // so their boundaries show.
            for (int index2 = 0; index2 < SceneGameActivity.getSegments(SceneGameActivity.this).size(); index2++) {
                CornerSegment corner = (CornerSegment) SceneGameActivity.getSegments(SceneGameActivity.this).get(index2);
                float start = Math.max(corner.duration, trackPos - 30f);
                float end = Math.min(corner.duration + corner.index, trackPos + 300f);
                if (end <= start) {
                    continue;
                }
                axisPaint.setColor(index2 % 2 == 0 ? 0xFF3E3E46 : 0xFF484851);
                buildSegmentPath(path, start, end, halfRoad);
                canvas.drawPath(path, axisPaint);
                // A bend overlay is drawn only while its segment has not yet been passed, again
                // clipped to the visible window.
                if (corner.direction != 0 && corner.duration + corner.index > trackPos) {
                    float bendStart = Math.max(corner.distance - 120f, trackPos - 30f);
                    float bendEnd = Math.min(corner.distance, trackPos + 300f);
                    if (bendEnd > bendStart) {
                        int bendColor = corner.cleared ? 0xFF8F2E2E : (corner.announced ? 0xFF2E7A3C : 0xFF8F7A26);
                        bendPaint.setColor(bendColor);
                        buildSegmentPath(path, bendStart, bendEnd, halfRoad);
                        canvas.drawPath(path, bendPaint);
                        // The limit tag is drawn only when more than 26 units of the bend are
                        // visible. It sits at the row of the bend's visible midpoint, lowered by
                        // cell(4).
                        if (bendEnd - bendStart > 26) {
                            frameAPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 11));
                            frameAPaint.setTextAlign(Paint.Align.CENTER);
                            frameAPaint.setColor(0xFF141418);
                            String tag = "\u9650" + corner.limit;
                            float tx = (bendStart + bendEnd) / 2f;
                            float ty = baseY - (tx - trackPos) * scaleY + SceneGameActivity.cell(SceneGameActivity.this, 4);
                            canvas.drawText(tag, toScreenX(tx), ty, frameAPaint);
                            // frameAPaint is shared with the meter and status text further down,
                            // which draw left-aligned, so the alignment is restored here.
                            frameAPaint.setTextAlign(Paint.Align.LEFT);
                        }
                    }
                }
            }
            // The current segment index is range-checked before use. A negative or too-large index
            // simply skips the direction guide.
            if (SceneGameActivity.getSegmentIndex(SceneGameActivity.this) >= 0
                    && SceneGameActivity.getSegmentIndex(SceneGameActivity.this)
                    < SceneGameActivity.getSegments(SceneGameActivity.this).size()) {
                CornerSegment corner = (CornerSegment) SceneGameActivity.getSegments(SceneGameActivity.this)
                        .get(SceneGameActivity.getSegmentIndex(SceneGameActivity.this));
                // The direction label is drawn only for an uncleared bend whose end row lies
                // within 40 px of the view. Its y is clamped between cell(18) and height −
                // cell(10) so it never leaves the view.
                if (corner.direction != 0 && !corner.cleared) {
                    float guideScreenX = toScreenX(corner.distance);
                    float guideLead = corner.distance - trackPos;
                    float guideScreenY = baseY - guideLead * scaleY;
                    if (guideScreenY > -40 && guideScreenY < height + 40) {
                        frameBPaint.setTextSize(Math.max(SceneGameActivity.cell(SceneGameActivity.this, 13), laneWidth / 3.2f));
                        frameBPaint.setTextAlign(Paint.Align.CENTER);
                        String dirText = corner.direction == 1 ? "\u25c0 \u5de6\u5f2f" : "\u53f3\u5f2f \u25b6";
                        float textY = Math.min(Math.max(guideScreenY, SceneGameActivity.cell(SceneGameActivity.this, 18)),
                                height - SceneGameActivity.cell(SceneGameActivity.this, 10));
                        canvas.drawText(dirText, guideScreenX, textY, frameBPaint);
                        // Restores frameBPaint's alignment for later draws that use it.
                        frameBPaint.setTextAlign(Paint.Align.LEFT);
                    }
                }
            }
            // Dashed lane separators scroll with the distance travelled
            float progress = 26f;
            // Dashes repeat every 26 px. drift moves them down as distance grows. Example: scaleY
            // 1.5 and trackPos 100 give 150 % 26 = 20, so the first dash starts at y = −6.
            float drift = (trackPos * scaleY) % progress;
            // Lanes 1 to 4 are the four inner boundaries. Example: road 300 gives laneWidth 60 and
            // offsets of −90, −30, 30 and 90 from the curve centre.
            for (int lane = 1; lane < 5; lane++) {
                float tx = lane * laneWidth - halfRoad;
                for (float y = -progress + drift; y < height; y += progress) {
                    float yEnd = y + progress / 2f;
                    // Each dash end is converted from its screen row back to a track distance, so
                    // the dash bends with the curve instead of running straight.
                    float tY = trackPos + (baseY - y) / scaleY;
                    float tYEnd = trackPos + (baseY - yEnd) / scaleY;
                    float p1 = toScreenX(tY) + tx;
                    float p2 = toScreenX(tYEnd) + tx;
                    canvas.drawLine(p1, y, p2, yEnd, gridPaint);
                }
            }
            // The road edges are polylines sampled every cell(10) rows at ±road/2 from the curve
            // centre. NaN marks that no previous point exists yet.
            float[] edges = new float[]{-road / 2f, road / 2f};
            for (float xOffset : edges) {
                float lastX = Float.NaN;
                float lastY = 0;
                for (float y = 0; y <= height; y += SceneGameActivity.cell(SceneGameActivity.this, 10)) {
                    float runDist = trackPos + (baseY - y) / scaleY;
                    float sx = toScreenX(runDist) + xOffset;
                    if (!Float.isNaN(lastX)) {
                        canvas.drawLine(lastX, lastY, sx, y, dotPaint);
                    }
                    lastX = sx;
                    lastY = y;
                }
            }
            // The five lane labels are stacked down the left side, cell(16) apart. The label whose
            // 1-based number equals getCurrentLane uses the accent paint.
            String[] columnTags = new String[]{"1\u6700\u5de6", "2\u5de6", "3\u4e2d", "4\u53f3", "5\u6700\u53f3"};
            frameDPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 11));
            accentTextPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 11));
            for (int c = 0; c < 5; c++) {
                String tag = columnTags[c];
                float laneY = SceneGameActivity.cell(SceneGameActivity.this, 26)
                        + c * SceneGameActivity.cell(SceneGameActivity.this, 16);
                Paint labelPaint = (c + 1 == SceneGameActivity.getCurrentLane(SceneGameActivity.this))
                        ? accentTextPaint : frameDPaint;
                canvas.drawText(tag, SceneGameActivity.cell(SceneGameActivity.this, 4), laneY, labelPaint);
            }
            // The car's resting x is measured from originX plus its lane offset in lane widths; it
            // is not shifted by the curve.
            float carScreenX = originX + (float) SceneGameActivity.getLaneOffset(SceneGameActivity.this) * laneWidth;
            float carWidth = laneWidth * 0.52f;
            float carHeight = SceneGameActivity.cell(SceneGameActivity.this, 26);
            // flashAge runs from 0 to 1 over the 1800 ms after the swerve start. It is −1 when no
            // swerve time is set, and it reaches 1 or more once the animation is over; both of
            // those values fall through to the normal car drawing.
            float flashAge = SceneGameActivity.getSwerveStartTime(SceneGameActivity.this) > 0
                    ? (SystemClock.elapsedRealtime() - SceneGameActivity.getSwerveStartTime(SceneGameActivity.this)) / 1800f
                    : -1f;
            if (flashAge >= 0 && flashAge < 1) {
                // Lane-change animation: the car eases from its old lane towards the new one
                float direction = SceneGameActivity.getSwerveDirection(SceneGameActivity.this);
                // Smoothstep easing 3t² − 2t³, which starts and ends slowly. Example: t = 0.25
                // gives (3 − 0.5)·0.0625 ≈ 0.156, and t = 0.5 gives 0.5.
                float eased = (3f - flashAge * 2f) * (flashAge * flashAge);
                float fromX = originX + (float) SceneGameActivity.getSwerveFromOffset(SceneGameActivity.this) * laneWidth;
                // During the swerve the car slides from its old lane by up to halfRoad + carWidth
                // in the swerve direction, scaled by eased.
                float bladeX = fromX + (halfRoad + carWidth) * direction * eased;
                Paint cutPaint = new Paint();
                cutPaint.setColor(0xCC202024);
                cutPaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 3));
                float quarter = carWidth / 4f;
                float bladeY = baseY - 0.3f * carHeight;
                float trailLeft = bladeX - quarter;
                canvas.drawLine(fromX - quarter, bladeY, trailLeft, bladeY, cutPaint);
                float trailRight = bladeX + quarter;
                canvas.drawLine(fromX + quarter, bladeY, trailRight, bladeY, cutPaint);
                // Sparks appear only late in the swerve. eased passes 0.85 at about t = 0.76,
                // roughly 1370 ms after the swerve starts.
                if (eased > 0.85f) {
                    Paint sparkPaint = new Paint();
                    sparkPaint.setColor(0xFFFFD060);
                    sparkPaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 2));
                    for (int s = 0; s < 5; s++) {
                        // Five spark lines fan out over angles of 0.5 to 2.7 rad and grow longer
                        // with s. Their horizontal sign follows the swerve direction.
                        double angle = s * 0.55 + 0.5;
                        float sign = direction >= 0 ? 1f : -1f;
                        float sparkY = baseY - carHeight / 2f;
                        float sparkLen = SceneGameActivity.cell(SceneGameActivity.this, 6)
                                + s * SceneGameActivity.cell(SceneGameActivity.this, 3);
                        float sx = sign * sparkLen * (float) Math.cos(angle) + bladeX;
                        float sy = sparkY + (float) (SceneGameActivity.cell(SceneGameActivity.this, 5)
                                + SceneGameActivity.cell(SceneGameActivity.this, 2) * s) * (float) Math.sin(angle);
                        canvas.drawLine(bladeX, sparkY, sx, sy, sparkPaint);
                    }
                }
                // save/restore limits the rotation to the car shapes. The rotation reaches 30°
                // times the direction at full ease, pivoting on the car's centre.
                canvas.save();
                canvas.rotate(direction * 30f * eased, bladeX, baseY - carHeight / 2f);
                canvas.drawRoundRect(bladeX - carWidth / 2f, baseY - carHeight, bladeX + carWidth / 2f, baseY,
                        SceneGameActivity.cell(SceneGameActivity.this, 5), SceneGameActivity.cell(SceneGameActivity.this, 5), bgPaint);
                canvas.drawRoundRect(bladeX - carWidth / 2f, baseY - carHeight, bladeX + carWidth / 2f, baseY,
                        SceneGameActivity.cell(SceneGameActivity.this, 5), SceneGameActivity.cell(SceneGameActivity.this, 5), strokePaint);
                canvas.drawRoundRect(trailLeft, baseY - carHeight + SceneGameActivity.cell(SceneGameActivity.this, 5),
                        trailRight, baseY - carHeight + SceneGameActivity.cell(SceneGameActivity.this, 12),
                        SceneGameActivity.cell(SceneGameActivity.this, 3), SceneGameActivity.cell(SceneGameActivity.this, 3), accentPaint);
                canvas.restore();
            } else {
                // The car's heading comes from the curve slope, taken as a central difference over
                // ±2 units and divided by scaleY. A steering tilt of steering·30, clamped to ±22°,
                // is added to it.
                float tilt = (float) Math.toDegrees(Math.atan2((curveOffset(trackPos + 2f) - curveOffset(trackPos - 2f)) / 4f,
                        Math.max(0.001f, scaleY)));
                float nearTilt = (float) Math.max(-22.0,
                        Math.min(22.0, SceneGameActivity.getSteering(SceneGameActivity.this) * 30.0));
                tilt += nearTilt;
                // Speed streaks are drawn under the car from 40 upward. Example: speed 100 gives
                // min(6, 100/40 + 1) = 3 streaks, each cell(7) + 12.5 px long. They are drawn
                // before the rotation, so they stay vertical.
                if (SceneGameActivity.getSpeed(SceneGameActivity.this) >= 40) {
                    int squeeze = Math.min(6, SceneGameActivity.getSpeed(SceneGameActivity.this) / 40 + 1);
                    float hazardLen = SceneGameActivity.cell(SceneGameActivity.this, 7)
                            + SceneGameActivity.getSpeed(SceneGameActivity.this) / 8f;
                    Paint hazardPaint = new Paint();
                    hazardPaint.setColor(0x88B8B8C8);
                    hazardPaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 2));
                    for (int h = 0; h < squeeze; h++) {
                        float y1 = SceneGameActivity.cell(SceneGameActivity.this, 4) + baseY
                                + SceneGameActivity.cell(SceneGameActivity.this, 2) * h;
                        float y2 = y1 + hazardLen;
                        float x = carScreenX - carWidth / 2f + (h + 0.5f) * carWidth / squeeze;
                        canvas.drawLine(x, y1, x, y2, hazardPaint);
                    }
                }
                canvas.save();
                canvas.rotate(tilt, carScreenX, baseY - carHeight / 2f);
                canvas.drawRoundRect(carScreenX - carWidth / 2f, baseY - carHeight, carScreenX + carWidth / 2f, baseY,
                        SceneGameActivity.cell(SceneGameActivity.this, 5), SceneGameActivity.cell(SceneGameActivity.this, 5), bgPaint);
                canvas.drawRoundRect(carScreenX - carWidth / 2f, baseY - carHeight, carScreenX + carWidth / 2f, baseY,
                        SceneGameActivity.cell(SceneGameActivity.this, 5), SceneGameActivity.cell(SceneGameActivity.this, 5), strokePaint);
                canvas.drawRoundRect(carScreenX - carWidth / 4f, baseY - carHeight + SceneGameActivity.cell(SceneGameActivity.this, 5),
                        carScreenX + carWidth / 4f, baseY - carHeight + SceneGameActivity.cell(SceneGameActivity.this, 12),
                        SceneGameActivity.cell(SceneGameActivity.this, 3), SceneGameActivity.cell(SceneGameActivity.this, 3), accentPaint);
                long now = SystemClock.elapsedRealtime();
                // Brake lights show for 450 ms after the brake time. They are drawn inside the
                // rotated canvas, so they tilt with the car.
                if (now - SceneGameActivity.getBrakeTime(SceneGameActivity.this) < 450) {
                    Paint brightness = new Paint();
                    brightness.setColor(0xFFFF3030);
                    canvas.drawRect(carScreenX - carWidth / 2f + SceneGameActivity.cell(SceneGameActivity.this, 1),
                            baseY - SceneGameActivity.cell(SceneGameActivity.this, 6),
                            carScreenX - carWidth / 2f + SceneGameActivity.cell(SceneGameActivity.this, 5),
                            baseY - SceneGameActivity.cell(SceneGameActivity.this, 2), brightness);
                    canvas.drawRect(carScreenX + carWidth / 2f - SceneGameActivity.cell(SceneGameActivity.this, 5),
                            baseY - SceneGameActivity.cell(SceneGameActivity.this, 6),
                            carScreenX + carWidth / 2f - SceneGameActivity.cell(SceneGameActivity.this, 1),
                            baseY - SceneGameActivity.cell(SceneGameActivity.this, 2), brightness);
                }
                // The throttle flame under the car shows for 250 ms after the throttle time, also
                // inside the rotation.
                if (now - SceneGameActivity.getThrottleTime(SceneGameActivity.this) < 250) {
                    Paint crashPaint = new Paint();
                    crashPaint.setColor(0xFFFFA020);
                    Path spark = new Path();
                    float sw = carWidth / 6f;
                    spark.moveTo(carScreenX - sw, baseY);
                    spark.lineTo(carScreenX + sw, baseY);
                    spark.lineTo(carScreenX, baseY + SceneGameActivity.cell(SceneGameActivity.this, 10));
                    spark.close();
                    canvas.drawPath(spark, crashPaint);
                }
                canvas.restore();
            }
            // cur is null when the segment index is out of range. limitCap then becomes 0, which
            // means no limit, so overLimit stays false.
            CornerSegment cur = (SceneGameActivity.getSegmentIndex(SceneGameActivity.this) >= 0
                    && SceneGameActivity.getSegmentIndex(SceneGameActivity.this)
                    < SceneGameActivity.getSegments(SceneGameActivity.this).size())
                    ? (CornerSegment) SceneGameActivity.getSegments(SceneGameActivity.this)
                            .get(SceneGameActivity.getSegmentIndex(SceneGameActivity.this))
                    : null;
            int limitCap = cur != null ? cur.limit : 0;
            boolean overLimit = limitCap > 0 && SceneGameActivity.getSpeed(SceneGameActivity.this) > limitCap;
            // While over the limit, flash toggles every 400 ms of elapsed realtime.
            boolean flash = overLimit && ((SystemClock.elapsedRealtime() / 400) % 2 == 0);
            // Speed meter to the right of the road
            float meterLeft = roadLeft + road + SceneGameActivity.cell(SceneGameActivity.this, 10);
            float meterRight = meterLeft + SceneGameActivity.cell(SceneGameActivity.this, 12);
            float meterTop = SceneGameActivity.cell(SceneGameActivity.this, 24);
            float meterHeight = height - SceneGameActivity.cell(SceneGameActivity.this, 96);
            float meterBottom = meterTop + meterHeight;
            canvas.drawRect(meterLeft, meterTop, meterRight, meterBottom, barBackPaint);
            // The fill fraction is speed over max speed, clamped to [0, 1], with the divisor
            // floored at 1 so a zero max speed cannot divide by zero. The colour priority is
            // flash, then over limit, then above 60%, then the default.
            float pos = Math.max(0f, Math.min(1f, (float) SceneGameActivity.getSpeed(SceneGameActivity.this)
                    / Math.max(1, SceneGameActivity.getMaxSpeed(SceneGameActivity.this))));
            int meterColor = flash ? 0xFFFF1010 : (overLimit ? 0xFFE03A3A : (pos > 0.6f ? 0xFFF0C040 : 0xFF39D35A));
            lightPaint.setColor(meterColor);
            canvas.drawRect(meterLeft, meterTop + (1 - pos) * meterHeight, meterRight, meterBottom, lightPaint);
            if (limitCap > 0) {
                // The limit mark sits at limit/max of the meter height. Example: limit 60 and max
                // 120 put it halfway up; a limit above max is pinned to the top.
                float capPos = Math.min(1f, (float) limitCap / Math.max(1, SceneGameActivity.getMaxSpeed(SceneGameActivity.this)));
                float capY = meterTop + meterHeight * (1 - capPos);
                canvas.drawLine(meterLeft - SceneGameActivity.cell(SceneGameActivity.this, 3), capY,
                        meterRight + SceneGameActivity.cell(SceneGameActivity.this, 3), capY, capPaint);
            }
            frameAPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 11));
            frameAPaint.setColor(overLimit ? 0xFFFFE0E0 : 0xFFD0D0D8);
            canvas.drawText(SceneGameActivity.getSpeed(SceneGameActivity.this) + "\u7801",
                    meterLeft - SceneGameActivity.cell(SceneGameActivity.this, 6),
                    meterBottom + SceneGameActivity.cell(SceneGameActivity.this, 16), frameAPaint);
            canvas.drawText(SceneGameActivity.getSpeedLevel(SceneGameActivity.this) + "\u6863",
                    meterLeft - SceneGameActivity.cell(SceneGameActivity.this, 6),
                    meterBottom + SceneGameActivity.cell(SceneGameActivity.this, 32), frameAPaint);
            if (overLimit) {
                frameAPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 13));
                frameAPaint.setColor(flash ? 0xFFFF2020 : 0xFFFFE0E0);
                canvas.drawText("\u8d85\u901f!\u9650" + limitCap, meterLeft - SceneGameActivity.cell(SceneGameActivity.this, 6),
                        meterBottom + SceneGameActivity.cell(SceneGameActivity.this, 50), frameAPaint);
            }
            frameAPaint.setColor(0xFFE8E8F0);
            frameAPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 12));
            // Default text for when no bend lies ahead. The loop takes the first bend in list
            // order whose distance has not yet been reached, and truncates the remaining distance
            // to an int.
            String rightTag = "\u524d\u65b9\u65e0\u5f2f";
            for (CornerSegment c : (List<CornerSegment>) SceneGameActivity.getSegments(SceneGameActivity.this)) {
                if (c.direction != 0 && c.distance >= SceneGameActivity.getRunDistance(SceneGameActivity.this)) {
                    int ahead = Math.max(0, (int) (c.distance - SceneGameActivity.getRunDistance(SceneGameActivity.this)));
                    String dirTag = c.direction == 1 ? "\u5de6" : "\u53f3";
                    rightTag = "\u8ddd" + dirTag + "\u5f2f " + ahead + "\u7c73 \u9650" + c.limit;
                    break;
                }
            }
            float textY = SceneGameActivity.cell(SceneGameActivity.this, 14);
            canvas.drawText(rightTag, roadLeft + SceneGameActivity.cell(SceneGameActivity.this, 6), textY, frameAPaint);
            // The status line shows the current lane, the distance covered against the track
            // length, and the drift count, centred near roadCenter.
            canvas.drawText("\u8f66\u9053" + SceneGameActivity.getCurrentLane(SceneGameActivity.this) + "  \u5df2\u8dd1"
                    + (int) SceneGameActivity.getRunDistance(SceneGameActivity.this) + "/"
                    + SceneGameActivity.getTrackLength(SceneGameActivity.this) + "\u7c73  \u7529\u9053"
                    + SceneGameActivity.getDriftCount(SceneGameActivity.this) + "\u6b21",
                    roadCenter - SceneGameActivity.cell(SceneGameActivity.this, 60), textY, frameAPaint);
            // maxD is the end (duration + index) of the last segment in the list; the mini-map
            // scales the whole track to it.
            float maxD = SceneGameActivity.getSegments(SceneGameActivity.this).isEmpty() ? 0
                    : ((CornerSegment) SceneGameActivity.getSegments(SceneGameActivity.this)
                            .get(SceneGameActivity.getSegments(SceneGameActivity.this).size() - 1)).duration
                    + ((CornerSegment) SceneGameActivity.getSegments(SceneGameActivity.this)
                            .get(SceneGameActivity.getSegments(SceneGameActivity.this).size() - 1)).index;
            // Mini-map of the whole track in the top-right corner
            if (maxD > 10) {
                float mapW = SceneGameActivity.cell(SceneGameActivity.this, 96);
                float mapH = SceneGameActivity.cell(SceneGameActivity.this, 62);
                float mapX = width - mapW - SceneGameActivity.cell(SceneGameActivity.this, 6);
                float mapY = SceneGameActivity.cell(SceneGameActivity.this, 6);
                float halfMapW = mapW / 2f;
                float cxm = mapX + halfMapW;
                float peak = 1;
                // About 60 samples cover the track, with a step of at least 1 unit. peak starts at
                // 1, so a nearly straight track is not magnified to fill the map.
                float scan = Math.max(1f, maxD / 60f);
                for (float d = 0; d <= maxD; d += scan) {
                    peak = Math.max(peak, Math.abs(curveOffset(d)));
                }
                // The widest curve offset is scaled to fill half the map width minus cell(8).
                float mAmp = (halfMapW - SceneGameActivity.cell(SceneGameActivity.this, 8)) / peak;
                float mapBottom = mapY + mapH;
                canvas.drawRoundRect(mapX, mapY, mapW + mapX, mapBottom, SceneGameActivity.cell(SceneGameActivity.this, 6),
                        SceneGameActivity.cell(SceneGameActivity.this, 6), graphBgPaint);
                float lastX = 0;
                float lastY = 0;
                boolean first = true;
                // The loop runs 0.01 past maxD and clamps each sample, so the last point lands on
                // maxD despite float step drift.
                for (float d = 0; d <= 0.01f + maxD; d += scan) {
                    float clampD = Math.min(d, maxD);
                    float nx = curveOffset(clampD) * mAmp + cxm;
                    float ny = mapBottom - SceneGameActivity.cell(SceneGameActivity.this, 8)
                            - (mapH - SceneGameActivity.cell(SceneGameActivity.this, 16)) * (clampD / maxD);
                    if (!first) {
                        canvas.drawLine(lastX, lastY, nx, ny, graphLinePaint);
                    }
                    first = false;
                    lastX = nx;
                    lastY = ny;
                }
                for (CornerSegment c : (List<CornerSegment>) SceneGameActivity.getSegments(SceneGameActivity.this)) {
                    if (c.direction == 0) {
                        continue;
                    }
                    // Each bend is overlaid in 8 sub-lines over its 120 units before distance,
                    // coloured the same way as the road bends.
                    float cs = Math.max(c.distance - 120f, 0);
                    float ce = Math.min(c.distance, maxD);
                    if (ce <= cs) {
                        continue;
                    }
                    graphLinePaint.setColor(c.cleared ? 0xFF8F2E2E : (c.announced ? 0xFF2E7A3C : 0xFF8F7A26));
                    graphLinePaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 3));
                    float ax = 0;
                    float ay = 0;
                    for (int k = 0; k <= 8; k++) {
                        float dd = (ce - cs) * k / 8f + cs;
                        float nx = curveOffset(dd) * mAmp + cxm;
                        float ny = mapBottom - SceneGameActivity.cell(SceneGameActivity.this, 8)
                                - dd / maxD * (mapH - SceneGameActivity.cell(SceneGameActivity.this, 16));
                        if (k > 0) {
                            canvas.drawLine(ax, ay, nx, ny, graphLinePaint);
                        }
                        ax = nx;
                        ay = ny;
                    }
                    // graphLinePaint is returned to the track colour and width after each bend, so
                    // the next pass draws the track line with it.
                    graphLinePaint.setColor(0xFFC8C8D4);
                    graphLinePaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 2));
                }
                // A short tick marks the track start, and a dot marks the car's distance, clamped
                // into [0, maxD].
                float poy = mapBottom - SceneGameActivity.cell(SceneGameActivity.this, 8);
                float pox = curveOffset(0) * mAmp + cxm;
                canvas.drawLine(pox - SceneGameActivity.cell(SceneGameActivity.this, 5), poy,
                        SceneGameActivity.cell(SceneGameActivity.this, 5) + pox, poy, capPaint);
                float posD = Math.min(Math.max(trackPos, 0), maxD);
                float posX = cxm + curveOffset(posD) * mAmp;
                float posY = mapBottom - SceneGameActivity.cell(SceneGameActivity.this, 8)
                        - posD / maxD * (mapH - SceneGameActivity.cell(SceneGameActivity.this, 16));
                canvas.drawCircle(posX, posY, SceneGameActivity.cell(SceneGameActivity.this, 4), dotPaint2);
            }
            // The pause label is drawn last, over everything else, offset cell(30) left of the
            // view centre.
            if (SceneGameActivity.isPaused(SceneGameActivity.this)) {
                frameCPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 20));
                canvas.drawText("\u5df2\u6682\u505c", width / 2f - SceneGameActivity.cell(SceneGameActivity.this, 30),
                        height / 2f, frameCPaint);
            }
        }
    }
}
