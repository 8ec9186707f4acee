// Stands in for the host framework's BaseDialog: a DialogFragment shown on an Activity.
package valmelor.mobile.framework.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.util.DisplayMetrics;

public class BaseDialog extends DialogFragment {

    public void show(Activity activity) {
        show(activity.getFragmentManager(), getClass().getName());
    }

    // The screen's shorter side in px, so that a dialog sized from it fits either orientation.
    public int width() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // The screen's current width in px.
    public int screenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
}
