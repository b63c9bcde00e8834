package cn.m4399.operate.upgrade;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Asks the server whether a newer version of the game is out, naming the installed version and,
 * for a patch, the md5 of the installed APK. The result always carries a model holding its code.
 */
class UpdateChecker {
    private static final String UPGRADE_URL = "https://m.api.example/openapiv2/upgrade.html";

    /**
     * Quick check at init: the server's answer alone, without the local files.
     */
    void check(final ResultCallback<UpgradeModel> callback) {
        // Made without an md5, so the installed APK is not named.
        request(null).executeAsync(UpgradeModel.class, new ResultCallback<UpgradeModel>() {
            @Override
            public void onResult(AlResult<UpgradeModel> result) {
                callback.onResult(withModel(result));
            }
        });
    }

    /**
     * Synchronous full check; on success the local APK or patch to use is prepared in downloadDir.
     */
    static AlResult<UpgradeModel> fetch(String sourceApk, String md5, String downloadDir) {
        // Blocks the calling thread until the server answers.
        AlResult<UpgradeModel> result = withModel(request(md5).executeAs(UpgradeModel.class));
        // Safe on failure too, since withModel always gives a model.
        result.data().setSourceDir(sourceApk).setSourceMd5(md5);
        if (result.success()) {
            // Local files are prepared only when the check succeeded.
            result.data().prepareFiles(downloadDir);
        }
        return result;
    }

    private static AlResult<UpgradeModel> withModel(AlResult<UpgradeModel> result) {
        // A failed request has no data. An empty model keeps data() non-null, so callers need no
        // null check.
        UpgradeModel model = result.data() != null ? result.data() : new UpgradeModel();
        // Code, success and message are copied, and the model also keeps the whole result.
        return new AlResult<>(result.code(), result.success(), result.message(), model.setResult(result));
    }

    private static NetworkRequest request(String md5) {
        return NetworkRequest.post().setUrl(UPGRADE_URL)
                .addBodyParam("device", OperateSession.getInstance().getDeviceInfo())
                .addBodyParam("versioncode", String.valueOf(AppUtils.getVersionCode()))
                .addBodyParam("md5", md5);
    }
}
