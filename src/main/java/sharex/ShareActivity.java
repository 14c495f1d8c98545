/*
 * A plugin activity that, after the normal create, lets ActivityUiHelper adjust its window when
 * the helper reports itself enabled.
 */
package sharex;

import android.os.Bundle;
import android.view.Window;

import com.qihoo360.replugin.loader.a.PluginActivity;

public class ShareActivity extends PluginActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityUiHelper.isEnabled()) {
            Window window = this.getWindow();
            ActivityUiHelper.applyTo(window);
        }
    }
}
