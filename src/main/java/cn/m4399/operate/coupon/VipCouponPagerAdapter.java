/*
 * Feeds a ViewPager one page per coupon added through addCoupon. Each page is inflated from a
 * layout and filled with the coupon's name, quota and description, and the page view itself serves
 * as the pager's key object.
 */
package cn.m4399.operate.coupon;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One page per VIP coupon of the popup.
 */
class VipCouponPagerAdapter extends PagerAdapter {
    private final List<CouponItem> coupons = new ArrayList<>();

    /**
     * Fields are read with optString, so a missing key gives an empty string rather than an
     * exception.
     */
    static class CouponItem {
        final String name;
        final String quota;
        final String desc;

        CouponItem(JSONObject json) {
            name = json.optString("name");
            quota = json.optString("quota");
            desc = json.optString("desc");
        }
    }

    void addCoupon(CouponItem coupon) {
        coupons.add(coupon);
        // Tells the pager that the count changed so it lays out the new page.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The identity check works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        CouponItem coupon = coupons.get(position);
        View page = OperateSdk.inflateView(ResourceUtils.getLayoutId("m4399_ope_vip_coupon_item"));
        ((TextView) page.findViewById(ResourceUtils.getIdByName("m4399_ope_vip_coupon_name"))).setText(coupon.name);
        ((TextView) page.findViewById(ResourceUtils.getIdByName("m4399_ope_vip_coupon_quota"))).setText(coupon.quota);
        ((TextView) page.findViewById(ResourceUtils.getIdByName("m4399_ope_vip_coupon_desc"))).setText(coupon.desc);
        // The adapter must add the page to the container itself; destroyItem removes the same
        // view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
