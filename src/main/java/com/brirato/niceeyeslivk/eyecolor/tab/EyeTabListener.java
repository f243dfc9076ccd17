package com.brirato.niceeyeslivk.eyecolor.tab;

/**
 * Implemented by the activity hosting the eye tabs; told which eye was tapped.
 */
public interface EyeTabListener {
    void onEyeChosen(int eyeid, int eyeset);
}
