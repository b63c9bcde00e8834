package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the China Telecom one-key login SDK's layout settings of its auth page, privacy
 * dialog and privacy web page, which cannot be had here. Those pages never open on a device
 * without a China Telecom SIM, so the builder takes the settings and keeps none.
 */
public final class AuthPageConfig {

    public static final class Builder {
        public Builder setAuthActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setAuthActivityViewIds(int navReturnId, int phoneId, int brandId,
                int loginButtonId, int loadingId, int loginTextId, int otherLoginId,
                int privacyCheckboxId, int privacyTextId) {
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacyTextId, int cancelId, int confirmId) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setWebviewActivityViewIds(int returnId, int progressBarId, int webViewId) {
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig();
        }
    }
}
