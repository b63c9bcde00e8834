/*
 * Holds banners waiting to be shown while another is on screen, in first-in first-out order,
 * through one shared instance.
 */
package cn.m4399.operate.component;

import java.util.LinkedList;
import java.util.Queue;

public class BannerQueue {
    private final static BannerQueue INSTANCE = new BannerQueue();

    private final Queue<BannerView> queue;

    public static BannerQueue getInstance() {
        return INSTANCE;
    }

    public BannerQueue() {
        queue = new LinkedList<>();
    }

    private void offer(BannerView BannerView) {
        queue.offer(BannerView);
    }

    BannerView dequeue() {
        return queue.poll();
    }

    void clear() {
        queue.clear();
    }

    void enqueue(BannerView bannerView) {
        if (bannerView == null) return;

        // Goes to the shared instance rather than this one, so banners queued through any object
        // land in the same queue.
        BannerQueue.getInstance().offer(bannerView);
    }
}
