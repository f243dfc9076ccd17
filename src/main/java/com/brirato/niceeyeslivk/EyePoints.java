package com.brirato.niceeyeslivk;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/**
 * The points of both eyes, normalised to the photo (0..1 of its width / height). leftEye and
 * rightEye are the eyes on the image's left and right. Per eye: p1 the left eye corner, p2 the top
 * lid point, p3 the right eye corner, p4 the bottom lid point, p5 the iris centre and p6 a point on
 * the iris edge (iris radius = |p6 - p5|).
 */
public class EyePoints implements Parcelable {
    public static class Eye {
        public PointF p1 = new PointF(), p2 = new PointF(), p3 = new PointF(), p4 = new PointF(),
                p5 = new PointF(), p6 = new PointF();

        PointF[] points() {
            return new PointF[] {p1, p2, p3, p4, p5, p6};
        }
    }

    public Eye leftEye = new Eye(), rightEye = new Eye();

    /**
     * Reads a .pts asset: 24 floats, leftEye p1.x p1.y .. p6.y, then rightEye the same.
     * @return 0 when loaded
     */
    public int loadFromAsset(Context context, String assetPath) {
        float[] values = new float[24];
        try (InputStream in = context.getAssets().open(assetPath)) {
            Scanner scanner = new Scanner(in).useLocale(Locale.US);
            for (int i = 0; i < values.length; i++) {
                values[i] = scanner.nextFloat();
            }
        } catch (Exception e) {
            return 1;
        }
        setValues(values);
        return 0;
    }

    private void setValues(float[] values) {
        int i = 0;
        for (Eye eye : new Eye[] {leftEye, rightEye}) {
            for (PointF point : eye.points()) {
                point.set(values[i], values[i + 1]);
                i += 2;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        float[] values = new float[24];
        int i = 0;
        for (Eye eye : new Eye[] {leftEye, rightEye}) {
            for (PointF point : eye.points()) {
                values[i++] = point.x;
                values[i++] = point.y;
            }
        }
        dest.writeFloatArray(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EyePoints> CREATOR = new Creator<EyePoints>() {
        @Override
        public EyePoints createFromParcel(Parcel source) {
            EyePoints eyePoints = new EyePoints();
            eyePoints.setValues(source.createFloatArray());
            return eyePoints;
        }

        @Override
        public EyePoints[] newArray(int size) {
            return new EyePoints[size];
        }
    };
}
