// Stand-in for the RePlugin plug-in framework's plug-in description, as RePlugin.getPluginInfo
// returns it: only the name and the package name.
package com.qihoo360.replugin;

public class PluginInfo {

    private final String name;
    private final String packageName;

    public PluginInfo(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
