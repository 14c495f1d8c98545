// Stand-in for the RePlugin plug-in framework's activity base class for plug-in activities. In one
// process with the host it is a plain Activity.
package com.qihoo360.replugin.loader.a;

import android.app.Activity;

public class PluginActivity extends Activity {
}
