/*
 * Wraps a RecyclerView adapter so that fixed header views come before its rows and footer views
 * come after them. With H headers and N inner rows, outer positions 0 to H-1 are headers, H to
 * H+N-1 are inner rows shifted by H, and the rest are footers. getItemViewType packs a header or
 * footer index into the view type, and onCreateViewHolder unpacks it to pick the view. Binding
 * goes only to inner rows. Grid and staggered layouts make headers and footers span the full
 * width.
 */
package com.valmelor.center.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * 针对RecyclerView的Header和Footer适配器
 */
public class HeaderViewAdapter extends RecyclerView.Adapter {

    private RecyclerView.Adapter innerAdapter;
    private List<View> headerViews;
    private List<View> footerViews;

    public HeaderViewAdapter(RecyclerView.Adapter innerAdapter, List<View> headerViews, List<View> footerViews) {
        this.innerAdapter = innerAdapter;
        this.headerViews = headerViews;
        this.footerViews = footerViews;
    }

    /**
     * Every outer position below the header count is a header, whatever the inner adapter holds.
     */
    private boolean isHeaderPosition(int position) {
        return position < headerViews.size();
    }

    /**
     * Example with 2 headers, 5 inner rows and 1 footer: only position 7 is a footer, since 7 >= 2
     * + 5 and 7 < 2 + 1 + 5.
     */
    private boolean isFooterPosition(int position) {
        int headerCount = headerViews.size();
        int footerCount = footerViews.size();
        int adapterCount = innerAdapter.getItemCount();
        return position >= headerCount + adapterCount && position < headerCount + footerCount + adapterCount;
    }

    @Override
    public int getItemCount() {
        // Header and footer counts are read on every call, so the total follows the current sizes
        // of the lists.
        return innerAdapter.getItemCount() + headerViews.size() + footerViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        int numHeaders = headerViews.size();
        if (numHeaders > position) {
            // Marks header rows, one view type each. The inner adapter must not use view types from
            // 0x00100000 to 0x002FFFFF, or its rows get header or footer holders.
            return 0x00100000 + position;
        }
        // Always true here, because the header case has already returned.
        if (position >= numHeaders) {
            int adapterCount = innerAdapter.getItemCount();
            int adapterPosition = position - numHeaders;
            if (adapterPosition < adapterCount) {
                return innerAdapter.getItemViewType(adapterPosition);
            }
        }
        // The footer's index among the footers is added to the base. Example: 2 headers, 5 inner
        // rows, position 7 gives 0x00200000 + 0, meaning footer 0.
        return 0x00200000 + position - numHeaders - innerAdapter.getItemCount();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) lm;
            // Replaces any span lookup already on the grid. It is set only when the adapter is
            // attached, so the grid layout manager must already be on the RecyclerView by then.
            // Headers and footers take the whole span count, and every inner row takes one span.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                public int getSpanSize(int position) {
                    boolean isHeaderOrFooter = isHeaderPosition(position) || isFooterPosition(position);
                    return isHeaderOrFooter ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer holders are not bound. They show their views as given.
        int numHeaders = headerViews.size();
        if (position >= numHeaders) {
            int adapterCount = innerAdapter.getItemCount();
            int adapterPosition = position - numHeaders;
            if (adapterPosition < adapterCount) {
                innerAdapter.onBindViewHolder(holder, adapterPosition);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result;
        // Masking keeps the top twelve bits, which identify the kind of row. Example: 0x00100003
        // masks to 0x00100000, so it is header 3, and 0x00100003 - 0x00100000 = 3 indexes
        // headerViews.
        switch (viewType & 0xFFF00000) {
            case 0x00100000:
                result = new HeaderOrFooterView(headerViews.get(viewType - 0x00100000));
                break;
            case 0x00200000:
                result = new HeaderOrFooterView(footerViews.get(viewType - 0x00200000));
                break;
            // 默认获取innerAdapter的ViewHolder
            default:
                // Any other type came from the inner adapter, so that adapter creates its holder.
                result = innerAdapter.onCreateViewHolder(parent, viewType);
                break;
        }
        return result;

    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Staggered layouts have no span lookup. Full span is therefore set per holder, when its
        // view is attached, for header and footer positions.
        if (lp != null
                && lp instanceof StaggeredGridLayoutManager.LayoutParams
                && (isFooterPosition(holder.getLayoutPosition()) || isHeaderPosition(holder.getLayoutPosition()))) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
            p.setFullSpan(true);
        }
    }

    /**
     * Plain holder around a header or footer view. Each header or footer has its own view type, so
     * each holder reuses the same view.
     */
    class HeaderOrFooterView extends RecyclerView.ViewHolder {
        public HeaderOrFooterView(View itemView) {
            super(itemView);
        }
    }

    /**
     * 将被观察者代理到innerAdapter
     */
    public void registerDataSetObserver(RecyclerView.AdapterDataObserver observer) {
        // The observer is registered on the inner adapter, so it receives that adapter's events,
        // and their positions do not count the headers.
        if (innerAdapter != null) {
            innerAdapter.registerAdapterDataObserver(observer);
        }
    }

    /**
     * 将被观察者代理到innerAdapter
     */
    public void unregisterDataSetObserver(RecyclerView.AdapterDataObserver observer) {
        if (innerAdapter != null) {
            innerAdapter.unregisterAdapterDataObserver(observer);
        }
    }

}
