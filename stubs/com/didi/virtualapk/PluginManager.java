// Stands in for the plug-in host's PluginManager: the only loaded plug-in is this package.
package com.didi.virtualapk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.List;

public class PluginManager {

    private final Context context;

    private PluginManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Builds a new manager on every call, unlike VirtualAPK, which keeps one shared instance.
     */
    public static PluginManager getInstance(Context base) {
        return new PluginManager(base);
    }

    /**
     * Lists only this app's own package.
     */
    public List<LoadedPlugin> getAllLoadedPlugins() throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return Collections.singletonList(new LoadedPlugin(info));
    }

    public static class LoadedPlugin {

        private final PackageInfo packageInfo;

        LoadedPlugin(PackageInfo packageInfo) {
            this.packageInfo = packageInfo;
        }

        public String getPackageName() {
            return packageInfo.packageName;
        }

        public PackageInfo getPackageInfo() {
            return packageInfo;
        }
    }
}
