/*
 * Builds login-screen UI pieces in code: a SpannableString whose matched phrases open dialogs when
 * tapped, and a title bar with a centered title plus either a caller-supplied view or a back
 * button. Colors, title text size and back-button size come from the UiStyle returned by
 * LoginUiManager.get(context), with fixed colors used when reading a color throws. All sizes pass
 * through dipToPx, and the screen-size helpers read the default display's metrics.
 */
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.LoginUiManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewUtils {

	@SuppressWarnings("unused")
	private static ArrayList<WeakReference<Activity>> activities;


	/**
	 * Sets a span on the first occurrence of target that shows dialog, then one span per dialogs
	 * entry (up to four) on the matching texts entry. Dialogs and texts pair by index, so texts
	 * needs at least as many entries as the dialogs used. Any exception, such as a phrase missing
	 * from text, is caught and printed, and ss is returned with whatever spans were set before it.
	 */
	public static SpannableString buildClickableText(final Context context,
			String text, String target, final ActionDialog2 dialog,
			final ArrayList<ActionDialog2> dialogs, ArrayList<String> texts) {
		SpannableString ss = new SpannableString(text);
		ClickableSpan cs = null, cs0 = null, cs1 = null, cs2 = null;
		try {
			cs = new ClickableSpan() {

				// Links are drawn without underline in the UiStyle link color, falling back to the
				// fixed color 0xFF0BBE06 if fetching that color throws.
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
					try {
						ds.setColor(LoginUiManager.get(context).getUiStyle().getLinkColor());
					} catch (Exception e) {
						ds.setColor(0xFF0BBE06);
					}
				}

				@Override
				public void onClick(View widget) {
					// The isShowing check keeps repeated taps from calling show again while the
					// dialog is already open.
					if (dialog != null && !dialog.isShowing()) {
						dialog.show();
					}
				}
			};

			// Each extra span is created only when dialogs has enough entries, so every later
			// setSpan runs with a non-null span.
			if (dialogs.size() >= 1) {
				cs0 = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
						try {
							ds.setColor(LoginUiManager.get(context).getUiStyle().getLinkColor());
						} catch (Exception e) {
							ds.setColor(0xFF0BBE06);
						}
					}

					@Override
					public void onClick(View widget) {
						if (dialogs.get(0) != null
								&& !dialogs.get(0).isShowing()) {
							dialogs.get(0).show();
						}
					}
				};
			}
			if (dialogs.size() >= 2) {
				cs1 = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
						try {
							ds.setColor(LoginUiManager.get(context).getUiStyle().getLinkColor());
						} catch (Exception e) {
							ds.setColor(0xFF0BBE06);
						}
					}

					@Override
					public void onClick(View widget) {
						if (dialogs.get(1) != null
								&& !dialogs.get(1).isShowing()) {
							dialogs.get(1).show();
						}
					}
				};
			}
			if (dialogs.size() >= 3) {
				cs2 = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
						try {
							ds.setColor(LoginUiManager.get(context).getUiStyle().getLinkColor());
						} catch (Exception e) {
							ds.setColor(0xFF0BBE06);
						}
					}

					@Override
					public void onClick(View widget) {
						if (dialogs.get(2) != null
							&& !dialogs.get(2).isShowing()) {
							dialogs.get(2).show();
						}
					}
				};
			}
			ClickableSpan cs3 = null;
			// Uses == 4 rather than >= 4, so when dialogs has five or more entries the fourth gets
			// no span.
			if (dialogs.size() == 4) {
				cs3 = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
						try {
							ds.setColor(LoginUiManager.get(context).getUiStyle().getLinkColor());
						} catch (Exception e) {
							ds.setColor(0xFF0BBE06);
						}
					}

					@Override
					public void onClick(View widget) {
						if (dialogs.get(3) != null
							&& !dialogs.get(3).isShowing()) {
							dialogs.get(3).show();
						}
					}
				};
			}
			LoginUiManager.get(context).getUiStyle();

			int startPos0 = 0, endPos0 = 0, startPos = 0, endPos = 0, startPos1 = 0, endPos1 = 0, startPos2 = 0, endPos2 = 0, startPos3, endPos3;
			String checkText0, checkText, checkText1, checkText2, checkText3;


			// If target is absent, indexOf gives -1 and setSpan throws here, so no span is set at
			// all and the catch returns plain text.
			startPos = text.indexOf(target);
			endPos = startPos + target.length();
			ss.setSpan(cs, startPos, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			if (dialogs.size() >= 1) {
				checkText0 = texts.get(0);
				startPos0 = text.indexOf(checkText0);
				endPos0 = startPos0 + checkText0.length();
				ss.setSpan(cs0, startPos0, endPos0,
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}

			// Each later phrase is searched from just past where the previous one was found, so
			// repeated phrases map to successive occurrences. Example: text "A and A", texts
			// ["A","A"]: startPos0 is 0, the search resumes at 1 and finds the second "A" at 6.
			if (dialogs.size() >= 2) {
				checkText = texts.get(0);
				startPos1 = startPos0 + checkText.length();
				checkText1 = texts.get(1);
				startPos1 = text.indexOf(checkText1, startPos1);
				endPos1 = startPos1 + checkText1.length();

				ss.setSpan(cs1, startPos1, endPos1,
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			if (dialogs.size() >= 3) {
				checkText = texts.get(1);
				startPos2 = startPos1 + checkText.length();
				checkText2 = texts.get(2);
				startPos2 = text.indexOf(checkText2, startPos2);
				endPos2 = startPos2 + checkText2.length();

				ss.setSpan(cs2, startPos2, endPos2,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			if (dialogs.size() == 4) {
				checkText = texts.get(2);
				// the search for the fourth text starts from the second text's position
				startPos3 = startPos1 + checkText.length();
				checkText3 = texts.get(3);
				startPos3 = text.indexOf(checkText3, startPos3);
				endPos3 = startPos3 + checkText3.length();

				ss.setSpan(cs3, startPos3, endPos3,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}

			return ss;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ss;
	}

	public static RelativeLayout createTitleBar(Context context,
			View customTitleView, int titleBarId, int backId, String title,
			View.OnClickListener backListener) {

		UiStyle uiStyleProvider = LoginUiManager.get(context).getUiStyle();

		RelativeLayout titleBar = new RelativeLayout(context);
		// Height is WRAP_CONTENT when a custom title view is given, otherwise a fixed 49dp
		// converted to pixels.
		RelativeLayout.LayoutParams titleBarlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				customTitleView != null ? RelativeLayout.LayoutParams.WRAP_CONTENT
						: ViewUtils.dipToPx(context, 49f));
		titleBarlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		titleBar.setLayoutParams(titleBarlp);
		// The id lets sibling views in a RelativeLayout position themselves relative to the title
		// bar.
		titleBar.setId(titleBarId);

		TextView mTitle = new TextView(context);
		RelativeLayout.LayoutParams titlelp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		titlelp.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		mTitle.setLayoutParams(titlelp);
		mTitle.setTextColor(uiStyleProvider.getTitleTextColor());
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				uiStyleProvider.getTitleTextSize());
		mTitle.setText(title);

		// With a custom view, the title is added after it so it draws on top, and no back button
		// or background color is set.
		if (customTitleView != null) {
			titleBar.addView(customTitleView);
			titleBar.addView(mTitle);
		} else {
			titleBar.addView(mTitle);
			ImageButton mBack = new ImageButton(context);
			RelativeLayout.LayoutParams backlp = new RelativeLayout.LayoutParams(
					ViewUtils.dipToPx(context, uiStyleProvider.getBackButtonWidth()),
					ViewUtils.dipToPx(context, uiStyleProvider.getBackButtonHeight()));
			backlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			backlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			backlp.setMargins(ViewUtils.dipToPx(context,12), 0, 0, 0);

			mBack.setLayoutParams(backlp);
			mBack.setId(backId);
			mBack.setOnClickListener(backListener);
			mBack.setBackgroundColor(Color.TRANSPARENT);

			titleBar.addView(mBack);
			// Falls back to the fixed color 0xFF0086D0 when the title bar color cannot be read.
			try {
				titleBar.setBackgroundColor(LoginUiManager.get(context).getUiStyle().getTitleBarColor());
			} catch (Exception e) {
				titleBar.setBackgroundColor(0xFF0086D0);
			}
			// The back icon is looked up by resource name through ResourceHelper rather than by a
			// compiled R id.
			mBack.setImageResource(ResourceHelper.getDrawableId(context, "umcsdk_return_bg"));
		}

		return titleBar;
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// If no WindowManager is available, metrics keep their default values and the method
		// returns 0.
		if (wm != null)
			wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		if (wm != null)
			wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	/**
	 * Negative values are returned unchanged, so layout constants such as MATCH_PARENT (-1) and
	 * WRAP_CONTENT (-2) pass through. Positive values are scaled by density and rounded by adding
	 * 0.5: 49dp at density 2.75 gives 134.75 + 0.5 = 135.25, truncated to 135. If resources cannot
	 * be read, the dip value is returned truncated and unscaled.
	 */
	public static int dipToPx(Context context, float dipValue) {
		if(dipValue<0){
			return (int)dipValue;
		}
		float scale;
		try {
			scale = context.getResources().getDisplayMetrics().density;
		} catch (Exception e) {
			return (int)dipValue;
		}
		return (int) (dipValue * scale + 0.5f);
	}
}
