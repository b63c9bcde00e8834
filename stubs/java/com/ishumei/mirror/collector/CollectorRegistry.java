package com.ishumei.mirror.collector;

/**
 * Stand-in for the Ishumei anti-fraud SDK's sensor collector registry, which cannot be had here.
 * No collector is registered, so getCollector gives null.
 */
public final class CollectorRegistry {
    private static final CollectorRegistry INSTANCE = new CollectorRegistry();

    public static CollectorRegistry getInstance() {
        return INSTANCE;
    }

    public Collector getCollector(String id) {
        return null;
    }

    public interface Collector {
        void configure(int count, int interval);

        void start();

        void prepare(String sessionId);

        void finish();
    }
}
