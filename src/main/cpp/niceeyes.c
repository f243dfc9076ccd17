/* libniceeyes: renders the photo editors' result (ActivityPhotoEditorBase natives). */
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <pthread.h>
#include "eyecolor.h"

#define FN(n) JNICALL Java_com_brirato_niceeyeslivk_ActivityPhotoEditorBase_##n

/* jniProcess runs on a background task while jniCleanup may come from the UI thread. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jint *photo, *tex[2];
static int pw, ph, tw[2], th[2];
static float pts[24]; /* pixels: [0..11] image-left eye p1..p6, [12..23] image-right eye */

JNIEXPORT jint FN(jniSetHumanImage)(JNIEnv *env, jclass cls, jobject bmp, jfloatArray p)
{
    if (!p || (*env)->GetArrayLength(env, p) < 24) return 4;
    int w, h;
    jint *px = ec_get_pixels(env, bmp, &w, &h);
    if (!px) return 3;
    pthread_mutex_lock(&lock);
    free(photo);
    photo = px, pw = w, ph = h;
    (*env)->GetFloatArrayRegion(env, p, 0, 24, pts);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint FN(jniSetEyeImage)(JNIEnv *env, jclass cls, jobject bmp, jint lr)
{
    if (lr != 0 && lr != 1) return 4;
    int w, h;
    jint *px = ec_get_pixels(env, bmp, &w, &h);
    if (!px) return 3;
    pthread_mutex_lock(&lock);
    free(tex[lr]);
    tex[lr] = px, tw[lr] = w, th[lr] = h;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Shadow band above the upper lid p1-p2-p3 of eye e: highest mid-lid (a shape-dependent arch),
 * fading out upwards, never below the lid. */
static void shadow(jint *px, const float *e, int shape, float size, jint col, float blend)
{
    float W = e[4] - e[0], H = W * size * (0.2f + 0.1f * shape), k = 2.f / (shape + 1);
    if (W < 1 || H < 1) return;
    for (int x = (int)fmaxf(0, e[0]); x <= (int)fminf(pw - 1, e[4]); x++) {
        float fx = x + 0.5f, t = (fx - e[0]) / W;
        if (t <= 0 || t >= 1) continue;
        float lid = ec_lid(e, e + 2, e + 4, fx), hh = H * powf(sinf((float)M_PI * t), k);
        for (int y = (int)fmaxf(0, lid - hh); y <= (int)fminf(ph - 1, lid); y++) {
            float d = lid - (y + 0.5f), a = blend * fminf(d / 1.5f, 1) * (1 - d / hh);
            if (d > 0 && a > 0) px[y * pw + x] = ec_mix(px[y * pw + x], col, a);
        }
    }
}

JNIEXPORT jint FN(jniProcess)(JNIEnv *env, jclass cls, jobject out, jfloatArray params)
{
    float f[22];
    int w, h, r = 0;
    if (!out) return 3;
    if (!params || (*env)->GetArrayLength(env, params) < 22) return 4;
    (*env)->GetFloatArrayRegion(env, params, 0, 22, f);
    int bg = (int)f[21];
    if ((int)f[0] < 0 || (int)f[0] > 2 || (int)f[5] < 0 || (int)f[5] > 2 || bg < 0 || bg > 2) return 4;
    if (ec_bitmap_size(env, out, &w, &h)) return 3;
    pthread_mutex_lock(&lock);
    jint *px = photo ? malloc(sizeof(jint) * pw * ph) : NULL;
    if (!photo) r = 1;
    else if (w != pw || h != ph) r = 2;
    else if (!px) r = 3;
    else {
        /* Brightness, contrast and background go to the photo first, so the irises and the
         * shadow drawn afterwards keep their colours. */
        for (int i = 0; i < pw * ph; i++) {
            float c[3] = { ec_r(photo[i]), ec_g(photo[i]), ec_b(photo[i]) };
            for (int j = 0; j < 3; j++) c[j] = (c[j] + f[19] * 255 - 128) * f[20] + 128;
            if (bg == 1) c[0] = c[1] = c[2] = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
            else if (bg == 2) {
                float R = c[0], G = c[1], B = c[2];
                c[0] = 0.393f * R + 0.769f * G + 0.189f * B;
                c[1] = 0.349f * R + 0.686f * G + 0.168f * B;
                c[2] = 0.272f * R + 0.534f * G + 0.131f * B;
            }
            px[i] = ec_rgb(c[0], c[1], c[2]);
        }
        jint shade = ec_rgb(f[13] * f[18], f[14] * f[18], f[15] * f[18]);
        for (int e = 0; e < 2; e++) {
            const float *g = f + 5 * e;
            eye_color ec = { (int)g[0], g[1] != 0, g[2], g[3], g[4], tex[e], tw[e], th[e] };
            ec_recolor_eye(px, pw, ph, pts + 12 * e, f[11], &ec, f[10]);
            if (f[12] >= 1) shadow(px, pts + 12 * e, (int)f[12], f[17], shade, f[16]);
        }
        if (ec_set_pixels(env, out, px, pw, ph)) r = 3;
    }
    pthread_mutex_unlock(&lock);
    free(px);
    return r;
}

JNIEXPORT jint FN(jniCleanup)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    free(photo), free(tex[0]), free(tex[1]);
    photo = tex[0] = tex[1] = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}
