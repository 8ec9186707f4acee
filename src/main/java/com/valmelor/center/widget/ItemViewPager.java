/*
 * A ViewPager that splits tab items into pages of six. Each page is a TabFragment given the whole
 * tab list and its own page index. A row of small dots sits below the pager, one dot per page.
 * setTabs builds the dot row once, then on every call rebuilds the dots, fragments, adapter and
 * page listener. The selected page's dot is disabled and the others are enabled, so the selector
 * drawable can mark the current page.
 */
package com.valmelor.center.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmelor.center.R;
import com.valmelor.center.fragment.TabFragment;

import java.util.ArrayList;
import java.util.List;

import valmelor.mobile.framework.utils.AndroidUtils;

public class ItemViewPager extends ViewPager {

    /**
     * Created on the first setTabs call and reused after that.
     */
    private LinearLayout indicatorContainer;
    /**
     * One dot per page, kept in page order so a page index finds its dot.
     */
    private List<TextView> indicators = new ArrayList<TextView>();
    // The tabs last set, for the pages that a recreated activity restores.
    public List<TabItem> tabs = new ArrayList<TabItem>();

    public ItemViewPager(Context context) {
        this(context, null);
    }

    public ItemViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnBindView {
        void bind(View view);
    }

    /**
     * binder stays null when the three-argument constructor is used.
     */
    public static class TabItem {
        public int imageRes;
        public String text;
        public OnClickListener listener;
        public OnBindView binder;

        public TabItem(int imageRes, String text, OnClickListener listener) {
            this.imageRes = imageRes;
            this.text = text;
            this.listener = listener;
        }

        public TabItem(int imageRes, String text, OnClickListener listener, OnBindView binder) {
            this.imageRes = imageRes;
            this.text = text;
            this.listener = listener;
            this.binder = binder;
        }
    }

    public void setTabs(final List<TabItem> tabs) {
        // On the first call the pager must already sit inside a RelativeLayout, because the dot
        // row is added to that parent and aligned to its bottom.
        if (indicatorContainer == null) {
            indicatorContainer = new LinearLayout(getContext());
            indicatorContainer.setGravity(Gravity.CENTER);
            indicatorContainer.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    AndroidUtils.dp(4.0F)
            );
            indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            indicatorParams.bottomMargin = AndroidUtils.dp(3.0F);
            ((RelativeLayout) getParent()).addView(indicatorContainer, indicatorParams);
        }
        // Tabs set again replace the earlier dots and page listener.
        indicatorContainer.removeAllViews();
        indicators.clear();
        clearOnPageChangeListeners();
        this.tabs = tabs;
        int pageCount;
        // Rounds up to whole pages. 12 tabs give 2 pages, 13 tabs give 2 + 1 = 3, and 0 tabs give
        // 0 pages and no dots.
        if (tabs.size() % 6 == 0) {
            pageCount = tabs.size() / 6;
        } else {
            pageCount = (tabs.size() / 6) + 1;
        }

        // Final copy so the anonymous adapter below can read the count.
        final int pageCount1 = pageCount;
        final List<Fragment> fragments = new ArrayList<Fragment>();
        for (int i = 0; i < pageCount; i++) {
            // The cast requires the caller to pass an ArrayList, otherwise a ClassCastException is
            // thrown.
            fragments.add(TabFragment.Companion.newInstance((ArrayList<TabItem>) tabs, i));

            //添加 indicator
            TextView indicator = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    AndroidUtils.dp(4.0F),
                    AndroidUtils.dp(4.0F)
            );
            params.leftMargin = AndroidUtils.dp(2.0F);
            params.rightMargin = AndroidUtils.dp(2.0F);

            indicatorContainer.addView(indicator, params);
            indicators.add(indicator);
            indicator.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.selector_tab_indicator));
            // The first dot starts disabled to match page 0, which setCurrentItem selects at the
            // end.
            if (i == 0) {
                indicator.setEnabled(false);
            }
        }

        // The context must be a FragmentActivity, because its support fragment manager hosts the
        // pages.
        setAdapter(new FragmentPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return pageCount1;
            }
        });
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot, the one for the selected page, is disabled.
                for (int i = 0; i < indicators.size(); i++) {
                    if (i == position) {
                        indicators.get(i).setEnabled(false);
                    } else {
                        indicators.get(i).setEnabled(true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setCurrentItem(0);
    }


}
