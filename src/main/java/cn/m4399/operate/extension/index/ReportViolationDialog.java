package cn.m4399.operate.extension.index;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

/**
 * The page to report a violation, opened from the user centre like its other pages.
 */
public class ReportViolationDialog extends UserCenterHtmlDialog {

    /**
     * @param listener told when the page closes; may be null.
     */
    public ReportViolationDialog(FragmentActivity activity, DialogInterface.OnDismissListener listener,
                                 String title, String url) {
        super(activity, title, url);
        // A null listener sets no dismiss action.
        setOnDismissListener(listener);
    }
}
