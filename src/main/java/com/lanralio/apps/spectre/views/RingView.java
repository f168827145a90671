/*
 * Draws a progress ring and animates changes to it. start clamps the target to 0–1 and animates
 * shownRatio from its current value. It cancels any running animation first, so a new target
 * continues from where the old one stopped. Each frame invalidates the view, and onDraw paints the
 * full track and then an arc from the top sized by shownRatio.
 */
package com.lanralio.apps.spectre.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring of the dashboard pages: a grey track with an orange arc filled to the given ratio.
 */
public class RingView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * The ratio currently drawn, always within 0–1; it is the starting point of the next
     * animation.
     */
    private float shownRatio = 0f;
    private ValueAnimator animator;

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0xFFE1E3E6);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFFF07A1A);
    }

    /**
     * Fills the ring from its current ratio to the given one over timerLength seconds; a ratio
     * above 1 shows a full ring.
     */
    public void start(int timerLength, float ratio) {
        if (animator != null) {
            // Cancelling leaves shownRatio at the last frame's value, so the new animation starts
            // there instead of jumping.
            animator.cancel();
        }
        // For example, 1.5 becomes 1 and -0.2 becomes 0.
        animator = ValueAnimator.ofFloat(shownRatio, Math.min(1f, Math.max(0f, ratio)));
        // timerLength is in seconds. A value of 0 gives a zero duration, so the ring moves
        // straight to the target.
        animator.setDuration(timerLength * 1000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownRatio = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side, so a 200×300 view gets a 20 px stroke.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        // The stroke is centred on the oval, so insetting by the full stroke width keeps it inside
        // the view.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // -90 starts the arc at the top. A ratio of 0.25 sweeps 90 degrees clockwise.
        canvas.drawArc(bounds, -90, 360 * shownRatio, false, arcPaint);
    }
}
