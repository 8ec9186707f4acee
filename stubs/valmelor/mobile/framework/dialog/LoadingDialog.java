// Stands in for the host framework's LoadingDialog: a progress message while a call runs.
package valmelor.mobile.framework.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public class LoadingDialog extends BaseDialog {

    private String message;

    public LoadingDialog() {
        setCancelable(false);
    }

    public LoadingDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        return dialog;
    }

    // The fragment manager is gone once the screen is destroyed: nothing is left to close then.
    @Override
    public void dismiss() {
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }
}
