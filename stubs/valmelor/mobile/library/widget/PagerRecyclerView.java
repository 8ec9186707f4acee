// Stands in for the SDK library's banner: a horizontal, page-snapping RecyclerView with one ImageView a page;
// the caller loads each shown page's picture in switchBanner and hears clicks on a page.
package valmelor.mobile.library.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

public class PagerRecyclerView extends RecyclerView {
    public interface OnSwitchRvBannerListener {
        void switchBanner(int position, ImageView imageView);
    }

    public interface OnRvBannerClickListener {
        void onClick(int position);
    }

    private List<?> data = Collections.emptyList();
    private OnSwitchRvBannerListener switchListener;
    private OnRvBannerClickListener clickListener;

    public PagerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(this);
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public int getItemCount() {
                return data.size();
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView image = new ImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                ViewHolder holder = new ViewHolder(image) {
                };
                image.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onClick(holder.getAdapterPosition());
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                if (switchListener != null) {
                    switchListener.switchBanner(position, (ImageView) holder.itemView);
                }
            }
        });
    }

    public void setRvBannerData(List<?> data) {
        this.data = data;
        getAdapter().notifyDataSetChanged();
    }

    public void setOnSwitchRvBannerListener(OnSwitchRvBannerListener listener) {
        switchListener = listener;
    }

    public void setOnRvBannerClickListener(OnRvBannerClickListener listener) {
        clickListener = listener;
    }
}
