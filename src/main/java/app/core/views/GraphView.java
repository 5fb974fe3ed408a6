package app.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.core.state.SleepState;

import com.briteria.services.ActigraphService;

import java.util.ArrayList;

/**
 * Actigraph chart: one bar per minute, its height the movement count of that minute.
 * Bars are coloured by sleep stage (0 deep, 1-3 REM, more light, 10 and up awake).
 */
public class GraphView extends View {

    public float aspectRatio = 1.6f;

    public ArrayList<Integer> points = new ArrayList<Integer>();
    public long from = 0;
    public long to = 0;
    public long startOffset = 0;
    public int highlight = -1;
    public String[] labels = new String[0];

    public Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        float density = getResources().getDisplayMetrics().density;

        axisPaint.setColor(Color.parseColor("#90A4AE"));
        axisPaint.setStrokeWidth(density);

        labelPaint.setColor(Color.parseColor("#ECEFF1"));
        labelPaint.setTextSize(12 * density);
    }

    /**
     * Height follows width: height = width / ratio.
     */
    public void setAspectRatio(float ratio) {
        if (ratio > 0) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    /**
     * Plot the movement counts (one per minute) of the span from..to (ms).
     * startOffset (ms) skips the first part of the points, highlight marks one minute (-1 none),
     * labels are spread evenly under the chart.
     */
    public void plot(ArrayList<Integer> points, long from, long to, long startOffset, int highlight,
                     String[] labels) {
        this.points = points != null ? points : new ArrayList<Integer>();
        this.from = from;
        this.to = to;
        this.startOffset = startOffset;
        this.highlight = highlight;
        this.labels = labels != null ? labels : new String[0];
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width / aspectRatio);
        setMeasuredDimension(width, height);
    }

    // colour of one minute by its movement count
    public int stageColor(int count) {
        if (count == 0) {
            return Color.parseColor("#3949AB"); // deep
        }
        else if (SleepState.isRem(count)) {
            return Color.parseColor("#26A69A"); // REM
        }
        else if (count < ActigraphService.AWAKE_COUNT) {
            return Color.parseColor("#81D4FA"); // light
        }
        return Color.parseColor("#FFB300"); // awake
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float density = getResources().getDisplayMetrics().density;
        float width = getWidth();
        float labelHeight = labelPaint.getTextSize() * 1.6f;
        float chartHeight = getHeight() - labelHeight;
        if (width <= 0 || chartHeight <= 0) {
            return;
        }

        // baseline
        canvas.drawLine(0, chartHeight, width, chartHeight, axisPaint);

        int first = (int) Math.max(0, startOffset / 60000L);
        int minutes = points.size();
        if (to > from) {
            minutes = Math.max(minutes, (int) ((to - from) / 60000L));
        }
        int shown = Math.max(1, minutes - first);
        float barWidth = width / shown;

        int max = 10;
        for (int i = first; i < points.size(); i++) {
            max = Math.max(max, points.get(i));
        }

        for (int i = first; i < points.size(); i++) {
            int count = points.get(i);
            float left = (i - first) * barWidth;
            // deep minutes get a thin bar so the night stays visible
            float barHeight = Math.max(2 * density, chartHeight * count / max);

            barPaint.setColor(i == highlight ? Color.WHITE : stageColor(count));
            canvas.drawRect(left, chartHeight - barHeight, left + Math.max(1f, barWidth - 0.5f * density),
                    chartHeight, barPaint);
        }

        // labels under the chart: first left, last right, the rest centred
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) {
                continue;
            }
            float textWidth = labelPaint.measureText(labels[i]);
            float x = labels.length == 1 ? 0 : width * i / (labels.length - 1) - textWidth / 2;
            x = Math.max(0, Math.min(width - textWidth, x));
            canvas.drawText(labels[i], x, getHeight() - labelHeight * 0.3f, labelPaint);
        }
    }
}
