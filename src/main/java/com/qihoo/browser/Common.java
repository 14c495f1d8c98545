package com.qihoo.browser;

import sharex.HostProvider;
import sharex.StatsTracker;

/**
 * Entry points to the host bridge and the statistics.
 */
public final class Common {

    public static HostProvider getHost() {
        return HostProvider.getInstance();
    }

    public static StatsTracker getQdas() {
        return StatsTracker.getInstance();
    }

    /**
     * Debug logging follows the host's log switch.
     */
    public static boolean debug() {
        return HostProvider.getInstance().isHostLogEnable();
    }
}
