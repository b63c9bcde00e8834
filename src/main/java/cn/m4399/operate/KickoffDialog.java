/*
 * Shows a confirm dialog whose positive button counts down once a second. On reaching zero, or
 * when the button is pressed, it closes, sends the close-HTML broadcast and turns off AccountApi
 * debug. show2 needs a live session activity and refuses while an earlier dialog is still showing,
 * tracked by the static shown flag that the dismiss listener clears. initView starts the timer on
 * the positive button's text, and dismiss stops it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class KickoffDialog extends ConfirmDialog {
	private final String appName;
	private final int countdown;
    private CountdownTimer timer;
    /**
     * Read and set inside the synchronized show2 and cleared on dismiss; while it is true, show2
     * opens nothing.
     */
    private static boolean shown;

    private class CountdownTimer {
        private final TextView view;
        private int remaining;

        CountdownTimer(TextView textView) {
            view = textView;

            remaining = countdown;
        }

        /**
         * With countdown 3 the button shows 3 at once, then 2 and 1 on the next ticks, and the
         * dialog dismisses on the third tick, about 3 s in.
         */
        void start() {
            final int fmtId = ResourceUtils.getStringId("m4399_ope_init_kickoff_fmt");
            view.setText(ResourceUtils.getFormattedString(fmtId, appName, remaining));
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With a countdown of 0 or less, the first tick takes neither branch. No
                    // further tick is posted, and the dialog stays until the button closes it.
                    remaining--;
                    if (remaining > 0) {
                        view.setText(ResourceUtils.getFormattedString(fmtId, appName, remaining));
                        view.postDelayed(this, 1000);
                    } else if (remaining == 0) {
                        dismiss();
                        HtmlDialogHelper.sendCloseHtmlBroadcast(OperateSession.getInstance().getActivity());
                        AccountApi.setDebugEnabled(false);
                    }
                }
            }, 1000);
        }

        /**
         * Passing null clears every pending callback and message on the view's handler, including
         * the next tick. With no handler, nothing is removed.
         */
        void stop() {
            Handler handler = view.getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    static synchronized void show2(String title, String button, int countdown) {
        final Activity activity = OperateSession.getInstance().getActivity();
        if (!PackageUtils.isActivityAlive(activity)) return;

        if (shown) {
            return;
        }

        KickoffDialog dialog = new KickoffDialog(activity, title, button, countdown);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shown = false;
            }
        });
        dialog.show();

        shown = true;
    }

    /**
     * The button label is also stored as appName, the first argument of the countdown format.
     */
    public KickoffDialog(final Activity activity, String title, String button, int countdown) {
		super(
			activity,
			new AbsDialog.Params()
				.setTitle2(title)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // Pressing does the same cleanup as the countdown reaching zero, then
                        // dismisses.
                        HtmlDialogHelper.sendCloseHtmlBroadcast(activity);
                        AccountApi.setDebugEnabled(false);

                        dialog.dismiss();
					}
				})
		);

		appName = button;
		this.countdown = countdown;
		setOwnerActivity(activity);
	}

	@Override
	public void dismiss() {
        // The timer stops first so no pending tick runs after dismissal; timer is only created in
        // initView.
        timer.stop();
		super.dismiss();
	}

	@Override
	protected void initView() {
		super.initView();

		// Looked up by resource name after super.initView; the countdown rewrites this view's text
		// on every tick.
		final TextView tvPositive = (TextView) findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"));
        timer = new CountdownTimer(tvPositive);
        timer.start();
	}
}
