/*
 * Resizes the edit text's font so its current text fits on one line across the view's width minus
 * padding, searching between 2 and 100 px. The size is refitted on measure, on every text change
 * and whenever the width changes. textPaint is a separate copy of the view's paint, so trial sizes
 * are measured without touching the drawn text.
 */
package com.selnotix.connect.utils.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

public class FontFitEditText extends AppCompatEditText {


        private Paint textPaint;

        public FontFitEditText(Context context) {
            super(context);
            initPaint();
        }

        public FontFitEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaint();
        }

        private void initPaint() {
            textPaint = new Paint();
            textPaint.set(getPaint());
        }
        private void fitTextToWidth(String text, int maxWidth) {
            // Before layout getWidth() is 0, so text changes made then leave the size alone.
            if (maxWidth <= 0) return;

            // Учитываем паддинги для точности
            int availableWidth = maxWidth - getPaddingLeft() - getPaddingRight();

            // Определяем максимальные и минимальные размеры шрифта
            float maxSize = 100f; // Максимально большой размер для поиска
            float minSize = 2f;   // Минимально допустимый размер

            // Обновляем Paint для текущего состояния View
            textPaint.set(getPaint());

            // Бинарный поиск оптимального размера шрифта
            while (maxSize - minSize > 0.5f) {
                // Each pass halves the range, so the 98 px span drops below 0.5 in 8 steps.
                // minSize holds the largest tried size whose text is strictly narrower than the
                // room, or stays 2 if none fits. Empty text measures 0, so its size climbs to just
                // under 100.
                float currentSize = (maxSize + minSize) / 2;
                textPaint.setTextSize(currentSize);

                if (textPaint.measureText(text) < availableWidth) {
                    minSize = currentSize;
                } else {
                    maxSize = currentSize;
                }
            }

            // Устанавливаем найденный оптимальный размер
            setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Получаем фактическую ширину
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = getMeasuredHeight();

            // Пересчитываем размер шрифта
            fitTextToWidth(getText().toString(), width);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            fitTextToWidth(text.toString(), getWidth());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A change in height alone skips the refit.
            if (w != oldw) {  // Проверяем, изменилась ли ширина
                fitTextToWidth(getText().toString(), w);
            }
        }
}
