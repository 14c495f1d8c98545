// Stand-in for the QQ open SDK's QzoneShare (not served): starts QQ's share screen for a QZone
// share, for a result.
package sharex;

import android.app.Activity;
import android.os.Bundle;

public class QZoneSharer {

    /** The SDK's request code of a QZone share. */
    public static final int REQUEST_QZONE_SHARE = 10104;

    private final QQToken token;

    public QZoneSharer(QQToken token) {
        this.token = token;
    }

    public void shareToQzone(Activity activity, Bundle params, QQUiListener listener) {
        Bundle bundle = new Bundle(params);
        bundle.putString("share_to", "qzone");
        QQClient.startShare(activity, bundle, token, REQUEST_QZONE_SHARE);
    }
}
