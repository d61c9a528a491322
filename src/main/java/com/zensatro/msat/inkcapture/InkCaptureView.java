/*
 * Touch events pass through onTouchEvent to addPoint while a gesture is in progress, and finishInk
 * hands the result on when the pen lifts. The inking flag, rawPoints and inkPath are the
 * per-gesture state; an accepted down clears them, and an up or cancel ends them. The mode decides
 * each step. ERASING grows inkPath, SELECTING feeds its own stroker, and DRAWING feeds the
 * caller's stroker. If setStroker was never called, drawing shows no live ink and the listener
 * gets the raw points instead.
 */
package com.zensatro.msat.inkcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.motion.MotionEventWrapper;
import com.zensatro.msat.stroke2.Stroker;
import com.zensatro.msat.stroker.SelectingStroker;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent view laid over the strokes that captures ink from touch events. In DRAWING mode the
 * points go through the {@link Stroker} (width, colour, pressure model) and the live ink is drawn;
 * in ERASING mode the eraser's trail is kept as {@link #getInkPath()} (the stroke views clip it
 * away while erasing); in SELECTING mode a lasso is drawn. When the pen lifts, the captured points
 * (view coordinates) go to the {@link InkCaptureListener}. Ink is captured only inside the inking area.
 */
public class InkCaptureView extends View {

    /**
     * Chooses the branch taken in addPoint, finishInk and onDraw; setMode may switch it at any
     * time, even mid-gesture.
     */
    public enum InkMode { DRAWING, ERASING, SELECTING }

    /**
     * Called at most once per pen lift, and never with an empty list.
     */
    public interface InkCaptureListener {
        void onInkCaptured(InkCaptureView view, List<VOPoint> points);
    }

    /**
     * Called on each accepted down, before its first point is added.
     */
    public interface InkStartListener {
        void onInkStart();
    }

    /** Registered by AileronIM; it takes no calls. */
    public interface InkCaptureObserver {
    }

    /** Registered by AileronIM; it takes no calls. */
    public interface InkModeObserver {
    }

    /** Radius of the eraser, in pixels. */
    static final float ERASER_RADIUS = 10f;

    /**
     * May be null, in which case DRAWING falls back to rawPoints in finishInk.
     */
    private Stroker stroker;
    private final Stroker selectingStroker = new SelectingStroker();
    private InkCaptureListener captureListener;
    private InkStartListener startListener;
    private InkMode mode = InkMode.DRAWING;
    /**
     * Null or empty means the whole view takes ink.
     */
    private RectF inkingArea;
    /**
     * Set by an accepted down and cleared by up or cancel; moves and ups without it are refused,
     * and onDraw draws only while it is set.
     */
    private boolean inking;
    /**
     * Points kept in this gesture, in view coordinates, after the area and duplicate filters in
     * addPoint.
     */
    private final List<VOPoint> rawPoints = new ArrayList<VOPoint>();
    private final Path inkPath = new Path();
    private final Paint inkPaint = new Paint();
    private final Paint eraserPaint = new Paint();
    private final MotionEventWrapper wrapper = new MotionEventWrapper();

    public InkCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inkPaint.setAntiAlias(true);
        inkPaint.setStyle(Paint.Style.FILL);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStyle(Paint.Style.FILL);
        eraserPaint.setColor(0x33888888);
    }

    public void setStroker(Stroker stroker) {
        this.stroker = stroker;
    }

    public Stroker getStroker() {
        return stroker;
    }

    public void setListener(InkCaptureListener listener) {
        this.captureListener = listener;
    }

    public void setListener(InkStartListener listener) {
        this.startListener = listener;
    }

    public void setListener(InkCaptureObserver observer) {
    }

    public void setListener(InkModeObserver observer) {
    }

    public InkMode getMode() {
        return mode;
    }

    public void setMode(InkMode mode) {
        this.mode = mode;
        invalidateStrokeViews();
    }

    /** Redraws the stroke views under this one: while erasing they draw clipped by the eraser's trail. */
    private void invalidateStrokeViews() {
        if (getParent() instanceof ViewGroup) {
            invalidateAll((ViewGroup) getParent());
        }
    }

    /**
     * Depth-first over the parent's tree, invalidating every descendant except this view.
     */
    private void invalidateAll(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child != this) {
                child.invalidate();
                if (child instanceof ViewGroup) {
                    invalidateAll((ViewGroup) child);
                }
            }
        }
    }

    /** The eraser's trail while erasing (a union of circles along the pen's way). */
    public Path getInkPath() {
        return inkPath;
    }

    public void setInkingArea(float left, float top, float right, float bottom) {
        inkingArea = new RectF(left, top, right, bottom);
    }

    /**
     * RectF.contains includes the left and top edges but not the right and bottom ones: with an
     * area of (0, 0, 100, 100), the point (99, 50) is inside and (100, 50) is not.
     */
    private boolean inArea(float x, float y) {
        return inkingArea == null || inkingArea.isEmpty() || inkingArea.contains(x, y);
    }

    private Stroker activeStroker() {
        return mode == InkMode.SELECTING ? selectingStroker : stroker;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        wrapper.setEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on the down means this view gets no further events of the
                // gesture.
                if (!inArea(event.getX(), event.getY())) {
                    return false;
                }
                inking = true;
                rawPoints.clear();
                inkPath.reset();
                // Reset before the first point, so a new stroke never continues the last one.
                if (activeStroker() != null) {
                    activeStroker().reset();
                }
                if (startListener != null) {
                    startListener.onInkStart();
                }
                addPoint(wrapper.getX(), wrapper.getY(), wrapper.getPressure());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inking) {
                    return false;
                }
                // Batched historical samples come oldest first and are added before the current
                // one, so fast strokes keep their detail.
                for (int i = 0; i < wrapper.getHistorySize(); i++) {
                    addPoint(wrapper.getHistoricalX(i), wrapper.getHistoricalY(i), wrapper.getHistoricalPressure(i));
                }
                addPoint(wrapper.getX(), wrapper.getY(), wrapper.getPressure());
                break;
            case MotionEvent.ACTION_UP:
                if (!inking) {
                    return false;
                }
                addPoint(wrapper.getX(), wrapper.getY(), wrapper.getPressure());
                finishInk();
                break;
            // Drops the gesture without calling the listener; the stroker is left as it is until
            // the next accepted down resets it.
            case MotionEvent.ACTION_CANCEL:
                inking = false;
                rawPoints.clear();
                inkPath.reset();
                invalidateStrokeViews();
                invalidate();
                break;
            default:
                // Other actions, such as a second finger going down, are consumed only while
                // inking.
                return inking;
        }
        return true;
    }

    private void addPoint(float x, float y, float pressure) {
        // A point outside the area is skipped, but the gesture goes on with later points inside
        // it.
        if (!inArea(x, y)) {
            return;
        }
        if (!rawPoints.isEmpty()) {
            VOPoint last = rawPoints.get(rawPoints.size() - 1);
            // Only the position is compared: a repeat of (40, 40) with a new pressure is still
            // dropped.
            if (last.x == x && last.y == y) {
                return;
            }
        }
        final VOPoint point = new VOPoint(x, y, pressure);
        rawPoints.add(new VOPoint(point));
        if (mode == InkMode.ERASING) {
            // Each kept point adds a circle of radius ERASER_RADIUS, and the stroke views are
            // redrawn at once against the grown trail.
            inkPath.addCircle(x, y, ERASER_RADIUS, Path.Direction.CW);
            invalidateStrokeViews();
        } else if (activeStroker() != null) {
            activeStroker().addPoint(point);
        }
        invalidate();
    }

    private void finishInk() {
        inking = false;
        final List<VOPoint> captured = new ArrayList<VOPoint>();
        // Only DRAWING with a stroker sends the stroker's points; ERASING, SELECTING and a missing
        // stroker send rawPoints. In those cases only selectingStroker is reset here.
        if (mode == InkMode.DRAWING && stroker != null) {
            for (VOPoint p : stroker.getPoints()) {
                captured.add(new VOPoint(p));
            }
            stroker.reset();
        } else {
            for (VOPoint p : rawPoints) {
                captured.add(new VOPoint(p));
            }
            selectingStroker.reset();
        }
        rawPoints.clear();
        if (captureListener != null && !captured.isEmpty()) {
            captureListener.onInkCaptured(this, captured);
        }
        // Reset only after the listener returns, so it can still read getInkPath during the
        // callback.
        inkPath.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Outside a gesture nothing is drawn, so the live ink disappears as soon as the pen lifts
        // or the gesture is cancelled.
        if (!inking) {
            return;
        }
        if (mode == InkMode.ERASING) {
            canvas.drawPath(inkPath, eraserPaint);
        } else if (activeStroker() != null) {
            // The colour is read from the active stroker on every draw.
            inkPaint.setColor(activeStroker().getColor());
            canvas.drawPath(activeStroker().getPath(), inkPaint);
        }
    }
}
