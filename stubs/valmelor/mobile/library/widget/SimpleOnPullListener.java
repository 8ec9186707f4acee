// Stands in for the SDK library's empty OnPullListener that callers override in part.
package valmelor.mobile.library.widget;

public class SimpleOnPullListener implements OnPullListener {
    @Override
    public void onRefreshing(CoolRefreshView refreshView) {
    }
}
