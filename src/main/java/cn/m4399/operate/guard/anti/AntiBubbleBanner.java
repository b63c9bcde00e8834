/*
 * Builds a countdown banner for a bubble notice and shows it. It inflates the banner layout and
 * fills its text view with the notice content, adding a clickable link when one is given. It then
 * sets the width and horizontal offset before showing the banner; link clicks go to the caller's
 * callback.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.BubbleNotice;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.BannerView;
import cn.m4399.operate.component.NavigationBarHelper;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;

class AntiBubbleBanner {

    /**
     * If the layout has no content view, nothing is bound and the banner is returned without being
     * shown; otherwise it is already showing when returned.
     */
    static BannerView createBubbleBanner(Activity activity, BubbleNotice item, ResultCallback<String> resultCallback) {

        final BannerView notice = BannerView.create();
        View bannerView = OperateSdk.inflateView(ResourceUtils.getLayoutId("m4399_ope_banner_anti_bubble"));
        notice.setView(bannerView);
        // 内容
        AlignTextView atvContent = bannerView.findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_content"));
        if (atvContent != null) {
            atvContent.setOnALabelClick(resultCallback);

            LinkInfo link = item.link;
            String beVersionTip = item.content;
            // The anchor is added only when both url and text are non-empty, so with either one
            // empty only the plain content appears; a click on it goes to the label listener set
            // above.
            if (StringUtils.isAllNotEmpty(link.url, link.text)) {  // 有链接时追加可点击标签
                beVersionTip = item.content + "  <a href='customonclick:" + link.url + "' style='color:#ffa92d'>" + link.text + "</a>";
            }
            atvContent.bindContent(beVersionTip, ResourceUtils.getColorId("m4399_ope_color_ffffff"), 2.5f, 13);

            long dismissDelayMs = item.duration;
            // duration is multiplied by 1000 before it is used as the countdown, so a duration of
            // 5 becomes 5000.
            notice.setNegativeCountdown(item.negativeText, dismissDelayMs * 1000);
            int barWidth = activity.getResources().getDimensionPixelOffset(ResourceUtils.getDimenId("m4399_ope_banner_width"));
            int barX;
            if (OperateCenter.getInstance().getConfig().isPortrait() && NotchHelper.getStatusBarHeight() == 0) {
                // 竖屏且无刘海时不偏移
                barX = 0;
            } else {
                // 否则按导航栏高度偏移
                barX = NavigationBarHelper.getNavBarHeight(false, activity);
            }
            notice
                    .setWidth(barWidth).setX(barX).show(true);
        }
        return notice;
    }
}
