/*
 * Draws a ring of dots around the view's centre with one dot enlarged, and moves the enlarged dot
 * round the ring as a busy spinner. Attaching to a window starts an endlessly repeating 150 ms
 * animation. Every frame of it only invalidates the view so onDraw runs again, and every repeat
 * advances activeIndex, wrapping from dotCount back to 1. onDraw moves the origin to the centre,
 * and drawDots places each dot, reading activeIndex, which is the state the listener and drawing
 * share.
 */
package com.selnotix.connect.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.selnotix.connect.R;

public class CircleProgressbarCustom extends View {

        /**
         * Размер точки
         */
        private int dotRadius = 10;
        /**
         * Размер активной точки
         */
        private int activeDotRadius = 13;
        /**
         * Идентификатор активной точки;
         * Нумерация начинаеться с единицы
         */
        private int activeIndex = 1;
        /**
         * Количество точек
         */
        private int dotCount = 10;
        /** Радиус окружности, по которой расположены точки */
        private int radius = 50;


        public CircleProgressbarCustom(Context context) {
            super(context);
        }

        public CircleProgressbarCustom(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CircleProgressbarCustom(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**     * Рисует точки
         *
         * @param canvas
         * @param dotPaint
         */
        private void drawDots(Canvas canvas, Paint dotPaint) {
            // 360 градусов делим на количество точек получаем угол между ними
            int angle = 360 / dotCount;
            // Находим точку пересечения прямой проходящией под данным углом с окружностью
            for (int k = 1; k <= dotCount; k++) {
                // Dot k sits at angle*k degrees. With 10 dots the step is 36, so k=1 is near
                // (40.5, 29.4) and k=10 is at 360, which is (50, 0). Canvas y grows downward, so
                // rising k runs clockwise on screen. The step uses integer division, so 7 dots
                // give 51 degrees and the last one lands at 357.
                if (k == activeIndex) {
                    canvas.drawCircle((float) (radius * Math.cos(angle * k * Math.PI / 180)), (float) (radius * Math.sin(angle * k * Math.PI / 180)), activeDotRadius, dotPaint);
                } else {
                    canvas.drawCircle((float) (radius * Math.cos(angle * k * Math.PI / 180)), (float) (radius * Math.sin(angle * k * Math.PI / 180)), dotRadius, dotPaint);
                }
            }

        }

        /**
         * Метод для анимации
         */
        private void startSpinner() {
            final SpinnerAnimation a = new SpinnerAnimation();
            a.setDuration(150);
            // The animation changes nothing itself; repeating it forever gives the listener below
            // a tick every 150 ms.
            a.setRepeatCount(Animation.INFINITE);
            a.setInterpolator(new LinearInterpolator());
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // This runs once per 150 ms cycle, and the next frame's redraw shows the new
                    // enlarged dot.
                    activeIndex++;
                    if (activeIndex > dotCount) {
                        activeIndex = 1;
                    }
                }
            });
            startAnimation(a);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            startSpinner();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Начальный сдвиг всех эломентов
            canvas.translate(getWidth() / 2, getHeight() / 2);
            Paint dotPaint = new Paint();
            dotPaint.setColor(getResources().getColor(R.color.darkGrey));
            drawDots(canvas, dotPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The size ignores the parent's spec: 100 + 3*10 = 130 px square. With the origin at
            // the centre that leaves 65 px, room for the ring radius of 50 plus the active dot's
            // 13.
            int minw = 100;
            minw += dotRadius * 3;
            setMeasuredDimension(minw, minw);
        }

        private class SpinnerAnimation extends Animation {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // The view applies no transformation of its own, so this call is the only thing
                // that makes each frame redraw.
                invalidate();
            }

        }


}
