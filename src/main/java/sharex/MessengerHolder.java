package sharex;

import com.qihoo.messenger.Client;
import com.qihoo.messenger.replugin.ReMessenger;

public final class MessengerHolder {

    public Client client;

    private MessengerHolder() {
        client = new ReMessenger().asClient(ReMessenger.getHostPluginName());
    }

    /**
     * The instance is created when InstanceHolder is first initialized, once and thread-safely
     * through class initialization.
     */
    public static final class InstanceHolder {

        private static MessengerHolder instance = new MessengerHolder();

        public static MessengerHolder getInstance() {
            return instance;
        }
    }
}
