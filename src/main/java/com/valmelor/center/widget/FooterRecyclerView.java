/*
 * Keeps a list of footer views and hands it to a HeaderViewAdapter. That wrapper is built around
 * each adapter passed to setAdapter, with an empty header list.
 */
package com.valmelor.center.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView with footer rows below the adapter's items. setAdapter wraps the adapter in a
 * HeaderViewAdapter, so getAdapter returns the wrapper.
 */
public class FooterRecyclerView extends RecyclerView {

    /**
     * One list serves the view's whole lifetime, and each new wrapper is given this same list.
     */
    private final List<View> footerViews = new ArrayList<>();

    public FooterRecyclerView(Context context) {
        super(context);
    }

    public FooterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FooterRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Footers added before setAdapter are shown by the next adapter set.
     */
    public void addFooterView(View view) {
        footerViews.add(view);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // A fresh empty header list is passed each time; this view offers no way to add headers.
        super.setAdapter(new HeaderViewAdapter(adapter, new ArrayList<View>(), footerViews));
    }
}
