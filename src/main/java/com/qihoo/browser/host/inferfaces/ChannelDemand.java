package com.qihoo.browser.host.inferfaces;

/**
 * The host's per-channel switches. Nothing calls them through this interface.
 */
public interface ChannelDemand {
}
