// Stands in for the SDK library's pull-to-refresh container: holds one child; a pull down at its top,
// or setRefreshing(true), starts a refresh and tells the listeners; a spinner shows while refreshing.
package valmelor.mobile.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class CoolRefreshView extends FrameLayout {
    private final List<OnPullListener> listeners = new ArrayList<>();
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private final float pullDistance = 60 * getResources().getDisplayMetrics().density;
    private ProgressBar indicator;
    private boolean refreshing;
    private float downY;

    public CoolRefreshView(Context context) {
        super(context);
    }

    public CoolRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnPullListener(OnPullListener listener) {
        listeners.add(listener);
    }

    public boolean getRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        if (indicator == null) {
            // added after the content child, so it is drawn over it
            indicator = new ProgressBar(getContext());
            addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        indicator.setVisibility(refreshing ? VISIBLE : GONE);
        boolean started = refreshing && !this.refreshing;
        this.refreshing = refreshing;
        if (started) {
            for (OnPullListener listener : new ArrayList<>(listeners)) {
                listener.onRefreshing(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
                && event.getY() - downY > touchSlop && !getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getY() - downY > pullDistance) {
            setRefreshing(true);
        }
        return true;
    }
}
