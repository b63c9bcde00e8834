/*
 * Represents one chip: a group of pay channels sharing a rank, shown with the first channel's name
 * and icon and holding every merged channel id as a leaf. ChannelChooser creates it from the first
 * channel of a rank and calls mergeLeaf for the following ones. Clicks later use firstLeaf() as
 * the order's channel id.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.HashSet;
import java.util.Set;

class ChannelRank extends ChannelItemBase implements Comparable<ChannelRank> {
    private final String id;
    public final String name;
    public final String iconUrl;
    public final int rank;
    public final String category;
    /**
     * Being a set, an id merged twice is stored once. The constructor adds the first id, so the
     * set is never empty.
     */
    private final Set<String> leaves = new HashSet<>();
    boolean inMtState;
    final boolean defaultOne;

    public ChannelRank(PayChannel payChannel, String channelId) {
        id = payChannel.id;
        leaves.add(payChannel.id);
        name = payChannel.shortName;
        iconUrl = payChannel.iconUrl;
        rank = payChannel.rank;
        category = payChannel.description;
        inMtState = payChannel.inMaintenance;
        // True only when the first channel's id equals the given id; a null id gives false.
        defaultOne = id.equals(channelId);
    }

    /**
     * A leaf counts as supported when the pay params report canUseCoupon for its id.
     */
    private boolean isLeafSupported(String id) {
        return RechargeManager.getInstance().getPayParams().canUseCoupon(id);
    }

    public void mergeLeaf(PayChannel payChannel) {
        leaves.add(payChannel.id);
        // The group stays in maintenance only while every merged channel is, so one active channel
        // clears the flag for good.
        inMtState = inMtState && payChannel.inMaintenance;
    }

    public boolean hasLeaf(String id) {
        return leaves.contains(id);
    }

    public boolean hasSupportedLeaf() {
        for (String id : leaves) {
            if (isLeafSupported(id)) {
                return true;
            }
        }
        return false;
    }

    public String firstLeaf() {
        // The constructor always adds one id, so next() cannot fail. Which id comes first follows
        // HashSet iteration order.
        return leaves.iterator().next();
    }

    public boolean isInMtState() {
        return inMtState;
    }

    @Override
    public int compareTo(@NonNull ChannelRank o) {
        // Example: rank 2 against rank 5 gives -3, so lower ranks sort first.
        return rank - o.rank;
    }

    @Override
    protected void bindView(View view) {
        ((TextView) view.findViewById(ResourceUtils.getIdByName("m4399_pay_chip_name"))).setText(name);
        ((NetworkImageView) view.findViewById(ResourceUtils.getIdByName("m4399_pay_chip_ico"))).setImageUrl(iconUrl);
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelRank{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + iconUrl + '\'' +
                ", rank=" + rank +
                ", inMtState=" + inMtState +
                ", supported=" + hasSupportedLeaf() +
                ", defaultOne=" + defaultOne +
                ", leaves=" + leaves +
                '}';
    }
}
