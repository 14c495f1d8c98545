/*
 * Tests the HostProvider returned by Common.getHost against host services and host classes. Theme
 * and host-manager calls go to HostServices objects. These are either registered directly,
 * published as a plug-in binder, or wrapped by TestHost.remote and registered as global binders.
 * Host facts and channel switches come from classes loaded through RePlugin.hostClassLoader, with
 * defaults when that loader is null. HostManagerClient, PluginHost and ChannelDemandImpl keep
 * static caches, so reset clears them by reflection before and after each test.
 */
package sharex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qihoo.browser.Common;
import com.qihoo.browser.host.HostServices;
import com.qihoo.browser.share.TestHost;
import com.qihoo360.replugin.RePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The host bridge. The host's own classes (BuildConfig, SystemInfo, ChannelDemand) are the
 * nested classes below, reached only through HostLoader, the host class loader a test hands to
 * RePlugin. Nothing of those names is on the class path, so every other test sees the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class HostProviderTest {

    /**
     * Values the host-facts test expects back: version name 9.1.0, code 1234, a debug build type
     * and the MINI flavor.
     */
    static class HostBuildConfig {
        static final String BUILD_TYPE = "debug";
        static final String FLAVOR = "MINI";
        static final int VERSION_CODE = 1234;
        static final String VERSION_NAME = "9.1.0";
    }

    static class HostSystemInfo {
        static String getChannel() {
            return "ch_test";
        }
    }

    static class HostChannelDemand {
        /**
         * Boxed fields can be set to null; jumpTo starts null so that the first read of that
         * switch gets no value from the host.
         */
        static Boolean iAU = true;
        static Integer badvt = 9;
        static String jumpTo = null;
    }

    static class HostLoader extends ClassLoader {
        HostLoader() {
            super(HostProviderTest.class.getClassLoader());
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // Only these three names are redirected, and every other name goes to the parent
            // loader, so the bridge's own classes still load normally.
            switch (name) {
                case "com.qihoo.browser.BuildConfig":
                    return HostBuildConfig.class;
                case "com.qihoo.browser.util.SystemInfo":
                    return HostSystemInfo.class;
                case "com.qihoo.browser.util.ChannelDemand":
                    return HostChannelDemand.class;
                default:
                    return super.loadClass(name);
            }
        }
    }

    private final HostServices.ThemeService theme = new HostServices.ThemeService();
    private final HostServices.HostManagerService hostManager = new HostServices.HostManagerService();

    /** Drops what the bridge caches (binders, host facts, switches), before and after each test. */
    @Before
    @After
    public void reset() throws Exception {
        TestHost.reset();
        RePlugin.hostClassLoader = null;
        // The cached client, the host-facts bundle and the switch map are static, so a value read
        // in one test would otherwise be returned in the next.
        setStatic(HostManagerClient.class, "instance", null);
        setStatic(PluginHost.class, "bundle", null);
        setStatic(ChannelDemandImpl.class, "cache", new HashMap<String, Object>());
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void themeAnswersFromHostService() {
        theme.nightMode = true;
        theme.themeColor = "#202124";
        HostServices.register(theme, hostManager);

        assertTrue(Common.getHost().isNightMode());
        assertEquals("#202124", Common.getHost().getThemeColor());
        Common.getHost().setNightModeBrightnessValue(40);
        Common.getHost().setThemeMode(2, "dark");
        // The setters write straight into the service's fields, and the brightness read back comes
        // from the service too.
        assertEquals(40, theme.brightness);
        assertEquals(40, Common.getHost().getNightModeBrightnessValue());
        assertEquals(2, theme.themeMode);
        assertEquals("dark", theme.themeName);
    }

    @Test
    public void withoutThemeServiceFallsBackAndConnectsLater() {
        assertFalse(Common.getHost().isNightMode());
        assertNull(Common.getHost().getThemeColor());
        Common.getHost().setNightModeBrightnessValue(40);
        Common.getHost().setThemeMode(2, "dark");
        // With no service the setters have nowhere to go, so brightness reads back 0 instead of
        // the 40 just set.
        assertEquals(0, Common.getHost().getNightModeBrightnessValue());

        // No global binder: the one the host's ".browser" plug-in publishes is fetched.
        theme.nightMode = true;
        String plugin = RuntimeEnvironment.getApplication().getPackageName() + ".browser";
        // The plug-in name is the application's package name plus .browser. The binder is removed
        // in finally so that later tests start without it.
        RePlugin.putPluginBinder(plugin, HostServices.BROWSER_HELPER, theme);
        try {
            // isNightMode returned false above and returns true now, so a missing binder is looked
            // up again on a later call rather than kept as absent.
            assertTrue(Common.getHost().isNightMode());
        } finally {
            RePlugin.putPluginBinder(plugin, HostServices.BROWSER_HELPER, null);
        }
    }

    /** The host's services live in its class loader, so the plug-in talks to them through Parcels. */
    @Test
    public void hostBindersAnswerThroughParcels() {
        theme.nightMode = true;
        theme.themeColor = "#202124";
        hostManager.resourceIds.put(7, 0x7f080011);
        RePlugin.registerGlobalBinder(HostServices.BROWSER_HELPER, TestHost.remote(theme));
        RePlugin.registerGlobalBinder(HostServices.HOST_MANAGER, TestHost.remote(hostManager));

        assertTrue(Common.getHost().isNightMode());
        assertEquals("#202124", Common.getHost().getThemeColor());
        Common.getHost().setThemeMode(2, "dark");
        assertEquals("dark", theme.themeName);
        // The request for id 7 comes back as 0x7f080011 through the Parcel. The service records
        // the caller's package name, and id 8 has no entry, so it gives 0.
        assertEquals(0x7f080011, Common.getHost().getResourceId(7));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), hostManager.lastPackageName);
        assertEquals(0, Common.getHost().getResourceId(8));
    }

    @Test
    public void hostFactsFromHostClassesElseDefaults() throws Exception {
        HostProvider host = Common.getHost();
        assertEquals("", host.getHostVersionName());
        assertEquals(0, host.getHostVersionCode());
        assertEquals(BuildType.RELEASE, host.getHostBuildType());
        assertEquals(Flavor.OFFICIAL, host.getHostFlavor());
        assertNull(host.getChannel());

        // The calls above cached the defaults in PluginHost.bundle. It is cleared before the host
        // loader is set, or the defaults would still be returned.
        setStatic(PluginHost.class, "bundle", null);
        RePlugin.hostClassLoader = new HostLoader();
        assertEquals("9.1.0", host.getHostVersionName());
        assertEquals(1234, host.getHostVersionCode());
        assertEquals(BuildType.DEBUG, host.getHostBuildType());
        assertEquals(Flavor.MINI, host.getHostFlavor());
        assertEquals("ch_test", host.getChannel());
    }

    @Test
    public void channelSwitchesCacheOnlyNonNullValues() {
        RePlugin.hostClassLoader = new HostLoader();
        ChannelDemandImpl demand = new ChannelDemandImpl();
        // iAU and badvt come from HostChannelDemand. iAUT has no host field and gives 30, and the
        // null jumpTo gives an empty string.
        assertTrue(demand.iAU());
        assertEquals(9, demand.badvt());
        assertEquals(30, demand.iAUT());
        assertEquals("", demand.jumpTo());

        HostChannelDemand.iAU = false;
        HostChannelDemand.jumpTo = "home";
        try {
            // iAU stays true because its first non-null value was cached. jumpTo was null, so it
            // was not cached; it is read again and now gives home.
            assertTrue(demand.iAU());
            assertEquals("home", demand.jumpTo());
        } finally {
            // Restores the static fields so that later tests using HostLoader see the starting
            // values.
            HostChannelDemand.iAU = true;
            HostChannelDemand.jumpTo = null;
        }
    }
}
