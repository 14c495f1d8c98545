/*
 * Lazily binds one process-wide client to the global binder registered as "local_host_manager".
 * The client asks that binder whether the current plugin's package holds a given permission.
 */
package sharex;

import android.os.IBinder;
import android.os.RemoteException;

import com.qihoo360.replugin.RePlugin;

public class HostManagerClient {

    private static volatile HostManagerClient instance = null;

    private HostManager hostManager = null;

    private HostManagerClient(HostManager hostManager) {
        this.hostManager = hostManager;
    }

    public static HostManagerClient getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (HostManagerClient.class) {
            if (instance != null) {
                return instance;
            }

            IBinder binder = RePlugin.getGlobalBinder("local_host_manager");
            HostManager manager = HostManager.HostManagerStub.asInterface(binder);

            if (manager == null) {
                // Nothing is cached here, so the call returns null now and tries the binder again
                // on the next call.
                return null;
            }
            instance = new HostManagerClient(manager);
            return instance;
        }
    }

    public final int queryRemote(int permission) {
        try {
            if (hostManager != null) {
                return this.hostManager.checkPermission(permission, AppContextUtil.getPluginPackageName());
            }
            // Zero is returned both when no manager is held and when the remote call fails.
            return 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

}
