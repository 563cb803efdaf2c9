/*
 * Paints a pulsing rounded rectangle for a Shimmerable target. A ValueAnimator drives a fraction
 * that becomes the paint alpha, and each update stores it and asks the target to invalidate. The
 * animator is built in the constructor but runs only after restartAnimation, which skips a
 * detached target; fadeOut swaps in a one-shot run down to zero, and stopAnimation detaches the
 * listener.
 */
package com.selnotix.connect.utils.ui.shimmerloader;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.animation.LinearInterpolator;

class ShimmerDrawer implements ValueAnimator.AnimatorUpdateListener {
    private LinearGradient gradient;
    private Paint paint;
    private ValueAnimator animator;
    private Shimmerable shimmerTarget;
    private float animatedFraction;
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;
    private boolean fillWidth = false;
    private int cornerRadius = 0;

    public ShimmerDrawer(Shimmerable shimmerTarget) {
        this.shimmerTarget = shimmerTarget;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shimmerTarget.setRectColor(paint);
        // Pulses between half and full opacity, reversing every 750 ms forever; rebuilding it here
        // gives each restart a fresh animator.
        createAnimator(0.5f, 1, ValueAnimator.INFINITE);
    }

    private void updateGradient(float viewWidth) {
        if (gradient == null) {
            // Built only while gradient is null, so a later width change keeps the old span until
            // invalidateGradient clears it; it fades from the target's paint color to the base
            // color and mirrors past the width.
            gradient = new LinearGradient(0, 0, viewWidth, 0, paint.getColor(),
                    ShimmerColors.baseColor, Shader.TileMode.MIRROR);
        }
        paint.setShader(gradient);
    }

    /**
     * Keeps the width and height ratios within 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0.
     */
    private float clamp(float value) {
        if (value > 1.0f) {
            return 1.0f;
        } else if (value < 0.0f) {
            return 0.0f;
        }
        return value;
    }

    private void createAnimator(float start, float end, int repeatCount) {
        animator = ValueAnimator.ofFloat(start, end);
        animator.setRepeatCount(repeatCount);
        animator.setDuration(750);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
    }

    /**
     * Example: height 100 with heightScale 0.6 trims (100 * 0.4) / 2 = 20 from top and bottom, and
     * alpha is 0 before the first animation update, so nothing shows.
     */
    public void draw(Canvas canvas, float leftPadding, float topPadding, float rightPadding, float bottomPadding) {
        // Adjust the height ratio of the shimmer effect
        float scaledPadding = (canvas.getHeight() * (1f - heightScale)) / 2;
        // Update paint alpha based on animation fraction
        paint.setAlpha((int) (animatedFraction * 255));
        if (fillWidth) {
            updateGradient(canvas.getWidth() * widthScale);
        }
        // Width 200 at widthScale 0.5 with right padding 10 gives a right edge of 90.
        RectF rectF = new RectF(
                leftPadding + 0f,
                topPadding + scaledPadding,
                canvas.getWidth() * widthScale - rightPadding,
                canvas.getHeight() - scaledPadding - bottomPadding);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
    }

    public void invalidateGradient() {
        gradient = null;
        restartAnimation();
    }

    public void restartAnimation() {
        if (animator != null && !shimmerTarget.isDetached()) {
            animator.cancel();
            // A new Paint and animator replace the old ones, picking up the target's current
            // color.
            initPaint();
            animator.start();
        }
    }

    public void setHeightRatio(float heightRatio) {
        this.heightScale = clamp(heightRatio);
    }

    public void setWidthRatio(float widthRatio) {
        this.widthScale = clamp(widthRatio);
    }

    public void setFillWidth(boolean fill) {
        this.fillWidth = fill;
    }

    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
    }

    public void fadeOut() {
        if (animator != null) {
            animator.cancel();
            // Runs once from the current opacity down to zero over the same 750 ms.
            createAnimator(animatedFraction, 0f, 0);
            animator.start();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        animatedFraction = (float) animation.getAnimatedValue();
        shimmerTarget.invalidate();
    }

    public void stopAnimation() {
        if (animator != null) {
            // With the listener removed, no further update reaches the target.
            animator.removeUpdateListener(this);
            animator.cancel();
        }
    }

}
