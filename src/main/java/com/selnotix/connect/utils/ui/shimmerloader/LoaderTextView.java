/*
 * A text view that draws a shimmer placeholder through a ShimmerDrawer built around itself,
 * passing it size changes, text changes, each draw and the detach. The loader_view attributes set
 * the drawer's width and height weights, gradient and corners, plus the two rectangle colours. As
 * a Shimmerable it reports whether it holds text and picks the rectangle colour from its typeface.
 */
package com.selnotix.connect.utils.ui.shimmerloader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.selnotix.connect.R;

public class    LoaderTextView extends AppCompatTextView implements Shimmerable {
    private ShimmerDrawer drawer;
    private int defaultColor, darkerColor;

    public LoaderTextView(Context context) {
        super(context);
        initAttributes(null);
    }

    public LoaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public LoaderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        drawer = new ShimmerDrawer(this);

        // Missing attributes fall back to weights of 1, no gradient and 0 corners.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.loader_view, 0, 0);
        drawer.setWidthWeight(a.getFloat(R.styleable.loader_view_width_weight, 1));
        drawer.setHeightWeight(a.getFloat(R.styleable.loader_view_height_weight, 1));
        drawer.setUseGradient(a.getBoolean(R.styleable.loader_view_use_gradient, false));
        drawer.setCorners(a.getInt(R.styleable.loader_view_corners, 0));

        // Both colours read the same custom_color attribute, so when it is set they are equal;
        // only the fallback colour resources differ.
        defaultColor = a.getColor(R.styleable.loader_view_custom_color, ContextCompat.getColor(getContext(), R.color.loader_default_color));
        darkerColor = a.getColor(R.styleable.loader_view_custom_color, ContextCompat.getColor(getContext(), R.color.loader_darker_color));

        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        drawer.onSizeChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Compound padding includes any drawables, so the drawer gets the text area alone.
        drawer.onDraw(canvas, getCompoundPaddingLeft(), getCompoundPaddingTop(),
            getCompoundPaddingRight(), getCompoundPaddingBottom());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        // TextView's own constructor calls setText before initAttributes has created the drawer,
        // so the drawer is still null then.
        if (drawer != null) {
            drawer.onTextChanged();
        }
    }

    @Override
    public void setRectColor(Paint paint) {
        Typeface typeface = getTypeface();
        // Only a plain BOLD style picks the darker colour; BOLD_ITALIC or a null typeface get the
        // default colour.
        if (typeface != null && typeface.getStyle() == Typeface.BOLD) {
            paint.setColor(darkerColor);
        } else {
            paint.setColor(defaultColor);
        }
    }

    @Override
    public boolean hasText() {
        return !TextUtils.isEmpty(getText());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        drawer.onDetachedFromWindow();
    }
}
