package cn.m4399.operate;

/**
 * The game's new version as the upgrade check found it, handed to the game by
 * {@link OperateApi#checkUpgrade} and back to {@link OperateApi#upgrade}. It also holds where the
 * downloaded APK or patch is kept on this device.
 */
public class UpgradeInfo {
    protected int code;
    protected String message;

    protected String id;
    protected String versionName;
    protected int versionCode;
    // Milliseconds.
    protected long dateline;
    protected boolean isCompel;
    protected String upgradeMsg;
    protected String apkPackage;
    protected String apkMd5;
    /**
     * apkSize and patchSize are text; the byte counts are in apkSizeByte and patchSizeByte.
     */
    protected String apkSize;
    protected long apkSizeByte;
    protected String apkUrl;
    protected String patchUrl;
    protected String patchSize;
    protected long patchSizeByte;
    protected String patchMd5;
    // Page of an upgrade outside the SDK (config.alt_url).
    protected String url;
    protected boolean gameBoxUpgrade;
    protected boolean gameBoxButtonVisibility;

    // The installed APK and its md5.
    protected String sourceDir;
    protected String sourceMd5;
    protected String downloadDir;
    protected boolean haveLocalApk;
    protected boolean haveLocalPatch;
    protected String tempFilePath;
    // 0: full APK, 1: patch.
    protected int upgradeType;

    public boolean isCompel() {
        return isCompel;
    }

    public String apkVersionName() {
        return versionName;
    }

    public String upgradeMsg() {
        return upgradeMsg;
    }

    public long dateline() {
        return dateline;
    }

    public long apkSizeByte() {
        return apkSizeByte;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public String apkMd5() {
        return apkMd5;
    }

    public long patchSizeByte() {
        return patchSizeByte;
    }

    public String patchUrl() {
        return patchUrl;
    }

    public String patchMd5() {
        return patchMd5;
    }

    /**
     * Bytes to download: the patch's on a patch upgrade, else the APK's.
     */
    public long upgradeSize() {
        // Any upgradeType other than 1 counts as a full APK, e.g. 0 gives apkSizeByte.
        return upgradeType == 1 ? patchSizeByte : apkSizeByte;
    }

    public String wapUrl() {
        return url;
    }

    public boolean gameBoxUpgrade() {
        return gameBoxUpgrade;
    }

    public boolean gameBoxButtonVisibility() {
        return gameBoxButtonVisibility;
    }

    public String tempFilePath() {
        return tempFilePath;
    }

    /**
     * Whether the APK or the patch is already downloaded and checked.
     */
    public boolean havePreparedFile() {
        // True when either file is there; upgradeSize still follows upgradeType, not which file is
        // present.
        return haveLocalApk || haveLocalPatch;
    }
}
