package sharex;

import android.content.Context;

import com.qihoo.browser.Common;

public class DefaultThemedDialog extends ThemedDialog {

    public DefaultThemedDialog(Context context) {
        super(context);
    }

    /**
     * Checked on every call, so a later theme change is seen. False without a host.
     */
    @Override
    protected final boolean isNightMode() {
        return Common.getHost() != null && Common.getHost().isNightMode();
    }
}
