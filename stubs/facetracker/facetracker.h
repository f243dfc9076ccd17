/* Stand-in for the outside face tracker (face detector + landmark aligner) that libniceeyeslive calls. */
#ifndef FACETRACKER_H
#define FACETRACKER_H
#include <stddef.h>

/* One face found: per eye (0 = image-left, 1 = image-right) 12 floats, p1..p6 as (x, y) pixels of
 * the tracked image: p1/p3 the corners, p2/p4 the top/bottom lid, p5 the iris centre, p6 a point
 * on the iris edge (the layout the eye-colouring code takes). */
typedef struct {
    float eye[2][12];
} tracked_face;

/* Loads the detector and alignment models (the tracker keeps its own copy). 0 when both load. */
int facetracker_init(const unsigned char *detector, size_t detectorLen, const unsigned char *align, size_t alignLen);
/* Tracks faces in a w x h 8-bit grey image; fills at most max faces, returns how many were found. */
int facetracker_track(const unsigned char *gray, int w, int h, tracked_face *faces, int max);
#endif
