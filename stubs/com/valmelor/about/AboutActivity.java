// Stands in for the "about" plug-in's screen: the app's name and the plug-in's version.
package com.valmelor.about;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import valmelor.mobile.framework.utils.AndroidUtils;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("关于我们\n" + AndroidUtils.getLabel() + "\n版本 V" + Version.VERSION);
        setContentView(text);
    }
}
