/*
 * Draws a pie chart into a view. setData stores a list of value points, sums their values into
 * totalValue and invalidates, and onDraw then turns each point into a wedge whose sweep is its
 * share of that total. Each wedge is drawn three times over the same path: a solid fill, then a
 * translucent vertical gradient, then a coloured outline. Each wedge is also shifted 10 px
 * outwards along its bisector. The pie's size comes from shortestSide, which onSizeChanged keeps
 * as the smaller view dimension, and with no data a single grey disc is drawn instead.
 */
package com.norraria.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.norraria.lib.R;
import com.norraria.util.ALog;

import java.util.List;

public class PieChartView extends View {

    private List<PieChartDataPoint> data;
    /**
     * Smaller of width and height, set in onSizeChanged and used by onDraw for the radius; it
     * stays 0 until the first size change.
     */
    private int shortestSide;
    /**
     * Sum of all point values, recomputed only in setData, so calling setValue on a point
     * afterwards leaves it stale until setData runs again.
     */
    private float totalValue;

    private Paint mFillPaint;
    private Paint mStrokePaint;
    private Paint mGradientPaint;

    /**
     * Non-static inner class, so points are created through a view instance, e.g. chart.new
     * PieChartDataPoint("A", 3).
     */
    public class PieChartDataPoint {
        private String title;
        private long value;

        public PieChartDataPoint(String title, long value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }
    }

    public PieChartView(Context context) {
        super(context);

        // Forces software rendering for this view; the version check keeps platforms older than
        // API 11, which lack setLayerType, from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(5);
        mStrokePaint.setAntiAlias(true);

        mGradientPaint = new Paint();
        mGradientPaint.setAntiAlias(true);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(5);
        mStrokePaint.setAntiAlias(true);

        mGradientPaint = new Paint();
        mGradientPaint.setAntiAlias(true);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(5);
        mStrokePaint.setAntiAlias(true);

        mGradientPaint = new Paint();
        mGradientPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Draw a white background
        canvas.drawColor(Color.WHITE);

        int halfWidth = getWidth() / 2;
        int halfHeight = getHeight() / 2;

        // Determine position and size of pie
        float radius = (shortestSide - 20.0f) / 2.0f;

        float startAngle = 0;
        // Running sum of the values of the slices drawn so far
        float cumulativeValue = 0;

        if (this.data == null || this.data.size() == 0) {
            canvas.save();

            // The offset angle is π radians here, so the disc shifts 10 px to the left (cos π =
            // -1, sin π ≈ 0).
            startAngle = (float) Math.PI;
            mFillPaint.setColor(0xFF999999);
            mStrokePaint.setColor(0xFF555555);
            canvas.translate((float) (10 * Math.cos(startAngle)), (float) (10 * Math.sin(startAngle)));

            RectF arcBounds = new RectF(halfWidth - radius, halfHeight - radius,
                    halfWidth + radius, halfHeight + radius);

            // Create a path object
            Path slicePath = new Path();

            // Move to the centre
            slicePath.moveTo(arcBounds.centerX(), arcBounds.centerY());

            slicePath.lineTo(halfWidth, halfHeight);

            // Full circle
            slicePath.addArc(arcBounds, 0, 360);

            // Back to the centre
            slicePath.lineTo(arcBounds.centerX(), arcBounds.centerY());

            // Close the path
            slicePath.close();

            // The gradient spans the path's own top and bottom; the canvas translation moves path
            // and shader together, so the shading stays aligned with the shape.
            RectF sliceBounds = new RectF();
            slicePath.computeBounds(sliceBounds, false);

            // Shade the shape with a vertical gradient
            mGradientPaint.setShader(new LinearGradient(0, sliceBounds.top, 0,
                    sliceBounds.bottom, 0x44FFFFFF, 0x44000000, Shader.TileMode.CLAMP));

            // The fill goes down first, the translucent gradient shades it from lighter at the top
            // to darker at the bottom, and the outline comes last so nothing covers it.
            canvas.drawPath(slicePath, mFillPaint);
            canvas.drawPath(slicePath, mGradientPaint);
            canvas.drawPath(slicePath, mStrokePaint);

            canvas.restore();
        } else {
            for (int i = 0; i < this.data.size(); i++) {
                // Each slice saves and later restores the canvas so its outward shift is not added
                // to the next slice's shift.
                canvas.save();

                // Determine the angles for this data point from 0° to 360°
                startAngle = cumulativeValue / this.totalValue * 360.0f;
                ALog.out("startAngle " + startAngle);
                float value = this.data.get(i).getValue();
                cumulativeValue += value;
                // Angles are in degrees for addArc, measured clockwise from the positive x axis
                // because canvas y grows downward. With values 1 and 3 (total 4), slice 0 runs
                // 0°–90° and slice 1 runs 90°–360°.
                float endAngle = cumulativeValue / this.totalValue * 360.0f;
                // Fill colours are resource ids resolved here, while stroke colours are ARGB
                // values used directly.
                mFillPaint.setColor(getResources().getColor(PieChartView.fillColor(i)));
                mStrokePaint.setColor(PieChartView.strokeColor(i));

                // Push the slice outwards along its bisector
                double halfSweep = (float) (value / this.totalValue * Math.PI * 2) / 2.0f;
                // halfSweep is in radians, so startAngle is converted before adding. In the
                // 1-and-3 example, slice 0 shifts by about (7.1, 7.1), down and right, and slice 1
                // (90° + 135° = 225°) by about (-7.1, -7.1).
                canvas.translate((float) (10 * Math.cos(Math.toRadians(startAngle) + halfSweep)),
                        (float) (10 * Math.sin(Math.toRadians(startAngle) + halfSweep)));

                RectF arcBounds = new RectF(halfWidth - radius, halfHeight - radius,
                        halfWidth + radius, halfHeight + radius);

                // Create a path object
                Path slicePath = new Path();

                // Move to the centre
                slicePath.moveTo(arcBounds.centerX(), arcBounds.centerY());

                slicePath.lineTo(halfWidth, halfHeight);

                // Add the slice's arc
                slicePath.addArc(arcBounds, startAngle, endAngle - startAngle);

                // Back to the centre
                slicePath.lineTo(arcBounds.centerX(), arcBounds.centerY());

                // Close the path
                slicePath.close();

                RectF sliceBounds = new RectF();
                slicePath.computeBounds(sliceBounds, false);

                // Shade the slice with a vertical gradient
                mGradientPaint.setShader(new LinearGradient(0, sliceBounds.top, 0,
                        sliceBounds.bottom, 0x44FFFFFF, 0x44000000, Shader.TileMode.CLAMP));

                canvas.drawPath(slicePath, mFillPaint);
                canvas.drawPath(slicePath, mGradientPaint);
                canvas.drawPath(slicePath, mStrokePaint);

                canvas.restore();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        shortestSide = Math.min(w, h);
    }

    public List<PieChartDataPoint> getData() {
        return this.data;
    }

    /**
     * Cycles through five outline colours by i % 5, e.g. i = 7 gives the third; a negative i with
     * a non-zero remainder falls to the default branch.
     */
    public static int strokeColor(int i) {
        switch (i % 5) {
            case 0:
                return 0xFF3C92D3;
            case 1:
                return 0xFF70AB00;
            case 2:
                return 0xFFE0B32B;
            case 3:
                return 0xFF784BA5;
            default:
                return 0xFFE36E28;
        }
    }

    /**
     * Same five-step cycle as strokeColor, but returns colour resource ids that the caller must
     * resolve, as onDraw does.
     */
    public static int fillColor(int i) {
        switch (i % 5) {
            case 0:
                return R.color.pie_chart_one;
            case 1:
                return R.color.pie_chart_two;
            case 2:
                return R.color.pie_chart_three;
            case 3:
                return R.color.pie_chart_four;
            default:
                return R.color.pie_chart_five;
        }
    }

    /**
     * Drawable resource ids in the same five-step order, so entry i lines up with slice i's
     * colours.
     */
    public static int keyDrawable(int i) {
        switch (i % 5) {
            case 0:
                return R.drawable.key_drawable_one;
            case 1:
                return R.drawable.key_drawable_two;
            case 2:
                return R.drawable.key_drawable_three;
            case 3:
                return R.drawable.key_drawable_four;
            default:
                return R.drawable.key_drawable_five;
        }
    }

    /**
     * A null list leaves totalValue at 0, so onDraw falls back to the grey disc; invalidate
     * schedules that redraw.
     */
    public void setData(List<PieChartDataPoint> data) {
        this.data = data;

        this.totalValue = 0;

        if (data != null) {
            for (PieChartDataPoint point : data) {
                this.totalValue += point.getValue();
            }
        }

        invalidate();
    }

}
