package game;

import android.os.Build;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Part of running the game under Robolectric, not of the SDK: Robolectric's activities are not
 * associated with a display, so their getDisplay() throws where Android gives the screen the
 * activity is on. This shadow (set in robolectric.properties) gives the default display.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DisplayContext extends ShadowContextImpl {

    /**
     * Context.getDisplay exists from API 30 (R), so the shadow applies only from there.
     */
    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected Display getDisplay() {
        return ShadowDisplay.getDefaultDisplay();
    }
}
