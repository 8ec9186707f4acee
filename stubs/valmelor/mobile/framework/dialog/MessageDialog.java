// Stands in for the host framework's MessageDialog: a message with two buttons (an AlertDialog).
package valmelor.mobile.framework.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class MessageDialog {

    private String message;
    private String positive;
    private String negative;
    private DialogInterface.OnClickListener onPositive;
    private DialogInterface.OnClickListener onNegative;

    public MessageDialog setMessage(String message, String positive, String negative) {
        this.message = message;
        this.positive = positive;
        this.negative = negative;
        return this;
    }

    public MessageDialog setListener(DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        this.onPositive = positive;
        this.onNegative = negative;
        return this;
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .show();
    }
}
