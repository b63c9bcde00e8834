package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;

/**
 * The game's gifts of the config (dujia.gift): opened in the game box, or as a web page.
 */
public class GiftManager {
    /**
     * Created with the class, so every caller shares one manager.
     */
    private static final GiftManager instance = new GiftManager();

    public static GiftManager getInstance() {
        return instance;
    }

    /**
     * Read from the session on each call, so a newly loaded config takes effect at once.
     */
    private ConfigModel.DuJiaConfig config() {
        return OperateSession.getInstance().getConfig().dujia;
    }

    private ConfigModel.DuJiaGift find(String id) {
        for (ConfigModel.DuJiaGift gift : config().giftList) {
            if (gift.id.equals(id)) return gift;
        }
        return null;
    }

    public boolean isGiftEnabled() {
        return config().giftSwitched;
    }

    public boolean hasGifts() {
        // False while gifts are switched off, even if the list holds gifts.
        return isGiftEnabled() && !config().giftList.isEmpty();
    }

    /**
     * Opens the gift with the id; an unknown id opens the game's gift tab in the game box.
     */
    public void openGift(Activity context, String id) {
        // Switched off: nothing opens and no error is shown.
        if (!isGiftEnabled()) return;
        ConfigModel.DuJiaGift gift = find(id);
        if (gift == null) {
            DujiaActivityManager.launcher(GameboxEvents.GAMEBOX_HOME_GIFT_EVENT, null).withGiftBag().showOnUiThread(context);
        } else if (gift.type == ConfigModel.DuJiaGift.TYPE_URL) {
            DujiaActivityManager.launcher(null, GameboxEvents.WAP_GIFT_EVENT).withHtmlUrl(gift.url).showOnUiThread(context);
        } else {
            // Only URL gifts may have a non-numeric id; here parseInt throws NumberFormatException
            // for one.
            DujiaActivityManager.launcher(GameboxEvents.GAMEBOX_GIFT_EVENT, GameboxEvents.WAP_GIFT_EVENT)
                    .withGiftDetail(Integer.parseInt(gift.id)).withHtmlUrl(gift.url).showOnUiThread(context);
        }
    }

    /**
     * Answers whether the id is one of the config's gifts: SUCCESS with its url, else FAILED.
     */
    public void checkGiftCode(String gameUid, String id, OpeResultListener listener) {
        Logger.debugFormat("check gift %s for %s", id, gameUid);
        // When gifts are switched off, a known id also gives FAILED.
        ConfigModel.DuJiaGift gift = isGiftEnabled() ? find(id) : null;
        if (listener != null) {
            // A missing listener skips the answer; a failure always carries "" rather than null.
            listener.onResult(gift != null ? AlResult.SUCCESS : AlResult.FAILED, gift != null ? gift.url : "");
        }
    }
}
