// Stands in for the host framework's ChromiumView: a plain WebView.
package valmelor.mobile.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ChromiumView extends WebView {

    public ChromiumView(Context context) {
        super(context);
    }

    public ChromiumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
