/*
 * Implements the Theme calls over a binder to a BrowserHelper service obtained through RePlugin.
 * Each method first calls connect, which looks up the binder once and registers a death recipient
 * that clears the service. It then calls the service only if the binder is alive. Each theme value
 * maps to the service method on page 0 that the code names, and any failure gives false, null or
 * 0, or does nothing.
 */
package sharex;

import android.os.IBinder;
import android.os.RemoteException;

import com.qihoo.browser.host.inferfaces.Theme;
import com.qihoo360.replugin.RePlugin;

public class ThemeProxy implements Theme {
    /**
     * Null until connect succeeds, and null again after the binder dies; connect and the death
     * recipient write it under the ThemeProxy.class lock.
     */
    private BrowserHelper service;

    public boolean isNightMode() {
        try {
            connect();
            // Short-circuits, so a missing or dead binder gives false without a remote call.
            return isConnected() && this.service.isPagePinned(0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getThemeColor() {
        try {
            connect();
            if (isConnected()) {
                return this.service.getPageTitle(0);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setNightModeBrightnessValue(int value) {
        try {
            connect();
            if (isConnected()) {
                this.service.setPageFlags(0, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getNightModeBrightnessValue() {
        try {
            connect();
            if (isConnected()) {
                return this.service.getPageIndex(0);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setThemeMode(int mode, String name) {
        try {
            connect();
            if (isConnected()) {
                this.service.setPageValue(0, mode, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects lazily under ThemeProxy.class with a double check. It first tries the global
     * binder, then fetches one by the host package name plus ".browser", or by ".browser" alone
     * when there is no host context. A null binder leaves service null, so every method treats the
     * proxy as disconnected and the next call tries again.
     */
    private void connect() {
        if (this.service == null) {
            synchronized (ThemeProxy.class) {
                if (this.service == null) {
                    IBinder globalBinder = RePlugin.getGlobalBinder("com.qihoo.browpf.IBrowserHelper");
                    if (globalBinder == null) {
                        String hostPackageName = RePlugin.getHostContext() != null ? RePlugin.getHostContext().getPackageName() : "";
                        globalBinder = RePlugin.fetchBinder(hostPackageName + ".browser", "com.qihoo.browpf.IBrowserHelper");
                    }
                    this.service = BrowserHelper.Stub.asInterface(globalBinder);
                    if (this.service != null) {
                        try {
                            // When the remote process dies, the recipient unlinks itself and
                            // clears service under the same lock, so the next connect builds a
                            // fresh one.
                            IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                                public final void binderDied() {
                                    synchronized (ThemeProxy.class) {
                                        if (ThemeProxy.this.service != null) {
                                            try {
                                                ThemeProxy.this.service.asBinder().unlinkToDeath(this, 0);
                                            } catch (Exception unused) {
                                            }
                                        }
                                        ThemeProxy.this.service = null;
                                    }
                                }
                            };
                            // A RemoteException here, which linkToDeath raises when the binder is
                            // already dead, is ignored; the liveness check in isConnected still
                            // guards later calls.
                            this.service.asBinder().linkToDeath(deathRecipient, 0);
                        } catch (RemoteException unused) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs both a service and a live binder, so a dead binder whose service has not yet been
     * cleared reports false.
     */
    private boolean isConnected() {
        return this.service != null && this.service.asBinder().isBinderAlive();
    }
}
