// Stands in for the host framework's AndroidUtils: debuggable flag, dp to px, the app's label.
package valmelor.mobile.framework.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.didi.virtualapk.Systems;

public class AndroidUtils {

    public static boolean isDebuggable() {
        return (Systems.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int dp(float dp) {
        return Math.round(dp * Systems.getContext().getResources().getDisplayMetrics().density);
    }

    public static String getLabel() {
        Context context = Systems.getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
