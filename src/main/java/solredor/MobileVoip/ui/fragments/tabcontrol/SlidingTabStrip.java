/*
 * Paints tab indicators over a row of title views laid out by LinearLayout: a colored underline
 * beneath the selected child, a thin border along the bottom, and short vertical dividers between
 * neighbouring children. Callers pass the pager position and scroll fraction through
 * onViewPagerPageChanged, and onDraw uses them to slide the underline and blend its color between
 * the selected child and the next one. Colors come from a custom TabColorizer when one is set;
 * otherwise a built-in one cycles through arrays of indicator and divider colors.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import solredor.VoipStunt.R;

/**
 * Views for a simple sliding tab strip which draws an indicator under the currently selected view.
 * The view is intended to be lightweight and non-scrollable, and thus assumes that the parent
 * container is providing the scrolling.
 */
class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int defaultIndicatorColor;
    private final int indicatorThickness;
    /**
     * Indicator height in pixels is the styled thickness times density; for example, 3 at density
     * 2.0 gives 6 px.
     */
    private final int indicatorThicknessPx;
    private final Paint indicatorPaint;

    private final int bottomBorderColor;
    private final float dividerHeight;
    private final Paint dividerPaint;

    private final SimpleTabColorizer defaultTabColorizer;
    private SlidingTabLayout.TabColorizer customTabColorizer;

    /**
     * Position of the tab the underline starts from, and the fraction of the way it has moved
     * toward the next tab.
     */
    private int selectedPosition;
    private float positionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing this flag makes onDraw run so the
        // indicator and dividers are painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SlidingTabStrip, 0, 0);
        // The value is later multiplied by density to get indicatorThicknessPx.
        indicatorThickness = a.getInt(1, 3);

        defaultIndicatorColor = ContextCompat.getColor(context, R.color.HeaderTabIndicator);

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        // Keeps the theme foreground's red, green and blue but sets alpha to 38 of 255, about 15%
        // opaque; the dividers use 32.
        bottomBorderColor = setColorAlpha(themeForegroundColor, (byte) 38);

        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setIndicatorColors(defaultIndicatorColor);
        defaultTabColorizer.setDividerColors(setColorAlpha(themeForegroundColor, (byte) 32));

        // Two density units, truncated to whole pixels; at density 1.5 that is 3 px.
        bottomBorderThickness = (int) (2.0f * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        indicatorThicknessPx = (int) (indicatorThickness * density);
        indicatorPaint = new Paint();

        // Fraction of the strip height that each divider spans; onDraw clamps it to the range 0 to
        // 1.
        dividerHeight = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (density * 1.0f));
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    /**
     * Stores the scroll state and triggers a redraw, so the underline follows the pager as it
     * moves.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // With the 0.5 fraction and a 48 px tall strip, each divider is 24 px long and
        // separatorTop is 12, which centers it vertically.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0 && selectedPosition >= childCount) selectedPosition = childCount - 1;
        // The clamp above keeps selectedPosition inside the children after tabs are removed; for
        // example, 2 with two children becomes 1.
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // While the pager is part-way toward the next tab, both edges are interpolated
            // linearly. At offset 0.25, moving from a tab spanning 0..100 to one spanning 100..200
            // gives 25..125. The color is blended only when the two tabs' colors differ.
            if (positionOffset > 0f && selectedPosition < getChildCount() - 1) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            canvas.drawRect(left, height - indicatorThicknessPx, right, height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // Draws childCount - 1 dividers, one at the right edge of each child except the last; none
        // are drawn for zero or one children.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Each channel is mixed separately and truncated, and Color.rgb returns an opaque result.
        // Example: ratio 0.25 mixing red 200 with red 100 gives 200*0.25 + 100*0.75 = 125.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Positions wrap around the color arrays by modulo, so a single color serves every tab, and
     * with two colors A and B, tab 2 gets A again.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
