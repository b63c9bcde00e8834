package cn.com.chinatelecom.account.sdk;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.List;

/**
 * Stand-in for the China Telecom one-key login SDK's view settings of its auth page, which cannot
 * be had here. The page that reads them never opens on a device without a China Telecom SIM, so
 * the builder takes the settings and keeps none.
 */
public final class AuthViewConfig {

    public static final class Builder {
        public Builder setLogoView(int viewId, int resId, int width, int height, boolean hidden,
                int offsetY) {
            return this;
        }

        public Builder setPrivacyTextView(int viewId, CharSequence text) {
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleViewId) {
            return this;
        }

        public Builder setViewClickListener(List<Integer> viewIds, OnViewClickListener listener) {
            return this;
        }

        public AuthViewConfig build() {
            return new AuthViewConfig();
        }
    }
}
