/* Stand-in for the outside face tracker: accepts any non-empty models and finds no faces. */
#include "facetracker.h"

int facetracker_init(const unsigned char *detector, size_t detectorLen, const unsigned char *align, size_t alignLen)
{
    return detector && detectorLen && align && alignLen ? 0 : -1;
}

int facetracker_track(const unsigned char *gray, int w, int h, tracked_face *faces, int max)
{
    return 0;
}
