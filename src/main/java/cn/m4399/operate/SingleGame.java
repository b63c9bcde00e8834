package cn.m4399.operate;

/**
 * For a game that keeps no server of its own: the SDK hands each paid order to the game, through
 * {@link cn.m4399.operate.recharge.RechargeManager#setDeliveringGoodsListener}, once.
 */
public class SingleGame {

    public interface OnDeliveringGoodsListener {
        /**
         * A paid order whose goods the game now gives the user.
         *
         * @param orderId The SDK's order id
         * @param mark    The game's mark of the order
         * @param money   The money paid for the goods, before any coupon
         */
        void onDeliveringGoods(String orderId, String mark, int money);
    }
}
