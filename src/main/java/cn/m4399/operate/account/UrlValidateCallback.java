/*
 * Handles the main-url probe for OauthRequester.validateMainUrl. A reachable main url goes to the
 * caller at once. Otherwise the backup url is probed, and BackupUrlValidateCallback reads the
 * caller and the backup url back from this object to answer.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class UrlValidateCallback implements ResultCallback<Void> {
    final OauthRequester requester;
    final ResultCallback<String> callback;
    final String mainUrl;
    final String backupUrl;

    UrlValidateCallback(OauthRequester requester, ResultCallback<String> callback,
                        String mainUrl, String backupUrl) {
        this.requester = requester;
        this.callback = callback;
        this.mainUrl = mainUrl;
        this.backupUrl = backupUrl;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            callback.onResult(new AlResult<>(AlResult.OK, mainUrl));
        } else {
            requester.validateUrl("login.web.validate_backup", backupUrl, new BackupUrlValidateCallback(this));
        }
    }
}
