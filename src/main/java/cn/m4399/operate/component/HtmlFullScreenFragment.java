package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Web page over the whole screen of its activity, with the notch settings applied to it.
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base view setup, on the activity that hosts the page.
        NotchHelper.applyToActivity(getActivity());
    }

    /**
     * A translucent page keeps the window as its theme makes it.
     */
    protected boolean isTranslucent() {
        // Subclasses return true to keep the window as their theme makes it.
        return false;
    }

    /**
     * Hides the status bar of the activity, unless the page is translucent.
     */
    protected void applyFullScreen(FragmentActivity activity) {
        // The flag is added only while PackageUtils.isActivityAlive holds for the activity.
        if (!isTranslucent() && PackageUtils.isActivityAlive(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
