package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Abstract fragment, which applies the notch settings to its activity.
 */
public abstract class AbsFullScreenFragment extends AbsFragment {
    /**
     * Called when the fragments view has been created and is ready to be
     * configured.
     *
     * @param view               The view.
     * @param savedInstanceState The savedInstanceState.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the superclass has set up the view, so the activity's window exists when the
        // notch settings are applied to it.
        NotchHelper.applyToActivity(getActivity());
    }
}
