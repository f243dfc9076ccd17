/* libniceeyeslive: processes the live camera frames (ActivityLiveBase and ActivityLive natives). */
#include <stdlib.h>
#include "eyecolor.h"
#include "facetracker.h"

#define BASE(n) JNICALL Java_com_brirato_niceeyeslivk_ActivityLiveBase_##n
#define LIVE(n) JNICALL Java_com_brirato_niceeyeslivk_ActivityLive_##n
#define MAXFACES 4

static int fw, fh, ow, oh, rot, flip, step, encFmt, haveFrame, nfaces, wmw, wmh;
static jint *frame, *wm;      /* processed frame (ow x oh, rotated), watermark */
static unsigned char *gray;   /* the tracker's input: the frame in grey, scaled down by step */
static jobject outBmp;        /* global ref: ow x oh bitmap drawn to the Surface */
static eye_color eye = { EC_NOCHANGE };

JNIEXPORT jint BASE(NDKInit)(JNIEnv *env, jclass cls, jint w, jint h, jint procW, jint r, jint flipH, jobject surface, jobject watermark)
{
    free(frame), free(gray), free(wm);
    frame = wm = NULL, gray = NULL, haveFrame = nfaces = 0;
    if (outBmp) (*env)->DeleteGlobalRef(env, outBmp), outBmp = NULL;
    if (w <= 0 || h <= 0 || (w | h) & 1) return 1;
    if (r != 0 && r != 90 && r != 180 && r != 270) return 2;
    fw = w, fh = h, rot = r, flip = flipH;
    ow = r % 180 ? h : w, oh = r % 180 ? w : h;
    step = procW > 0 && procW < w ? w / procW : 1;
    frame = malloc(sizeof(jint) * ow * oh);
    gray = malloc((ow / step) * (oh / step));
    if (!frame || !gray) {
        free(frame), free(gray), frame = NULL, gray = NULL;
        return 3;
    }
    if (watermark) wm = ec_get_pixels(env, watermark, &wmw, &wmh);
    return 0;
}

/* Shows the frame on the Surface; a Surface that can't be drawn (e.g. under Robolectric) is skipped. */
static void draw(JNIEnv *env, jobject surface)
{
    if (!outBmp) {
        jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap"), cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
        jobject cfg = (*env)->GetStaticObjectField(env, cc, (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
        jobject b = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), ow, oh, cfg);
        if (ec_threw(env) || !b) return;
        outBmp = (*env)->NewGlobalRef(env, b);
    }
    if (ec_set_pixels(env, outBmp, frame, ow, oh)) return;
    jclass sc = (*env)->GetObjectClass(env, surface);
    jobject canvas = (*env)->CallObjectMethod(env, surface, (*env)->GetMethodID(env, sc, "lockCanvas",
        "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;"), NULL);
    if (ec_threw(env) || !canvas) return;
    jclass cc = (*env)->GetObjectClass(env, canvas);
    int cw = (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, cc, "getWidth", "()I"));
    int ch = ec_threw(env) ? 0 : (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, cc, "getHeight", "()I"));
    if (!ec_threw(env) && cw > 0 && ch > 0) {
        (*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, cc, "scale", "(FF)V"), (float)cw / ow, (float)ch / oh);
        if (!ec_threw(env))
            (*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, cc, "drawBitmap",
                "(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V"), outBmp, 0.f, 0.f, NULL);
        ec_threw(env);
    }
    (*env)->CallVoidMethod(env, surface, (*env)->GetMethodID(env, sc, "unlockCanvasAndPost", "(Landroid/graphics/Canvas;)V"), canvas);
    ec_threw(env);
}

/* Writes the frame into d as I420 (19: Y, U, V planes) or NV12 (21: Y, then UV pairs). */
static void to_yuv(unsigned char *d)
{
    int n = ow * oh, cs = encFmt == 19 ? 1 : 2;
    unsigned char *u = d + n, *v = encFmt == 19 ? u + n / 4 : u + 1;
    for (int y = 0; y < oh; y++)
        for (int x = 0; x < ow; x++) {
            jint c = frame[y * ow + x];
            float R = ec_r(c), G = ec_g(c), B = ec_b(c);
            d[y * ow + x] = ec_c255(ec_luma(c));
            if (!((x | y) & 1)) {
                int i = ((y / 2) * (ow / 2) + x / 2) * cs;
                u[i] = ec_c255(128 - 0.169f * R - 0.331f * G + 0.5f * B);
                v[i] = ec_c255(128 + 0.5f * R - 0.419f * G - 0.081f * B);
            }
        }
}

/* 0 ok, 1 not initialised, 2 yuv missing or shorter than an NV21 frame, 3 yuv not readable.
 * The tracker runs on every frame; flags bit 1 (a fresh detection) means nothing to the stand-in. */
JNIEXPORT jint LIVE(jniProcessFrame)(JNIEnv *env, jclass cls, jbyteArray yuv, jobject surface, jfloat blend, jint flags)
{
    if (!frame) return 1;
    if (!yuv || (*env)->GetArrayLength(env, yuv) < fw * fh * 3 / 2) return 2;
    unsigned char *b = (unsigned char *)(*env)->GetByteArrayElements(env, yuv, NULL);
    if (!b) return 3;
    /* NV21 (full range) to ARGB: mirrored top to bottom (the sensor's y) when flip, then rotated clockwise by rot */
    for (int oy = 0; oy < oh; oy++)
        for (int ox = 0; ox < ow; ox++) {
            int sx, sy;
            switch (rot) {
            case 90: sx = oy, sy = fh - 1 - ox; break;
            case 180: sx = fw - 1 - ox, sy = fh - 1 - oy; break;
            case 270: sx = fw - 1 - oy, sy = ox; break;
            default: sx = ox, sy = oy;
            }
            if (flip) sy = fh - 1 - sy;
            unsigned char *vu = b + fw * fh + (sy / 2) * fw + (sx & ~1);
            float Y = b[sy * fw + sx], V = vu[0] - 128, U = vu[1] - 128;
            frame[oy * ow + ox] = ec_rgb(Y + 1.402f * V, Y - 0.344f * U - 0.714f * V, Y + 1.772f * U);
        }
    int gw = ow / step, gh = oh / step;
    for (int y = 0; y < gh; y++)
        for (int x = 0; x < gw; x++) {
            jint c = frame[y * step * ow + x * step];
            gray[y * gw + x] = (77 * ec_r(c) + 150 * ec_g(c) + 29 * ec_b(c)) >> 8;
        }
    tracked_face faces[MAXFACES];
    nfaces = facetracker_track(gray, gw, gh, faces, MAXFACES);
    nfaces = nfaces < 0 ? 0 : nfaces > MAXFACES ? MAXFACES : nfaces;
    for (int i = 0; i < nfaces; i++)
        for (int e = 0; e < 2; e++) {
            float p[12];
            for (int j = 0; j < 12; j++) p[j] = faces[i].eye[e][j] * step;
            ec_recolor_eye(frame, ow, oh, p, 1.f, &eye, blend);
        }
    if (wm) /* bottom-right corner, by the watermark's alpha */
        for (int y = 0; y < wmh; y++)
            for (int x = 0; x < wmw; x++) {
                int dx = ow - wmw + x, dy = oh - wmh + y;
                jint c = wm[y * wmw + x];
                if (dx >= 0 && dy >= 0) frame[dy * ow + dx] = ec_mix(frame[dy * ow + dx], c, ((c >> 24) & 255) / 255.f);
            }
    haveFrame = 1;
    if (surface) draw(env, surface);
    if (encFmt) to_yuv(b);
    (*env)->ReleaseByteArrayElements(env, yuv, (jbyte *)b, encFmt ? 0 : JNI_ABORT);
    return 0;
}

/* 0 ok, 1 no frame yet, 2 bitmap size differs from the frame, 3 null bitmap or pixels not written */
JNIEXPORT jint BASE(CaptureImage)(JNIEnv *env, jclass cls, jobject bmp)
{
    int w, h;
    if (!haveFrame) return 1;
    if (ec_bitmap_size(env, bmp, &w, &h)) return 3;
    if (w != ow || h != oh) return 2;
    return ec_set_pixels(env, bmp, frame, ow, oh) ? 3 : 0;
}

JNIEXPORT jint BASE(TrackingFace)(JNIEnv *env, jclass cls) { return nfaces; }

JNIEXPORT jint BASE(NeonType)(JNIEnv *env, jclass cls) { return 0; }

/* 19 COLOR_FormatYUV420Planar, 21 COLOR_FormatYUV420SemiPlanar: 0; anything else: 1 (no write-back) */
JNIEXPORT jint BASE(SetEncoderPixelFormat)(JNIEnv *env, jclass cls, jint fmt)
{
    encFmt = fmt == 19 || fmt == 21 ? fmt : 0;
    return encFmt ? 0 : 1;
}

/* All bytes of an asset (AssetManager.open + InputStream.read), malloc'd; NULL on failure. */
static unsigned char *read_asset(JNIEnv *env, jobject am, jstring name, size_t *len)
{
    *len = 0;
    if (!am || !name) return NULL;
    jobject in = (*env)->CallObjectMethod(env, am, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am), "open",
        "(Ljava/lang/String;)Ljava/io/InputStream;"), name);
    if (ec_threw(env) || !in) return NULL;
    jclass ic = (*env)->GetObjectClass(env, in);
    jmethodID rd = (*env)->GetMethodID(env, ic, "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    unsigned char *buf = malloc(1);
    for (jint n; chunk && buf;) {
        n = (*env)->CallIntMethod(env, in, rd, chunk);
        if (ec_threw(env)) { free(buf), buf = NULL; break; }
        if (n < 0) break;
        unsigned char *nb = realloc(buf, *len + n + 1);
        if (!nb) free(buf);
        else (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)nb + *len), *len += n;
        buf = nb;
    }
    ec_threw(env);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, ic, "close", "()V"));
    ec_threw(env);
    return chunk ? buf : (free(buf), NULL);
}

/* 0 ok, 1 detector model not read, 2 align model not read, 3 the tracker refused them */
JNIEXPORT jint BASE(jniFaceTrackerInitAsset)(JNIEnv *env, jclass cls, jstring detector, jstring align, jobject am)
{
    size_t dl, al;
    unsigned char *d = read_asset(env, am, detector, &dl), *a = d ? read_asset(env, am, align, &al) : NULL;
    int r = !d ? 1 : !a ? 2 : facetracker_init(d, dl, a, al) ? 3 : 0;
    free(d), free(a);
    return r;
}

/* 0 ok, 1 no texture (null or unreadable bitmap; the eye setting is left as it was) */
JNIEXPORT jint LIVE(jniSetEyeColorBitmap)(JNIEnv *env, jclass cls, jobject bmp, jboolean preserve)
{
    int w, h;
    jint *t = ec_get_pixels(env, bmp, &w, &h);
    if (!t) return 1;
    free(eye.tex);
    eye = (eye_color){ EC_COPY, preserve, 0, 0, 0, t, w, h };
    return 0;
}

JNIEXPORT jint LIVE(jniSetEyeColorHSV)(JNIEnv *env, jclass cls, jint hue, jfloat sat, jfloat val, jboolean preserve)
{
    free(eye.tex);
    eye = (eye_color){ EC_NATURAL, preserve, hue, sat, val };
    return 0;
}

JNIEXPORT jint LIVE(jniSetEyeColorNone)(JNIEnv *env, jclass cls)
{
    free(eye.tex);
    eye = (eye_color){ EC_NOCHANGE };
    return 0;
}
