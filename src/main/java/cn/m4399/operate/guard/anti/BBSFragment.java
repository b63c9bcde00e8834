/*
 * Gives the page in a full-screen web fragment a JavaScript bridge named operateSDK. Its getUser
 * call returns the current user's uid and access token, plus the configured client id, as one JSON
 * string. Each value is read from the OperateSession singleton at call time.
 */
package cn.m4399.operate.guard.anti;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Added before super.onViewCreated, so the bridge is on the web view before the superclass
        // does anything with it.
        webView.addJsInterface(new BBSJsInterface(), "operateSDK");

        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class BBSJsInterface {

        /**
         * Runs on every call from the page, so a later login or token change shows up without
         * recreating the fragment.
         */
        @JavascriptInterface
        public String getUser() {
            // The page receives this empty string, not JSON, when building the object throws
            // JSONException.
            String json = "";
            UserModel user = OperateSession.getInstance().getUserModel();
            try {
                json = new JSONStringer().object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId").value(OperateSession.getInstance().getConfig().basic.clientId)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
