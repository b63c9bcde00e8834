package com.cmic.gen.sdk.view.a;

import android.view.View;

import com.cmic.gen.sdk.view.f;

/**
 * Stand-in for the China Mobile one-key login SDK's theme builder of its auth page, which cannot
 * be had here. The page that reads the theme never opens on a device without a China Mobile SIM,
 * so each setter takes its values, keeps none and returns the builder. The comments name the step
 * of CmAuthViewBuilder that sets them.
 */
public class b {
    /** buildLayout: page flags, theme and colour. */
    public b e(boolean value) { return this; }

    public b b(boolean value) { return this; }

    public b p(int themeId) { return this; }

    public b b(int color, boolean value) { return this; }

    /** applyPhoneStyle: phone number text size, colour and top margin. */
    public b a(int textSize, boolean value) { return this; }

    public b l(int textColor) { return this; }

    public b k(int marginTop) { return this; }

    public b j(int marginTop) { return this; }

    /** applyTextStyle: login button text, background, margins and size. */
    public b f(int textColor) { return this; }

    public b c(String backgroundName) { return this; }

    public b a(String text, int textColor, int textSize, boolean value) { return this; }

    public b e(int marginTop) { return this; }

    public b d(int marginTop) { return this; }

    public b d(int width, int height) { return this; }

    public b e(int marginLeft, int marginRight) { return this; }

    /** applyPrivacyStyle: checkbox images, size and state, privacy text and links. */
    public b b(String checkedImage) { return this; }

    public b f(String uncheckedImage) { return this; }

    public b a(String checkedImage, String uncheckedImage, int width, int height) { return this; }

    public b d(boolean checked) { return this; }

    public b a(String text, String name1, String url1, String name2, String url2, String name3,
            String url3, String name4, String url4) { return this; }

    public b a(int textSize, int textColor, int linkColor, boolean value1, boolean value2) { return this; }

    public b c(int textColor, int linkColor) { return this; }

    public b f(int width, int height) { return this; }

    public b o(int value) { return this; }

    public b c(int value) { return this; }

    public b a(String uncheckedToast) { return this; }

    public b c(boolean value) { return this; }

    /** applyTitleBar: title bar layout of the web pages, its return view, title size and colour. */
    public b a(int layoutId, String returnViewIdName) { return this; }

    public b i(int titleSize) { return this; }

    public b h(int titleColor) { return this; }

    /** inflateExtendView: the extend view. */
    public b a(View view) { return this; }

    /** attachLoadingDialog: the loading callback. */
    public b a(f loading) { return this; }
}
