// Stand-in for the QQ open SDK's UIListenerManager (not served): turns QQ's activity result into a
// listener call.
package sharex;

import android.app.Activity;
import android.content.Intent;

public class QQListenerManager {

    private static final QQListenerManager INSTANCE = new QQListenerManager();

    public static QQListenerManager getInstance() {
        return INSTANCE;
    }

    /**
     * RESULT_OK calls onComplete with the result intent, RESULT_CANCELED onCancel, anything else
     * onError. Returns false without a listener.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, QQUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onError(new QQUiError(resultCode, "share failed", data == null ? null : data.toUri(0)));
        }
        return true;
    }
}
