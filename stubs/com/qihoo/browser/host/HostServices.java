// Stand-in for the browser host's own binder services, for whoever plays the host (the example, a
// test): the theme service (global binder "com.qihoo.browpf.IBrowserHelper") and the host manager
// (global binder "local_host_manager"). register() publishes both through RePlugin.
package com.qihoo.browser.host;

import com.qihoo360.replugin.RePlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sharex.BrowserHelper;
import sharex.HostManager;

public final class HostServices {

    public static final String BROWSER_HELPER = "com.qihoo.browpf.IBrowserHelper";
    public static final String HOST_MANAGER = "local_host_manager";

    /**
     * The host's theme as the plug-in reads it: night mode, theme colour, brightness and the last
     * theme mode set. The page argument is not used.
     */
    public static class ThemeService extends BrowserHelper.Stub {
        public volatile boolean nightMode;
        public volatile String themeColor;
        public volatile int brightness;
        public volatile int themeMode;
        public volatile String themeName;

        @Override
        public boolean isPagePinned(int page) {
            return nightMode;
        }

        @Override
        public String getPageTitle(int page) {
            return themeColor;
        }

        @Override
        public void setPageFlags(int page, int flags) {
            brightness = flags;
        }

        @Override
        public int getPageIndex(int page) {
            return brightness;
        }

        @Override
        public void setPageValue(int page, int key, String value) {
            themeMode = key;
            themeName = value;
        }
    }

    /**
     * Answers resource ids from a table; 0 when unknown. The last asking package is kept.
     */
    public static class HostManagerService extends HostManager.HostManagerStub {
        public final Map<Integer, Integer> resourceIds = new ConcurrentHashMap<>();
        public volatile String lastPackageName;

        @Override
        public int checkPermission(int permission, String packageName) {
            lastPackageName = packageName;
            Integer id = resourceIds.get(permission);
            return id == null ? 0 : id;
        }
    }

    public static void register(ThemeService theme, HostManagerService hostManager) {
        RePlugin.registerGlobalBinder(BROWSER_HELPER, theme);
        RePlugin.registerGlobalBinder(HOST_MANAGER, hostManager);
    }

    public static void unregister() {
        RePlugin.unregisterGlobalBinder(BROWSER_HELPER);
        RePlugin.unregisterGlobalBinder(HOST_MANAGER);
    }
}
