package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;

/**
 * The game's activities of the config (dujia.activity): opened in the game box, or as a web page.
 */
public class DujiaActivityManager {
    /**
     * Created eagerly and holds no state; the config is read fresh on each call.
     */
    private static final DujiaActivityManager instance = new DujiaActivityManager();

    public static DujiaActivityManager getInstance() {
        return instance;
    }

    private ConfigModel.DuJiaConfig config() {
        return OperateSession.getInstance().getConfig().dujia;
    }

    private ConfigModel.DuJiaActivity find(String id) {
        for (ConfigModel.DuJiaActivity activity : config().activityList) {
            // A null id argument matches nothing; an activity whose id is null throws here.
            if (activity.id.equals(id)) return activity;
        }
        return null;
    }

    public boolean isEnabled() {
        return config().activitySwitched;
    }

    public boolean hasActivities() {
        return isEnabled() && !config().activityList.isEmpty();
    }

    /**
     * Opens the activity with the id; an unknown id opens the game's home in the game box.
     */
    public void jumpToActivity(Activity context, String id) {
        // When switched off, nothing opens and no event is reported.
        if (!isEnabled()) return;
        ConfigModel.DuJiaActivity activity = find(id);
        if (activity == null) {
            // For an unknown id, an event is reported only when the page opened in the game box.
            launcher(GameboxEvents.GAMEBOX_HOME_ACTIVITY_EVENT, null).withWebsite().showOnUiThread(context);
        } else if (activity.type == ConfigModel.DuJiaActivity.TYPE_URL) {
            // A URL activity reports only when the page opened in the browser.
            launcher(null, GameboxEvents.WAP_ACTIVITY_EVENT).withHtmlUrl(activity.url).showOnUiThread(context);
        } else {
            // Non-URL activities need a numeric id; otherwise parseInt throws
            // NumberFormatException.
            launcher(GameboxEvents.GAMEBOX_ACTIVITY_EVENT, GameboxEvents.WAP_ACTIVITY_EVENT)
                    .withActivityDetail(Integer.parseInt(activity.id), activity.url)
                    .withHtmlUrl(activity.url).showOnUiThread(context);
        }
    }

    /**
     * Answers whether the id is one of the config's activities: SUCCESS with its url, else FAILED.
     */
    public void checkActivityCode(String gameUid, String id, OpeResultListener listener) {
        Logger.debugFormat("check activity %s for %s", id, gameUid);
        // When switched off, every id fails, even one that is in the list.
        ConfigModel.DuJiaActivity activity = isEnabled() ? find(id) : null;
        if (listener != null) {
            listener.onResult(activity != null ? AlResult.SUCCESS : AlResult.FAILED,
                    activity != null ? activity.url : "");
        }
    }

    /**
     * A game box launcher that reports where the page opened: in the game box, or as a web page.
     */
    static GameBoxLauncher launcher(final String boxEvent, final String wapEvent) {
        return new GameBoxLauncher() {
            @Override
            protected void onResultHandled(boolean resultViaBrowser) {
                String event = resultViaBrowser ? wapEvent : boxEvent;
                // A null event means that path reports nothing.
                if (event != null) GameboxEvents.reportAction(event);
            }
        };
    }
}
