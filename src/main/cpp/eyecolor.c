/* Eye recolouring shared by libniceeyes and libniceeyeslive: colour math, iris mask, JNI pixel access. */
#include <stdlib.h>
#include <math.h>
#include "eyecolor.h"

static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
int ec_c255(float v) { return v <= 0 ? 0 : v >= 255 ? 255 : (int)(v + 0.5f); }

jint ec_rgb(float r, float g, float b)
{
    return (jint)(0xff000000u | (unsigned)ec_c255(r) << 16 | (unsigned)ec_c255(g) << 8 | (unsigned)ec_c255(b));
}

jint ec_mix(jint a, jint b, float t)
{
    return ec_rgb(ec_r(a) + (ec_r(b) - ec_r(a)) * t, ec_g(a) + (ec_g(b) - ec_g(a)) * t,
                  ec_b(a) + (ec_b(b) - ec_b(a)) * t);
}

float ec_luma(jint c) { return 0.299f * ec_r(c) + 0.587f * ec_g(c) + 0.114f * ec_b(c); }

/* HSV (hue in degrees, s and v 0..1) to an ARGB pixel. */
static jint hsv_rgb(float h, float s, float v)
{
    h = fmodf(h, 360.f);
    if (h < 0) h += 360.f;
    float c = v * s, x = c * (1 - fabsf(fmodf(h / 60.f, 2.f) - 1)), m = v - c, r, g, b;
    switch ((int)(h / 60.f)) {
    case 0: r = c; g = x; b = 0; break;
    case 1: r = x; g = c; b = 0; break;
    case 2: r = 0; g = c; b = x; break;
    case 3: r = 0; g = x; b = c; break;
    case 4: r = x; g = 0; b = c; break;
    default: r = c; g = 0; b = x;
    }
    return ec_rgb((r + m) * 255, (g + m) * 255, (b + m) * 255);
}

float ec_lid(const float *a, const float *m, const float *c, float x)
{
    const float *s = x < m[0] ? a : c;
    float dx = s[0] - m[0], t = fabsf(dx) < 1e-3f ? 1.f : (x - m[0]) / dx;
    return m[1] + (s[1] - m[1]) * t * t;
}

void ec_recolor_eye(jint *px, int w, int h, const float *e, float size, const eye_color *ec, float blend)
{
    if (!ec || ec->mode == EC_NOCHANGE || (ec->mode == EC_COPY && !ec->tex) || blend <= 0) return;
    float cx = e[8], cy = e[9], R = hypotf(e[10] - cx, e[11] - cy) * size;
    if (R < 0.5f) return;
    int x0 = (int)fmaxf(0, cx - R - 2), x1 = (int)fminf(w - 1, cx + R + 2);
    int y0 = (int)fmaxf(0, cy - R - 2), y1 = (int)fminf(h - 1, cy + R + 2);
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            float fx = x + 0.5f, fy = y + 0.5f;
            /* soft edges of 1.5 px: the circle, below the upper lid, above the lower lid */
            float m = clamp01((R - hypotf(fx - cx, fy - cy)) / 1.5f + 0.5f);
            if (m <= 0) continue;
            m *= clamp01((fy - ec_lid(e, e + 2, e + 4, fx)) / 1.5f + 0.5f)
               * clamp01((ec_lid(e, e + 6, e + 4, fx) - fy) / 1.5f + 0.5f);
            if (m <= 0) continue;
            jint *p = px + y * w + x, t;
            if (ec->mode == EC_NATURAL) {
                float v = ec->val;
                if (ec->preserve) {
                    int mx = ec_r(*p) > ec_g(*p) ? ec_r(*p) : ec_g(*p);
                    v = (mx > ec_b(*p) ? mx : ec_b(*p)) / 255.f;
                }
                t = hsv_rgb(ec->hue, ec->sat, v);
            } else {
                int tx = (int)(((fx - cx) / R * 0.5f + 0.5f) * ec->tw), ty = (int)(((fy - cy) / R * 0.5f + 0.5f) * ec->th);
                tx = tx < 0 ? 0 : tx >= ec->tw ? ec->tw - 1 : tx;
                ty = ty < 0 ? 0 : ty >= ec->th ? ec->th - 1 : ty;
                t = ec->tex[ty * ec->tw + tx];
                if (ec->preserve) {
                    float lp = ec_luma(*p), lt = ec_luma(t), k = lp / (lt < 1 ? 1 : lt);
                    t = lt < 1 ? ec_rgb(lp, lp, lp) : ec_rgb(ec_r(t) * k, ec_g(t) * k, ec_b(t) * k);
                }
            }
            *p = ec_mix(*p, t, clamp01(blend) * m);
        }
}

int ec_threw(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

int ec_bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
    if (!bmp) return -1;
    jclass c = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    if (ec_threw(env)) return -1;
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    return ec_threw(env) || *w <= 0 || *h <= 0 ? -1 : 0;
}

/* Bitmap.getPixels / setPixels(int[], offset, stride, x, y, w, h) */
static int pixels(JNIEnv *env, jobject bmp, const char *name, jintArray a, int w, int h)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, m, a, 0, w, 0, 0, w, h);
    return ec_threw(env) ? -1 : 0;
}

jint *ec_get_pixels(JNIEnv *env, jobject bmp, int *w, int *h)
{
    if (ec_bitmap_size(env, bmp, w, h)) return NULL;
    jintArray a = (*env)->NewIntArray(env, *w * *h);
    if (!a) { ec_threw(env); return NULL; }
    jint *px = NULL;
    if (!pixels(env, bmp, "getPixels", a, *w, *h) && (px = malloc(sizeof(jint) * *w * *h)))
        (*env)->GetIntArrayRegion(env, a, 0, *w * *h, px);
    (*env)->DeleteLocalRef(env, a);
    return px;
}

int ec_set_pixels(JNIEnv *env, jobject bmp, const jint *px, int w, int h)
{
    jintArray a = (*env)->NewIntArray(env, w * h);
    if (!a) { ec_threw(env); return -1; }
    (*env)->SetIntArrayRegion(env, a, 0, w * h, px);
    int r = pixels(env, bmp, "setPixels", a, w, h);
    (*env)->DeleteLocalRef(env, a);
    return r;
}
