/*
 * Shows the customer-service web page with a native question bar under it. initViews forces
 * portrait, exposes CustomerServiceJs to the page as "android", adds the user state and game key
 * to the user agent, and then calls initInputView. initInputView wires the text watcher and the
 * send button, and registers a KeyboardLayoutListener on the activity's decor view. That listener
 * sets keyboardShown, and onTouch reads it to close the keyboard when the web view is touched.
 * onDestroy restores the configured orientation and unregisters the same listener instance, which
 * createLayoutListener keeps in layoutListener.
 */
package cn.m4399.operate.extension.ics;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import org.json.JSONObject;

public class CustomerServiceFragment extends HtmlFullScreenBackGameFragment
        implements View.OnTouchListener {

    /**
     * Set to true by KeyboardLayoutListener when the keyboard covers part of the parent; read by
     * onTouch.
     */
    boolean keyboardShown;
    /**
     * Decor view that carries the layout listener; onDestroy sets it to null, and
     * KeyboardLayoutListener then stops doing work.
     */
    View decorView;
    /**
     * Holds the exact instance that was registered, so onDestroy can remove it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private CustomerServiceJs jsBridge;

    private EditText questionInput;

    /**
     * Must run after initViews has set questionInput and jsBridge, because the listeners below
     * capture both.
     */
    private void initInputView() {
        final TextView sendButton = (TextView) rootView.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_send"));
        questionInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        questionInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only for text that is not all whitespace, so "  " keeps it
                // disabled.
                sendButton.setEnabled(!TextUtils.isEmpty(questionInput.getText().toString().trim()));
                // Tells the page about every edit, whether or not the button state changed.
                webView.evaluateJs("javascript:window.editorInputStatus();");
            }
        });

        // If the activity is not alive, no listener is added and decorView stays null, so
        // onDestroy skips the removal.
        if (PackageUtils.isActivityAlive(getActivity())) {
            decorView = getActivity().getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                    createLayoutListener(
                            rootView.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_parent")),
                            rootView.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_content"))
                    )
            );
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // JSONObject.quote escapes quotes, backslashes and newlines so the raw, untrimmed
                // text forms a valid JavaScript string literal, e.g. say "hi" becomes "say
                // \"hi\"".
                webView.evaluateJs("javascript:window.editorRenderData("
                        + JSONObject.quote(questionInput.getText().toString()) + ");");
                // Clearing the text fires the watcher, which disables the button again.
                questionInput.setText("");
                jsBridge.hideSoftInputFromWindow();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_customer_service_fragment");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        super.initViews();

        // Portrait holds only while this screen is open; onDestroy puts back the orientation from
        // the config.
        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        questionInput = (EditText) rootView.findViewById(ResourceUtils.getIdByName("m4399_ope_id_edt_question"));

        jsBridge = new CustomerServiceJs(getActivity(), questionInput);
        // The page reaches the bridge as window.android.
        webView.addJsInterface(jsBridge, "android");
        webView.appendUserAgent("State/"
                + OperateSession.getInstance().getUserModel().state
                + " GameKey/"
                + OperateCenter.getInstance().getConfig().getGameKey()
        );
        ((RelativeLayout) webView).setOnTouchListener(this);

        initInputView();
    }

    @Override
    public void onDestroy() {
        setScreenOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        // Before JELLY_BEAN (API 16) only the older removeGlobalOnLayoutListener name exists, so
        // the call is chosen by SDK level.
        if (decorView != null && layoutListener != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            } else {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            decorView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLoadError(String url, String empty) {
        super.onLoadError(url, empty);

        // Hide the question bar while the error view is shown.
        findView(ResourceUtils.getIdByName("m4399_ope_ll_question")).setVisibility(View.GONE);

        // Tapping the error area shows the web view and the question bar again and reloads
        // entryUrl.
        errorView.findViewById(ResourceUtils.getIdByName("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RelativeLayout) webView).setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);

                        // Show the question bar again before reloading.
                        findView(ResourceUtils.getIdByName("m4399_ope_ll_question"))
                                .setVisibility(View.VISIBLE);

                        webView.loadUrl(entryUrl);
                    }
                });
    }

    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final View root,
                                                                         final View window) {
        // The listener is stored before it is returned, so the instance that gets registered is
        // the one onDestroy removes.
        layoutListener = new KeyboardLayoutListener(this, root, window);
        return layoutListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (keyboardShown) {
            jsBridge.hideSoftInputFromWindow();
        }

        // Returning false leaves the event unconsumed, so the web view still handles the touch as
        // usual.
        return false;
    }
}
