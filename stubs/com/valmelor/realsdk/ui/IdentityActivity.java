// Stands in for the SDK's real-name (identity) screen: a plain screen.
package com.valmelor.realsdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class IdentityActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("实名认证");
        setContentView(text);
    }
}
