package com.cmic.gen.sdk.d;

/**
 * Stand-in for the China Mobile one-key login SDK's log bean, which cannot be had here. DataCache
 * keeps one per request; nothing is logged into it here.
 */
public class b {
}
