package com.brirato.niceeyeslivk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.brirato.vyslib.ImageLoader;

/**
 * Lets the user outline the lids of each eye in turn (the image-left eye first) on a square cut
 * around it, then builds the EyePoints and opens ActivityPhotoEditor.
 */
public class ActivityLocateIris extends AdActivityBase {
    private String imagePath;
    private PointF[] eyeCentres; // Normalised to the photo, image-left eye first
    private Bitmap photo;
    private ImageViewLocateLid lidView;
    private Rect crop; // The square shown, in photo pixels
    private int eye = 0; // The eye shown: 0 image-left, 1 image-right
    private final EyePoints eyePoints = new EyePoints();

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_locate_iris;
    }

    @Override
    protected final String getLogTag() {
        return "ActivityLocateIris";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((Toolbar) findViewById(R.id.toolbar_bottom_irisloc)).inflateMenu(R.menu.menu_activity_locateiris);
        lidView = (ImageViewLocateLid) findViewById(R.id.lidview);

        Intent intent = getIntent();
        imagePath = intent.getStringExtra("iin_imfile");
        eyeCentres = new PointF[] {intent.getParcelableExtra("iin_leyept"), intent.getParcelableExtra("iin_reyept")};
        photo = ImageLoader.loadBitmap(imagePath, null, 1500 * 1500, MaxImageSize.getMaxDimension(), false,
                Bitmap.Config.RGB_565).bitmap;
        if (photo == null) {
            analytics.logError(logTag, "NullBmp", 0);
            finish();
            return;
        }
        showEye();
    }

    /**
     * Show a square around the current eye, its side 0.6 x the eye distance, with the lid dots
     * placed around the eye's centre.
     */
    private void showEye() {
        int width = photo.getWidth(), height = photo.getHeight();
        PointF centre = ImageViewLocateEyes.toImageCoords(eyeCentres[eye], width, height);
        PointF other = ImageViewLocateEyes.toImageCoords(eyeCentres[1 - eye], width, height);
        int side = (int) (0.6 * Math.hypot(centre.x - other.x, centre.y - other.y));
        side = Math.min(Math.max(side, 16), Math.min(width, height));
        int left = Math.max(0, Math.min(width - side, (int) centre.x - side / 2));
        int top = Math.max(0, Math.min(height - side, (int) centre.y - side / 2));
        crop = new Rect(left, top, left + side, top + side);

        lidView.leftPoint = toCrop(centre.x - 0.35f * side, centre.y);
        lidView.rightPoint = toCrop(centre.x + 0.35f * side, centre.y);
        lidView.topPoint = toCrop(centre.x, centre.y - 0.12f * side);
        lidView.bottomPoint = toCrop(centre.x, centre.y + 0.12f * side);
        lidView.setBitmap(Bitmap.createBitmap(photo, left, top, side, side));
        getSupportActionBar().setSubtitle(eye == 0 ? R.string.locateiris_first : R.string.locateiris_second);
    }

    // Photo pixels to coordinates normalised to the square shown
    private PointF toCrop(float x, float y) {
        return new PointF((x - crop.left) / crop.width(), (y - crop.top) / crop.height());
    }

    // Coordinates normalised to the square shown to coordinates normalised to the photo
    private PointF toPhoto(PointF point) {
        return new PointF((crop.left + point.x * crop.width()) / photo.getWidth(),
                (crop.top + point.y * crop.height()) / photo.getHeight());
    }

    /**
     * Keep the current eye's lid points, with the iris centre p5 at their mean and p6 at half the
     * lid opening to its right; then show the second eye, or open the editors after it.
     */
    public void ButtonNextOnClick(MenuItem item) {
        EyePoints.Eye points = (eye == 0) ? eyePoints.leftEye : eyePoints.rightEye;
        points.p1 = toPhoto(lidView.leftPoint);
        points.p2 = toPhoto(lidView.topPoint);
        points.p3 = toPhoto(lidView.rightPoint);
        points.p4 = toPhoto(lidView.bottomPoint);
        points.p5 = new PointF((points.p1.x + points.p2.x + points.p3.x + points.p4.x) / 4,
                (points.p1.y + points.p2.y + points.p3.y + points.p4.y) / 4);
        float radius = Math.abs(points.p4.y - points.p2.y) * photo.getHeight() / 2; // In pixels
        points.p6 = new PointF(points.p5.x + radius / photo.getWidth(), points.p5.y);

        if (eye == 0) {
            eye = 1;
            item.setTitle(R.string.locateiris_done);
            showEye();
            return;
        }
        Intent intent = new Intent(this, ActivityPhotoEditor.class);
        intent.putExtra("iin_imfile", imagePath);
        intent.putExtra("iin_eyepts", eyePoints);
        startActivity(intent);
    }
}
