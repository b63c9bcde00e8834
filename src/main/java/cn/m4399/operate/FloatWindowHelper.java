package cn.m4399.operate;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * The windows of the floating ball, its close strip and its prompts: small panels over the game's
 * activity, placed by x and y from the top left corner.
 */
class FloatWindowHelper {

    /**
     * The window does not take focus, so the game keeps its keys, and touches outside the view go
     * to the game.
     */
    static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // An application window rides on the activity's token, so it needs no overlay permission
        // and goes away with the activity.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // The format has an alpha channel, so the panels' translucent parts show the game beneath.
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // With LEFT|TOP, params.x and params.y are offsets from the top left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        NotchHelper.adjustLayoutParams(params);
        return params;
    }

    /**
     * @return the screen's width and height in pixels.
     */
    static Pair<Integer, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Follows the orientation: width and height swap when the screen rotates.
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }
}
