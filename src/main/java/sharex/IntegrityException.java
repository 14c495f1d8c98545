package sharex;

import android.util.Log;

public final class IntegrityException extends IllegalStateException {
    /**
     * Logs at construction time, whether or not the exception is ever thrown.
     */
    public IntegrityException(String msg) {
        super(msg);
        Log.e("Messenger",
                "InterfaceIntegrityException: " + msg);
    }
}
