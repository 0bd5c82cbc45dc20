package com.welriria.apis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import data.DataMap;

/**
 * Draws a map image with trail paths, markers and the device's place on it, and pans it with one
 * or two fingers. The one-finger pan moves offset (in the view's coordinates); the two-finger drag
 * moves origin, which is kept as the gestures measure it, with y growing upward.
 */
public final class TrailMapView extends View {

    public MapScrollViewController container;
    public float offsetX, offsetY, originX, originY;
    public Drawable image;
    /** The latitudes and longitudes of the image's edges: "north", "south", "east" and "west". */
    public DataMap bounds;
    /** Each path is its points on the image, x and y in turn, with its colour at the same index. */
    public final ArrayList<float[]> paths = new ArrayList<>();
    public final ArrayList<Integer> pathColors = new ArrayList<>();
    public final ArrayList<PointF> markers = new ArrayList<>();
    public final ArrayList<String> markerNames = new ArrayList<>();
    /** The shared group's members, where they last were, with their names at the same index. */
    public final ArrayList<PointF> members = new ArrayList<>();
    public final ArrayList<String> memberNames = new ArrayList<>();
    /** Where the device is on the image, or null. */
    public PointF here;

    public final ja.d_2 panRecognizer = new ja.d_2(1), dragRecognizer = new ja.d_2(2);
    public final TrailAnimationStep panStep, dragStep;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TrailMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        panStep = new TrailAnimationStep(this, panRecognizer, 0);
        dragStep = new TrailAnimationStep(this, dragRecognizer, 1);
        // Map moves follow the fingers one to one.
        panStep.progress = dragStep.progress = 1f;
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public static void redraw(TrailMapView view) {
        view.invalidate();
    }

    public int imageWidth() { return image == null ? 0 : image.getIntrinsicWidth(); }
    public int imageHeight() { return image == null ? 0 : image.getIntrinsicHeight(); }

    /** The point on the image of a latitude and longitude, by the bounds; null without bounds. */
    public PointF project(double latitude, double longitude) {
        if (bounds == null) return null;
        double north = bounds.getNumber("north"), south = bounds.getNumber("south");
        double west = bounds.getNumber("west"), east = bounds.getNumber("east");
        return new PointF((float) ((longitude - west) / (east - west) * imageWidth()),
                (float) ((north - latitude) / (north - south) * imageHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        panRecognizer.onTouch(this, event);
        dragRecognizer.onTouch(this, event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(offsetX + originX, offsetY - originY);
        if (image != null) {
            image.setBounds(0, 0, imageWidth(), imageHeight());
            image.draw(canvas);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        for (int p = 0; p < paths.size(); p++) {
            float[] points = paths.get(p);
            paint.setColor(pathColors.get(p));
            for (int i = 2; i + 1 < points.length; i += 2)
                canvas.drawLine(points[i - 2], points[i - 1], points[i], points[i + 1], paint);
        }
        paint.setStyle(Paint.Style.FILL);
        float radius = 6 * getResources().getDisplayMetrics().density;
        drawMarkers(canvas, markers, markerNames, Color.RED, radius);
        drawMarkers(canvas, members, memberNames, Color.MAGENTA, radius);
        if (here != null) {
            paint.setColor(Color.BLUE);
            canvas.drawCircle(here.x, here.y, radius, paint);
        }
        canvas.restore();
    }

    /** Dots of the colour with their names beside them. */
    private void drawMarkers(Canvas canvas, ArrayList<PointF> points, ArrayList<String> names, int color, float radius) {
        for (int m = 0; m < points.size(); m++) {
            PointF point = points.get(m);
            paint.setColor(color);
            canvas.drawCircle(point.x, point.y, radius, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(names.get(m), point.x + radius * 1.5f, point.y + radius / 2, paint);
        }
    }
}
