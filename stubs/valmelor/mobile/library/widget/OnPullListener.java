// Stands in for the SDK library's pull listener of CoolRefreshView.
package valmelor.mobile.library.widget;

public interface OnPullListener {
    void onRefreshing(CoolRefreshView refreshView);
}
