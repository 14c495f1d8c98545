/*
 * Declares the queries the plug-in makes of the browser host: its log switch, version and build
 * type, flavor, statistics key, device and advertising identifiers, channel, metadata bundle and
 * resource ids looked up by key.
 */
package com.qihoo.browser.host.inferfaces;

import android.os.Bundle;

import sharex.BuildType;
import sharex.Flavor;

/**
 * Facts about the browser host the plug-in runs in.
 */
public interface Host {

    boolean isHostLogEnable();

    String getHostVersionName();

    int getHostVersionCode();

    BuildType getHostBuildType();

    Flavor getHostFlavor();

    String getHostQdasKey();

    String getAID();

    String getIMEI();

    String getM1();

    String getOAID();

    String getVerifyId();

    String getM2();

    int getResourceId(int key);

    Bundle getHostMetaData();

    String getAAid();

    String getChannel();

    String getAndroidId();
}
