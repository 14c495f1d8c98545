/*
 * A single process-wide object that implements both the Host and Theme interfaces by forwarding
 * each call to a delegate. The instance is built in the nested Holder class on the first
 * getInstance call. Holder wires in a PluginHost for host data, a ThemeProxy for theme state and a
 * ChannelDemandImpl. Host methods go to host and theme methods go to theme, so results, defaults
 * and failures are whatever those delegates produce.
 */
package sharex;

import android.os.Bundle;

import com.qihoo.browser.host.inferfaces.ChannelDemand;
import com.qihoo.browser.host.inferfaces.Host;
import com.qihoo.browser.host.inferfaces.Theme;

public class HostProvider implements Host, Theme {
    private ChannelDemand channelDemand;
    /**
     * Package-visible so that Holder can assign it; it receives every Host method.
     */
    Host host;
    /**
     * Package-visible so that Holder can assign it; it receives every Theme method.
     */
    Theme theme;

    /**
     * Private, so the instance in Holder is the only one.
     */
    private HostProvider() {
    }

    /**
     * The first call triggers Holder's static initializer, which the JVM runs once under its
     * class-initialization lock.
     */
    public static HostProvider getInstance() {
        return Holder.instance;
    }

    public boolean isHostLogEnable() {
        return this.host.isHostLogEnable();
    }

    public boolean isNightMode() {
        return this.theme.isNightMode();
    }

    public String getThemeColor() {
        return this.theme.getThemeColor();
    }

    public void setNightModeBrightnessValue(int value) {
        this.theme.setNightModeBrightnessValue(value);
    }

    public int getNightModeBrightnessValue() {
        return this.theme.getNightModeBrightnessValue();
    }

    public void setThemeMode(int mode, String name) {
        this.theme.setThemeMode(mode, name);
    }

    public String getHostVersionName() {
        return this.host.getHostVersionName();
    }

    public int getHostVersionCode() {
        return this.host.getHostVersionCode();
    }

    /**
     * PluginHost maps a missing or unknown build type to RELEASE before it reaches here.
     */
    public BuildType getHostBuildType() {
        return this.host.getHostBuildType();
    }

    public Flavor getHostFlavor() {
        return this.host.getHostFlavor();
    }

    public String getHostQdasKey() {
        return this.host.getHostQdasKey();
    }

    public String getAID() {
        return this.host.getAID();
    }

    public String getIMEI() {
        return this.host.getIMEI();
    }

    public String getM1() {
        return this.host.getM1();
    }

    public String getOAID() {
        return this.host.getOAID();
    }

    public String getVerifyId() {
        return this.host.getVerifyId();
    }

    public String getM2() {
        return this.host.getM2();
    }

    public int getResourceId(int key) {
        return this.host.getResourceId(key);
    }

    public Bundle getHostMetaData() {
        return this.host.getHostMetaData();
    }

    public String getAAid() {
        return this.host.getAAid();
    }

    public String getChannel() {
        return this.host.getChannel();
    }

    public String getAndroidId() {
        return this.host.getAndroidId();
    }

    /**
     * Initialization-on-demand holder: the static block runs only when instance is first read.
     */
    static final class Holder {
        private static final HostProvider instance;

        static {
            instance = new HostProvider();
            // All delegates are set inside the static block, so no caller of getInstance can see
            // the instance before they exist.
            instance.host = new PluginHost();
            instance.theme = new ThemeProxy();
            instance.channelDemand = new ChannelDemandImpl();
        }
    }
}
