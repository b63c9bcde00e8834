package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.OperateSession;

/**
 * 登录辅助类。
 */
public class LoginHelper {
    /**
     * 获取 {@link LoginHelper} 单例
     *
     * @return 一个 {@link LoginHelper} 的唯一实例
     */
    @NonNull
    public static LoginHelper getInstance() {
        // The holder class creates the instance lazily and thread-safely on first use.
        return InstanceHolder.instance;
    }

    private LoginHelper() {
    }

    /**
     * 登录页面是否可用
     *
     * @return 配置中关闭时返回 false，否则返回 true
     */
    public boolean isEnabled() {
        return OperateSession.getInstance().getConfig().dujia.circleSwitched;
    }

    /**
     * 打开登录页面
     *
     * @param activity 用来打开页面的 Activity
     */
    public void openPage(@NonNull Activity activity) {
        // Checked on every call, so a change to the config takes effect without a restart.
        if (!isEnabled()) {
            return;
        }

        new GameBoxLauncher().withForum().showOnUiThread(activity);
    }

    static class InstanceHolder {
        private final static LoginHelper instance = new LoginHelper();
    }
}
