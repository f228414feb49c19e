/*
 * Lets a View stand in for a run of text. The span measures the view no wider than width, reports
 * the laid-out width as its size, enlarges the line's font metrics when the view is taller than
 * the text, and draws the view centred vertically in the line.
 */
package solredor.MobileVoip.ui.widgets.tokenautocomplete;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;

public class ViewReplacementSpan extends ReplacementSpan {

    /**
     * Width to use for measuring/layout of the view being used as a span.
     */
    private int width;

    /**
     * The view we should draw when asked to do so.
     */
    protected View view;


    public ViewReplacementSpan(View view, int width) {
        this.width = width;
        this.view = view;

        this.view.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void measureAndLayout(){
        // Width is capped at width with AT_MOST while height is left unconstrained, so the view
        // takes as much height as it needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        measureAndLayout();

        // save and restore keep the translation from affecting text drawn after the span.
        canvas.save();
        // Example: top 0, bottom 60, view bottom 40 gives transY 10 and a translation of 60 - 40 -
        // 10 = 10, so the view spans 10 to 50, centred.
        int transY = bottom-top-view.getBottom();
        transY = transY/2;

        canvas.translate(x, bottom-view.getBottom()-transY);
        view.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        measureAndLayout();

        if(fm != null) {

            int height = view.getMeasuredHeight();
            // Example: view height 50, ascent -30, descent 10 gives need 10, split 5 and 5, so
            // ascent becomes -35 and descent 15.
            int need = height - (fm.descent - fm.ascent);
            if (need > 0) {
                int ascent = need / 2;
                int descent = need - ascent;

                fm.descent += descent;
                fm.ascent -= ascent;
                fm.bottom += descent;
                fm.top -= ascent;
            }
        }

        // The view is laid out from left 0, so getRight equals its measured width.
        return view.getRight();
    }
}
