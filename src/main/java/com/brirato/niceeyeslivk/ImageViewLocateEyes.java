package com.brirato.niceeyeslivk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brirato.vyslib.Utils;

/**
 * ImageView with two draggable markers, one per eye. The markers are kept normalised to the
 * bitmap (0..1) and drawn through the image matrix, so they follow the displayed image.
 */
public class ImageViewLocateEyes extends ImageView {
    public PointF firstEye = new PointF(0.35f, 0.4f), secondEye = new PointF(0.65f, 0.4f);
    int imageWidth, imageHeight; // Size of the bitmap shown, 0 before setImage
    private PointF dragged = null; // The marker being dragged, if any
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageViewLocateEyes(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.dpToPx(2.0f, getResources()));
        paint.setColor(getResources().getColor(R.color.primary));
    }

    // Convert normalized to pixel coordinates
    public static PointF toImageCoords(PointF point, int width, int height) {
        return new PointF(point.x * width, point.y * height);
    }

    /**
     * Show the bitmap; the markers keep their normalised positions.
     * @return False for a null bitmap
     */
    public boolean setImage(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        setImageBitmap(bitmap);
        return true;
    }

    // Map a normalised marker to view coordinates
    private float[] toView(PointF point) {
        float[] xy = {point.x * imageWidth, point.y * imageHeight};
        getImageMatrix().mapPoints(xy);
        return xy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageWidth == 0) {
            return;
        }
        float radius = Utils.dpToPx(12.0f, getResources());
        for (PointF eye : new PointF[] {firstEye, secondEye}) {
            float[] xy = toView(eye);
            canvas.drawCircle(xy[0], xy[1], radius, paint);
            canvas.drawLine(xy[0] - 2 * radius, xy[1], xy[0] + 2 * radius, xy[1], paint);
            canvas.drawLine(xy[0], xy[1] - 2 * radius, xy[0], xy[1] + 2 * radius, paint);
        }
    }

    /**
     * Touch-down picks the nearer marker within a 36dp margin; moves put it under the finger,
     * kept inside the bitmap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (imageWidth == 0) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                double nearest = Utils.dpToPx(36.0f, getResources());
                dragged = null;
                for (PointF eye : new PointF[] {firstEye, secondEye}) {
                    float[] xy = toView(eye);
                    double distance = Math.hypot(event.getX() - xy[0], event.getY() - xy[1]);
                    if (distance < nearest) {
                        nearest = distance;
                        dragged = eye;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragged != null) {
                    Matrix inverse = new Matrix();
                    getImageMatrix().invert(inverse);
                    float[] xy = {event.getX(), event.getY()};
                    inverse.mapPoints(xy);
                    dragged.x = Math.max(0f, Math.min(1f, xy[0] / imageWidth));
                    dragged.y = Math.max(0f, Math.min(1f, xy[1] / imageHeight));
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                break;
        }
        return true;
    }
}
