package com.cmic.gen.sdk.view;

/**
 * Stand-in for the China Mobile one-key login SDK's style of its own pages, which cannot be had
 * here: the values ViewUtils reads. Sizes are in dp, the text size in sp.
 */
public interface UiStyle {
    int getLinkColor();

    int getTitleTextColor();

    int getTitleTextSize();

    int getTitleBarColor();

    int getBackButtonWidth();

    int getBackButtonHeight();
}
