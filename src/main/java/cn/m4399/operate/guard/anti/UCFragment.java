/*
 * Gives the page in a full-screen web fragment a bridge named clientNegotiation. Its getClient
 * call describes the client to the page as JSON: platform, device model, OS release, a fixed
 * sdkName, the SDK version, the client id and supportForeignUser set to true.
 */
package cn.m4399.operate.guard.anti;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.OperateSession;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered before super.onViewCreated, so the bridge exists before the superclass uses
        // the web view.
        webView.addJsInterface(new Negotiation(), "clientNegotiation");

        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class Negotiation {

        /**
         * Builds a new object on every call. Device fields come from android.os.Build and ids from
         * OperateSession.
         */
        @JavascriptInterface
        public String getClient() {
            JSONStringer json = new JSONStringer();
            try {
                return json.object()
                        .key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(OperateSession.getVersion())
                        .key("appId").value(OperateSession.getInstance().getConfig().basic.clientId)
                        .key("appVersion").value("Android")
                        .key("supportForeignUser").value(true)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // On JSONException the page still receives a parseable empty object instead of an
                // error.
                return "{}";
            }
        }
    }
}
