/*
 * Upgrade description parsed from the server's JSON, extended with bookkeeping for local files.
 * isSuccess accepts a response only with code 200 and a non-empty result, and parse fills the
 * inherited UpgradeInfo fields. prepareFiles must run before getMetaFilePath or markApkReady,
 * since it sets downloadDir. It picks a full apk or a patch as the upgrade type, records which
 * local files are usable, and discards stale ones by comparing a stored md5. The mark methods
 * update those flags as files complete.
 */
package cn.m4399.operate.upgrade;

import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.File;

import org.json.JSONObject;

public class UpgradeModel extends UpgradeInfo implements ResponseParser {
    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        return new JsonChecker()
                .equalsTo(200, "code")
                .notEmpty("result")
                .check(response);
    }

    @Override
    public void parse(JSONObject jsonRsp) {
        JSONObject rsp = jsonRsp;

        id = rsp.optString("id");
        versionName = rsp.optString("version");
        versionCode = rsp.optInt("versioncode");
        // The server sends seconds; the value is stored in milliseconds for Date.
        dateline = rsp.optLong("dateline") * 1000;
        // A missing is_compel defaults to "1", so the upgrade counts as compulsory unless the
        // server says otherwise.
        isCompel = "1".equals(rsp.optString("is_compel", "1"));
        upgradeMsg = rsp.optString("applog");
        apkPackage = rsp.optString("packag");
        apkMd5 = rsp.optString("md5_file");
        apkSize = rsp.optString("size");
        apkSizeByte = rsp.optLong("size_byte"); //byte
        apkUrl = rsp.optString("downurl");

        patchUrl = rsp.optString("patch");
        patchSize = rsp.optString("patchSize");
        patchSizeByte = rsp.optLong("patchSizeByte");
        patchMd5 = rsp.optString("patchMd5");

        // Without a config object, url and the game box fields keep their earlier values.
        JSONObject cfgRsp = rsp.optJSONObject("config");
        // Add box upgrade setting
        if (cfgRsp == null) {
            return;
        }

        url = cfgRsp.optString("alt_url");
        // Both flags are true only for the value 1. A missing key gives 0 and so false.
        gameBoxUpgrade = cfgRsp.optInt("game_box_only", 0) == 1;
        gameBoxButtonVisibility = cfgRsp.optInt("game_box_show", 0) == 1;
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Copies the code and message from a result; a code of 200 later makes isOk true.
     */
    public UpgradeModel setResult(AlResult<?> result) {
        this.code = result.code();
        this.message = result.message();
        return this;
    }

    public UpgradeModel setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
        return this;
    }

    /**
     * Derives three sibling paths from downloadDir and the package name: <pkg>.apk,
     * <pkg>.apk.patch and <pkg>.meta.
     */
    void prepareFiles(String downloadDir) {
        this.downloadDir = downloadDir;
        String finalApk = downloadDir + File.separator + apkPackage + ".apk";
        String partialDownload = downloadDir + File.separator + apkPackage + ".apk.patch";

        // Prepare the latest apk or patch to upgrade (upgrade type 0: full apk, 1: patch).
        if (haveLocalApk = isApkFileValid(finalApk)) {
            upgradeType = 0;
            tempFilePath = finalApk;
        } else {
            // Local apk is not valid.
            String md5 = FileUtils.readFile(getMetaFilePath());

            // Patch available.
            if (!TextUtils.isEmpty(patchUrl)) {
                upgradeType = 1;
                // Verify the partial download md5.
                haveLocalPatch = Md5Utils.verifyFileMd5(partialDownload, patchMd5);

                // The invalid full apk is removed because the patch path replaces it.
                FileUtils.deleteFile(finalApk);
                tempFilePath = partialDownload;

                // If the stored md5 differs from the current patch md5, the partial file belongs
                // to another target. It is deleted and the new md5 is recorded.
                if (!patchMd5.equals(md5)) {
                    // Remove invalid
                    FileUtils.deleteFile(partialDownload);
                    FileUtils.writeFile(getMetaFilePath(), patchMd5);
                }
            } else {
                // No patch, use full apk.
                upgradeType = 0;
                FileUtils.deleteFile(partialDownload);
                tempFilePath = finalApk;

                // The same rule applies to a full download: a meta md5 other than apkMd5 discards
                // the old file.
                if (!apkMd5.equals(md5)) {
                    // Remove invalid
                    FileUtils.deleteFile(finalApk);
                    FileUtils.writeFile(getMetaFilePath(), apkMd5);
                }
            }
        }
    }

    /**
     * Marks as ready whichever file the chosen upgrade type downloaded.
     */
    void markPatchReady() {
        if (upgradeType == 1) {
            haveLocalPatch = true;
        } else {
            haveLocalApk = true;
        }
    }

    /**
     * Needs downloadDir from prepareFiles, and points tempFilePath back at the final apk path.
     */
    void markApkReady() {
        haveLocalApk = true;
        tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
    }

    String getMetaFilePath() {
        return this.downloadDir + File.separator + apkPackage + ".meta";
    }


    public boolean isPatchUpgrade() {
        return upgradeType == 1;
    }

    /**
     * First to verify the file integrated, second to verify content.
     *
     * @param filePath abs file path
     * @return whether the apk file is valid
     */
    boolean isApkFileValid(String filePath) {
        File apkFile = new File(filePath);
        boolean valid = apkFile.exists();

        // Check integrated by version code
        if (!valid) {
            return false;
        }

        // The checks run cheapest first: existence, then the archive's versionCode, then the md5
        // of the whole file. PackageManager returns null for an archive it cannot parse.
        PackageInfo pkgInfo = OperateSdk
                .getAppContext()
                .getPackageManager()
                .getPackageArchiveInfo(filePath, 0);
        if (pkgInfo == null || pkgInfo.versionCode != this.versionCode) {
            return false;
        }

        // Check integrated by md5
        valid = Md5Utils.verifyFileMd5(apkFile.getAbsolutePath(), this.apkMd5);

        return valid;
    }

    String getSourceDir() {
        return sourceDir;
    }

    boolean hasLocalApk() {
        return haveLocalApk;
    }

    boolean hasLocalPatch() {
        return haveLocalPatch;
    }

    public boolean isOk() {
        return this.code == 200;
    }

    boolean isNotGameBoxUpgrade() {
        return !gameBoxUpgrade;
    }

    boolean isGameBoxUpgradeWithBox() {
        // Each of the three game box checks queries PackageUtils on every call, so the result
        // follows whether the game center is installed at that moment.
        return gameBoxUpgrade && PackageUtils.isGameCenterInstalled();
    }

    boolean isGameBoxUpgradeWithoutBox() {
        return gameBoxUpgrade && !PackageUtils.isGameCenterInstalled();
    }

    @NonNull
    @Override
    public String toString() {
        return "UpgradeModel{" +
                "code=" + code +
                ", gameBoxUpgrade='" + gameBoxUpgrade + '\'' +
                ", gameBoxButtonVisibility=" + gameBoxButtonVisibility +
                ", url='" + url + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", dateline=" + dateline +
                ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + isCompel +
                ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkMd5='" + apkMd5 + '\'' +
                ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte +
                ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize +
                ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' +
                ", downloadDir='" + downloadDir + '\'' +
                ", haveLocalApk=" + haveLocalApk +
                ", haveLocalPatch=" + haveLocalPatch +
                ", tempFilePath='" + tempFilePath + '\'' +
                ", upgradeType=" + upgradeType +
                '}';
    }
}
