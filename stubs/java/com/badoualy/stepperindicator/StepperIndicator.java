// Stand-in for a step-indicator view library that no registry here serves (its published build
// takes the old support ViewPager): only the member the app calls. Draws one circle per page of
// an androidx ViewPager, joined by a line, with the steps up to the current page filled and each
// page title below its circle.
package com.badoualy.stepperindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class StepperIndicator extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private ViewPager pager;
    private int current;

    public StepperIndicator(Context context) {
        this(context, null);
    }

    public StepperIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This stub reads none of its own XML attributes from attrs; only the standard View ones reach
     * super. The library's view instead takes settings such as its step count, colours and sizes
     * from its own attributes.
     */
    public StepperIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
        backgroundPaint.setColor(Color.WHITE);
    }

    /**
     * Follows the pager's current page from now on.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        current = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (48 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        int steps = adapter == null ? 0 : adapter.getCount();
        if (steps == 0) {
            return;
        }
        float radius = 8 * density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float slot = width / steps;
        float cy = getPaddingTop() + radius + 2 * density;
        float firstX = getPaddingLeft() + slot / 2;
        canvas.drawLine(firstX, cy, firstX + slot * (steps - 1), cy, linePaint);
        for (int i = 0; i < steps; i++) {
            float cx = firstX + slot * i;
            circlePaint.setStyle(i <= current ? Paint.Style.FILL : Paint.Style.STROKE);
            circlePaint.setStrokeWidth(2 * density);
            circlePaint.setColor(i <= current ? Color.rgb(0, 121, 107) : Color.GRAY);
            if (i > current) {
                // An open circle hides the line behind it.
                canvas.drawCircle(cx, cy, radius, backgroundPaint);
            }
            canvas.drawCircle(cx, cy, radius, circlePaint);
            CharSequence title = adapter.getPageTitle(i);
            if (title != null) {
                canvas.drawText(title.toString(), cx, cy + radius + 16 * density, textPaint);
            }
        }
    }
}
