/*
 * Last step of the url check chain, run after the main login url failed and the backup url was
 * probed. A reachable backup url goes to the caller of validateMainUrl. Otherwise that caller gets
 * a failure with code 23 and the url error string, which deliverResult passes through unchanged.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

class BackupUrlValidateCallback implements ResultCallback<Void> {
    final UrlValidateCallback outer;

    BackupUrlValidateCallback(UrlValidateCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            outer.callback.onResult(new AlResult<>(AlResult.OK, outer.backupUrl));
        } else {
            outer.callback.onResult(new AlResult<String>(23
                    , false, ResourceUtils.getStringId("m4399_ope_account_url_error")));
        }
    }
}
