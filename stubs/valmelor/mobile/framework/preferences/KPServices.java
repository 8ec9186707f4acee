// Stands in for the host framework's KPServices: the SDK's SharedPreferences.
package valmelor.mobile.framework.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.didi.virtualapk.Systems;
import com.valmelor.realsdk.YDelegateSdk;

public class KPServices {

    public static SharedPreferences preference() {
        return Systems.getContext().getSharedPreferences(YDelegateSdk.PREFERENCES, Context.MODE_PRIVATE);
    }
}
