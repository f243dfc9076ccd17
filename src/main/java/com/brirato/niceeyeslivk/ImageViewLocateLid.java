package com.brirato.niceeyeslivk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirato.vyslib.Utils;

/**
 * ImageView with four draggable dots (left, right, top, bottom) that outline an eye's lids.
 * */
public class ImageViewLocateLid extends ImageView implements View.OnTouchListener {
    private Paint outlinePaint, shadowPaint, curvePaint, dotPaint, whiteFillPaint, whiteRingPaint, labelPaint;
    /**
     * Kept in bitmap pixels and moved to the latest pointer position on every move event.
     */
    private float touchDownX, touchDownY; // Current position of pointer while sliding in the image to shift position
    private Matrix imageMatrix = null, inverseMatrix = null;
    private Bitmap bitmap = null;

    // We will translate these normalized positions to bitmap pixel positions as needed, for drawing
    // The dots just represent eye extreme locations
    // Eyes can be positioned as arcs drawn between these
    PointF leftPoint = null, rightPoint = null, topPoint = null, bottomPoint = null;
    /**
     * After touch-down at most one of these flags is true. All are cleared on ACTION_UP.
     */
    private boolean leftDragging = false;
    private boolean rightDragging = false;
    private boolean topDragging = false;
    private boolean bottomDragging = false;

    private int imageWidth, imageHeight; // Width and height of the bitmap displayed in this view
    /**
     * Must be reset to Double.MAX_VALUE before each round of hitPoint calls; otherwise a previous
     * touch's distance would block new hits.
     */
    private double minDistance = Double.MAX_VALUE;

    public ImageViewLocateLid(Context context) {
        super(context);
        initPoints();
    }

    public ImageViewLocateLid(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPoints();
    }

    //--------------------------------------------------------------------------------
    // Map from the view coordinates to bitmap coordinates
    private PointF mapViewToBitmap(float x, float y) {
        // The inverse of the drawing matrix maps a view touch into bitmap pixels. The matrix is
        // read fresh so it matches the current layout.
        imageMatrix = getImageMatrix();
        inverseMatrix = new Matrix();
        imageMatrix.invert(inverseMatrix);
        float[] point = {x, y};
        inverseMatrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }
    //--------------------------------------------------------------------------------
    // Map from the bitmap coordinates to view coordinates
    private PointF mapBitmapToView(PointF bitmapPoint) {
        float[] point = {bitmapPoint.x, bitmapPoint.y};
        // This is the matrix ImageView draws the bitmap with, so the dots track the displayed
        // image.
        imageMatrix = getImageMatrix();
        imageMatrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }
    //--------------------------------------------------------------------------------
    /**
     * Move point by deltaX, deltaY in bitmap pixels, with boundary checks
     *
     * @param point
     *            Normalized point coordinates (0-1)
     * @param deltaX
     *            Amt to move in X
     * @param deltaY
     *            Amt to move in Y
     * @return Moved point in normalized coordinates
     */
    private PointF movePoint(PointF point, float deltaX, float deltaY) {
        // Works in bitmap pixels so that touch deltas, which are in bitmap pixels, can be added
        // directly. The result is stored normalized again.
        PointF pt = toPixels(point, imageWidth, imageHeight);
        pt.x += deltaX;
        pt.y += deltaY;

        // Boundary checks
        if (pt.x < 1) pt.x = 1;
        if (pt.x >= (imageWidth - 1)) pt.x = imageWidth - 2;
        if (pt.y < 1) pt.y = 1;
        if (pt.y >= (imageHeight - 1)) pt.y = imageHeight - 2;

        return toNormalized(pt, imageWidth, imageHeight);
    }
    //--------------------------------------------------------------------------------
    /**
     * Convert normalized to pixel coordinates
     *
     * @param point
     *            Normalized point coordinates (0-1)
     * @param width
     *            Pixels in x
     * @param height
     *            Pixels in y
     * @return Point in pixel coordinates
     */
    private static PointF toPixels(PointF point, int width, int height) {
        PointF pointF = new PointF();
        pointF.x = point.x * width;
        pointF.y = point.y * height;
        return pointF;
    }
    //--------------------------------------------------------------------------------
    // Convert pixel coords to normalized coords
    private static PointF toNormalized(PointF point, int width, int height) {
        PointF pointF = new PointF();
        pointF.x = point.x / width;
        pointF.y = point.y / height;
        return pointF;
    }
    //--------------------------------------------------------------------------------
    /**
     * Initialize points
     *
     */
    private void initPoints() {
        bitmap = null;
        // Left, right, top and bottom points for an eye
        leftPoint = new PointF(0.3f, 0.5f);
        rightPoint = new PointF(0.7f, 0.5f);
        topPoint = new PointF(0.5f, 0.3f);
        bottomPoint = new PointF(0.5f, 0.7f);
        // The touch-margin scaling on touch-down assumes this uniform, centered fit.
        setScaleType(ScaleType.FIT_CENTER);
    }
    //--------------------------------------------------------------------------------
    /**
     * Draw a curved line, using 4 control points
     * @param p1 Control point0
     * @param p2 Control point1  - curve starts here
     * @param p3 Control point2  - curve ends here
     * @param p4 Control point3
     * @param canvas Canvas to draw on
     */
    private void drawCurve(PointF p1, PointF p2, PointF p3, PointF p4, Canvas canvas) {
        // Catmull-Rom spline: as s runs from 0 to 1 the curve goes from p2 (at s=0) to p3 (at
        // s=1), and p1 and p4 only set the slopes at those two ends. It takes 101 samples, each
        // drawn as a filled 2-pixel circle with dotPaint, so the lid looks like a dense dotted
        // line rather than a stroked path.
        for (int i = 0; i <= 100; i++) {
            float s = ((float)i) / 100.0f; // 0 to 1
            PointF point = new PointF();
            point.x = 0.5f * (                (2.0f * p2.x)
                    + (-p1.x + p3.x) * s
                    + (2.0f * p1.x - 5.0f * p2.x + 4 * p3.x - p4.x) * (s * s)
                    + (-p1.x + 3.0f * p2.x - 3.0f * p3.x + p4.x) * (s * s * s)
                    );
            point.y = 0.5f * (                (2.0f * p2.y)
                    + (-p1.y + p3.y) * s
                    + (2.0f * p1.y - 5.0f * p2.y + 4 * p3.y - p4.y) * (s * s)
                    + (-p1.y + 3.0f * p2.y - 3.0f * p3.y + p4.y) * (s * s * s)
                    );
            canvas.drawCircle(point.x, point.y, 2, dotPaint);
        }
    }
    //--------------------------------------------------------------------------------
    /**
     * Draw an eyelid
     * @param leftPoint left coordinate
     * @param topOrBottomPoint  top or bottom coordinate
     * @param rightPoint  right coordinacte
     * @param topLid  true for top, false for bottom lid
     * @param canvas  Canvas to draw on
     */
    private void drawLid(PointF leftPoint, PointF topOrBottomPoint, PointF rightPoint, boolean topLid, Canvas canvas) {
        // Let's draw a lid using a curve with 4 points
        float deltaX = rightPoint.x - leftPoint.x;
        float deltaY = rightPoint.y - leftPoint.y;
        float dist = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // Calculate point above or below depending on lid top or bottom
        if (topLid == false) {
            dist *= -1;
        }

        PointF leftBottom = new PointF();
        PointF rightBottom = new PointF();
        leftBottom.x = leftPoint.x;
        leftBottom.y = leftPoint.y + 0.3f * dist;
        rightBottom.x = rightPoint.x;
        rightBottom.y = rightPoint.y + 0.3f * dist;

        // Draw the lid as two curve segments: left to middle, middle to right
        drawCurve(leftBottom, leftPoint, topOrBottomPoint, rightPoint, canvas);
        drawCurve(leftPoint, topOrBottomPoint, rightPoint, rightBottom, canvas);
    }
    //--------------------------------------------------------------------------------
    /**
     * Check for hit at a given point in bitmap coordinates, returns true if touched
     * closer than any point checked before
     *
     * @param xPos
     *            Touch point x pos
     * @param yPos
     *            Touch point y pos
     * @param pointX
     *            Point to check, x pos
     * @param pointY
     *            Point to check, y pos
     * @param touchMargin
     *            # of pixels near the point considered to be a hit
     */
    private boolean hitPoint(float xPos, float yPos, float pointX, float pointY, float touchMargin) {
        PointF point = new PointF(pointX, pointY);
        // A touch first has to fall inside a square of half-width touchMargin around the dot. Only
        // then is its true distance compared. minDistance carries over between the calls made for
        // one touch-down, and a closer dot clears the earlier drag flags, so only the nearest dot
        // ends up dragging. On equal distances the dot checked first keeps it.
        if ((xPos > (point.x - touchMargin)) && (xPos < (point.x + touchMargin)) && (yPos > (point.y - touchMargin)) && (yPos < (point.y + touchMargin))) {
            float dx = xPos - point.x;
            float dy = yPos - point.y;
            double dist = Math.sqrt(dx * dx + dy * dy);
            if (dist < minDistance) {
                minDistance = dist;
                this.clearDrag();
                return true;
            }
        }
        return false;
    }
    //--------------------------------------------------------------------------------
    /**
     * Clear pointer dragging states
     */
    private void clearDrag() {
        leftDragging = false;
        rightDragging = false;
        topDragging = false;
        bottomDragging = false;
    }
    //--------------------------------------------------------------------------------
    /**
     * Set the bitmap to utilize
     * @return True if the bitmap is valid
     */
    public final boolean setBitmap(Bitmap bitmap) {
        // The normalized dot positions are kept across bitmap changes.
        imageMatrix = null;
        inverseMatrix = null;
        this.bitmap = bitmap;

        if (this.bitmap != null) {
            imageWidth = this.bitmap.getWidth();
            imageHeight = this.bitmap.getHeight();
            super.setImageBitmap(this.bitmap);
            return true;
        }

        return false;
    }

    /**
     * Draw the lid curves, the dots and their labels
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Create the paints on first draw
        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setColor(getResources().getColor(R.color.primary));
        }
        if (curvePaint == null) {
            curvePaint = new Paint();
            curvePaint.setStrokeWidth(Utils.dpToPx(3.0f, getResources()));
            curvePaint.setStyle(Paint.Style.STROKE);
            curvePaint.setColor(getResources().getColor(R.color.primary));
        }
        if (whiteFillPaint == null) {
            whiteFillPaint = new Paint();
            whiteFillPaint.setStyle(Paint.Style.FILL);
            whiteFillPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        }
        if (whiteRingPaint == null) {
            whiteRingPaint = new Paint();
            whiteRingPaint.setStrokeWidth(Utils.dpToPx(1.0f, getResources()));
            whiteRingPaint.setStyle(Paint.Style.STROKE);
            whiteRingPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        }
        if (shadowPaint == null) {
            shadowPaint = new Paint();
            shadowPaint.setStrokeWidth(Utils.dpToPx(6.0f, getResources()));
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setARGB(0xff, 50, 50, 50);
        }
        if (outlinePaint == null) {
            outlinePaint = new Paint();
            outlinePaint.setStrokeWidth(Utils.dpToPx(2.0f, getResources()));
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setARGB(0xff, 50, 50, 50);
        }
        if (labelPaint == null) {
            labelPaint = new Paint();
            labelPaint.setARGB(0xff, 0xff, 0xff, 0xff);
            labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.helpFontSize));
        }

        // Nothing is drawn over the image until setBitmap has received a non-null bitmap.
        if (bitmap != null) {
            // In bitmap coordinates -------------------------------
            PointF eyeleft = toPixels(leftPoint, imageWidth, imageHeight);
            PointF eyeright = toPixels(rightPoint, imageWidth, imageHeight);
            PointF topPt = toPixels(topPoint, imageWidth, imageHeight);
            PointF bottomPt = toPixels(bottomPoint, imageWidth, imageHeight);
            // In view coordinates ----------------------------------
            eyeleft = mapBitmapToView(eyeleft);
            eyeright = mapBitmapToView(eyeright);
            topPt = mapBitmapToView(topPt);
            bottomPt = mapBitmapToView(bottomPt);
            //---------------------------------------------------------------------------------------------------------
            // Let's draw a lid using a curve with 4 points
            drawLid(eyeleft, topPt, eyeright, true, canvas);
            drawLid(eyeleft, bottomPt, eyeright, false, canvas);

            String lidTop = getResources().getString(R.string.label_lid_top);
            float labelWidthTop = labelPaint.measureText(lidTop, 0, lidTop.length());
            float labelHeight = labelPaint.descent() - labelPaint.ascent();

            String lidLeft = getResources().getString(R.string.label_lid_left);
            float labelWidthLeft = labelPaint.measureText(lidLeft, 0, lidLeft.length());
            String lidRight = getResources().getString(R.string.label_lid_right);
            float labelWidthRight = labelPaint.measureText(lidRight, 0, lidRight.length());
            String lidBottom = getResources().getString(R.string.label_lid_bottom);
            float labelWidthBottom = labelPaint.measureText(lidBottom, 0, lidBottom.length());

            int crosshairRad = (int)Utils.dpToPx(5.0f, getResources());
            canvas.drawCircle(eyeleft.x, eyeleft.y, crosshairRad, dotPaint);
            canvas.drawCircle(eyeleft.x, eyeleft.y, crosshairRad, whiteRingPaint);
            canvas.drawText(lidLeft, eyeleft.x - labelWidthLeft / 2, eyeleft.y - crosshairRad - 0.6f*labelHeight, labelPaint);

            canvas.drawCircle(eyeright.x, eyeright.y, crosshairRad, dotPaint);
            canvas.drawCircle(eyeright.x, eyeright.y, crosshairRad, whiteRingPaint);
            canvas.drawText(lidRight, eyeright.x - labelWidthRight / 2, eyeright.y - crosshairRad - 0.6f*labelHeight, labelPaint);

            canvas.drawCircle(topPt.x, topPt.y, crosshairRad, dotPaint);
            canvas.drawCircle(topPt.x, topPt.y, crosshairRad, whiteRingPaint);
            canvas.drawText(lidTop, topPt.x - labelWidthTop / 2, topPt.y - crosshairRad - 0.6f*labelHeight, labelPaint);

            canvas.drawCircle(bottomPt.x, bottomPt.y, crosshairRad, dotPaint);
            canvas.drawCircle(bottomPt.x, bottomPt.y, crosshairRad, whiteRingPaint);
            // drawText places the text by its baseline, so the bottom label is pushed a further
            // 1.2 label heights down to sit fully below its dot. The other labels end 0.6 label
            // heights above theirs.
            canvas.drawText(lidBottom, bottomPt.x - labelWidthBottom / 2, bottomPt.y + crosshairRad + 1.2f*labelHeight, labelPaint);
            //---------------------------------------------------------------------------------------------------------

        }
    }
    //--------------------------------------------------------------------------------
    /**
     * Handle touch events
     */
    public boolean onTouch(View view, MotionEvent event) {
        // This calls ImageView's handler, not the override below, so dot dragging does not run
        // through this path.
        return super.onTouchEvent(event);
    }
    //--------------------------------------------------------------------------------
    /**
     * Handle touch events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed even without a bitmap, so touches never pass through to views behind
        // this one.
        if (bitmap == null) {
            return true;
        }

        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Map to bitmap coordinates
                PointF click = mapViewToBitmap(x, y);
                touchDownX = click.x;
                touchDownY = click.y;

                this.clearDrag();
                // Check for hit of a dot in xy coordinates
                float touchMargin = Utils.dpToPx(36.0f, getResources());
                // Adjust xy touch margins for bitmap aspect ratio
                if (imageWidth > 0 && imageHeight > 0) {
                    float viewWidth = getWidth();
                    float viewHeight = getHeight();
                    if (viewWidth > 0 && viewHeight > 0) {
                        // Scale the margin from view pixels to bitmap pixels
                        if ((viewWidth / viewHeight) *  imageHeight < imageWidth) {
                            touchMargin *=  imageWidth / viewWidth;
                        } else {
                            touchMargin *=  imageHeight / viewHeight;
                        }
                    }
                }
                // Find hit point based on the minimum distance
                minDistance = Double.MAX_VALUE;
                // Convert normalized to pixel coordinates
                PointF left = toPixels(leftPoint, imageWidth, imageHeight);
                PointF right = toPixels(rightPoint, imageWidth, imageHeight);
                PointF top = toPixels(topPoint, imageWidth, imageHeight);
                PointF bottom = toPixels(bottomPoint, imageWidth, imageHeight);
                if (hitPoint(touchDownX, touchDownY, left.x, left.y, touchMargin)) {
                    leftDragging = true;
                }
                if (hitPoint(touchDownX, touchDownY, right.x, right.y, touchMargin)) {
                    rightDragging = true;
                }
                if (hitPoint(touchDownX, touchDownY, top.x, top.y, touchMargin)) {
                    topDragging = true;
                }
                if (hitPoint(touchDownX, touchDownY, bottom.x, bottom.y, touchMargin)) {
                    bottomDragging = true;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                boolean dragging = leftDragging || rightDragging || topDragging || bottomDragging;
                if (dragging) {
                    // Map to bitmap coordinates
                    PointF newclick = mapViewToBitmap(x, y);
                    // The deltas are taken from the previous event, not from touch-down, and the
                    // reference is updated each time. Clamping in movePoint applies per step, so
                    // once a dot has been pinned at an edge it no longer sits exactly under the
                    // finger.
                    final float deltaX = newclick.x - touchDownX;
                    final float deltaY = newclick.y - touchDownY;
                    touchDownX = newclick.x;
                    touchDownY = newclick.y;
                    if (leftDragging) {
                        leftPoint = movePoint(leftPoint, deltaX, deltaY);
                    }
                    if (rightDragging) {
                        rightPoint = movePoint(rightPoint, deltaX, deltaY);
                    }
                    if (topDragging) {
                        topPoint = movePoint(topPoint, deltaX, deltaY);
                    }
                    if (bottomDragging) {
                        bottomPoint = movePoint(bottomPoint, deltaX, deltaY);
                    }
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                this.clearDrag();
                invalidate();
                break;
            }
        }
        // Always consuming the event keeps the MOVE and UP events of this gesture coming to this
        // view.
        return true;
    }
}
