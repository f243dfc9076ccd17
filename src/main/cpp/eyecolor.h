/* Eye recolouring shared by libniceeyes (photo editor) and libniceeyeslive (live camera). */
#ifndef EYECOLOR_H
#define EYECOLOR_H
#include <jni.h>

enum { EC_COPY = 0, EC_NATURAL = 1, EC_NOCHANGE = 2 };

/* How an iris is recoloured. NATURAL: hue in degrees, sat and val 0..1; COPY: tex (tw x th ARGB). */
typedef struct {
    int mode, preserve;
    float hue, sat, val;
    jint *tex;
    int tw, th;
} eye_color;

/* Pixels are Java ARGB ints (0xAARRGGBB). */
static inline int ec_r(jint c) { return (c >> 16) & 255; }
static inline int ec_g(jint c) { return (c >> 8) & 255; }
static inline int ec_b(jint c) { return c & 255; }
int ec_c255(float v);                  /* rounded and clamped to 0..255 */
float ec_luma(jint c);                 /* 0.299 R + 0.587 G + 0.114 B */
jint ec_rgb(float r, float g, float b); /* clamps to 0..255, alpha 255 */
jint ec_mix(jint a, jint b, float t);   /* a + (b - a) * t */

/* Lid curve through the corners a, c and the lid point m (piecewise parabola, vertex at m):
 * its y at x. pts are (x, y) pairs. */
float ec_lid(const float *a, const float *m, const float *c, float x);

/* Recolours one eye in px (w x h). eye = 12 floats in pixels, p1..p6 as the contract orders them:
 * p1 left corner, p2 top lid, p3 right corner, p4 bottom lid, p5 iris centre, p6 iris edge.
 * The iris circle (radius |p6-p5| * size) is clipped to the opening between the lids. */
void ec_recolor_eye(jint *px, int w, int h, const float *eye, float size, const eye_color *ec, float blend);

/* 1 (and the exception cleared) when the last JNI call threw, else 0. */
int ec_threw(JNIEnv *env);
/* Bitmap size through JNI: 0 ok, -1 on failure (null or recycled bitmap). */
int ec_bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h);
/* Bitmap pixels through JNI: returns a malloc'd ARGB buffer (NULL on failure) and its size. */
jint *ec_get_pixels(JNIEnv *env, jobject bmp, int *w, int *h);
/* Writes w x h pixels into bmp (at least that size). 0 ok, -1 on failure. */
int ec_set_pixels(JNIEnv *env, jobject bmp, const jint *px, int w, int h);
#endif
