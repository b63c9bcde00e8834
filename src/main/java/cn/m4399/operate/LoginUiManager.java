package cn.m4399.operate;

import android.content.Context;
import android.graphics.Color;

import com.cmic.gen.sdk.view.UiStyle;

/**
 * Gives the style of the China Mobile login pages' title bar and links: the link and bar colours
 * ViewUtils falls back to, a white 16sp title and a 24dp back button.
 */
public final class LoginUiManager {
    private static final LoginUiManager INSTANCE = new LoginUiManager();

    private final UiStyle uiStyle = new UiStyle() {
        @Override
        public int getLinkColor() {
            // The 0xFF alpha byte makes each colour opaque; without it the colour would be fully
            // transparent.
            return 0xFF0BBE06;
        }

        @Override
        public int getTitleTextColor() {
            return Color.WHITE;
        }

        @Override
        public int getTitleTextSize() {
            // In sp, as the class doc says; the button sizes below are in dp.
            return 16;
        }

        @Override
        public int getTitleBarColor() {
            return 0xFF0086D0;
        }

        @Override
        public int getBackButtonWidth() {
            return 24;
        }

        @Override
        public int getBackButtonHeight() {
            return 24;
        }
    };

    /**
     * The context is not used; every caller gets the same instance.
     */
    public static LoginUiManager get(Context context) {
        return INSTANCE;
    }

    public UiStyle getUiStyle() {
        return uiStyle;
    }
}
