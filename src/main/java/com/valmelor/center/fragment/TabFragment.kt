/*
 * Shows one page of up to six tab cells taken from a shared list of ItemViewPager.TabItem entries.
 * newInstance copies the list and the page index into the fragment and also stores the page in its
 * arguments. onCreateView inflates the layout once, caches it and calls setupTabs, which fills the
 * six cells for the page. Each filled cell's tag holds the item's absolute index, and its click
 * listener uses that index to find the item's listener. onDestroyView detaches the cached view so
 * a later onCreateView can return it again.
 */
package com.valmelor.center.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.center.R
import com.valmelor.center.widget.ItemViewPager
import kotlinx.android.synthetic.main.fragment_tab.*

class TabFragment : Fragment() {

    // Cached root view: getView returns it, and onCreateView inflates only while it is null.
    private var rootView: View? = null
    private val tabItems: ArrayList<ItemViewPager.TabItem> = arrayListOf()
    private val tabViews: ArrayList<ViewGroup> = arrayListOf()

    // Zero-based page index: page n covers items 6n through 6n+5.
    private var page = 0

    companion object {
        fun newInstance(list: ArrayList<ItemViewPager.TabItem>, page: Int): Fragment {
            return TabFragment().apply {
                this.tabItems.clear()
                this.tabItems.addAll(list)
                this.page = page
                // The page is also kept in arguments, so a restored fragment whose fields were not
                // set through newInstance can still read it in onCreateView.
                arguments = Bundle().apply { putInt("page", page) }
            }
        }
    }

    override fun getView(): View? {
        return rootView;
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            // A fragment restored with a recreated activity takes its page from the arguments and
            // the tabs from its ItemViewPager, which the activity has set up again.
            if (tabItems.isEmpty() && container is ItemViewPager) {
                tabItems.addAll(container.tabs)
                page = arguments!!.getInt("page")
            }
            rootView = inflater?.inflate(R.layout.fragment_tab, null)
            setupTabs()
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached view is reused by the next onCreateView, and Android refuses to add a view
        // that still has a parent, so it is detached here.
        if (rootView?.parent != null) {
            val parent = rootView!!.parent as ViewGroup
            parent.removeView(rootView)
        }
    }

    private fun setupTabs() {
        // This order must match the i % 6 mapping below: tab1 is slot 0 and tab6 is slot 5.
        tabViews.add(tab1)
        tabViews.add(tab2)
        tabViews.add(tab3)
        tabViews.add(tab4)
        tabViews.add(tab5)
        tabViews.add(tab6)

        // Each page shows six consecutive items
        val from = page * 6
        // Example: page 2 gives from = 12 and to = 17.
        val to = page * 6 + (6 - 1)

        tab1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val index = view.tag as Int
                // Acts only when the tag's index falls inside the list.
                if (index <= tabItems.size - 1) {
                    val listener = tabItems[index].listener
                    listener?.onClick(view)
                }
            }
        })

        tab2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val index = view.tag as Int
                if (index <= tabItems.size - 1) {
                    val listener = tabItems[index].listener
                    listener?.onClick(view)
                }
            }
        })

        tab3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val index = view.tag as Int
                if (index <= tabItems.size - 1) {
                    val listener = tabItems[index].listener
                    listener?.onClick(view)
                }
            }
        })

        tab4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val index = view.tag as Int
                if (index <= tabItems.size - 1) {
                    val listener = tabItems[index].listener
                    listener?.onClick(view)
                }
            }
        })

        tab5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val index = view.tag as Int
                if (index <= tabItems.size - 1) {
                    val listener = tabItems[index].listener
                    listener?.onClick(view)
                }
            }
        })

        tab6.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val index = view.tag as Int
                if (index <= tabItems.size - 1) {
                    val listener = tabItems[index].listener
                    listener?.onClick(view)
                }
            }
        })

        for (i in from..to) {
            // Example: item 14 on page 2 goes to slot 14 % 6 = 2, which is tab3.
            val targetIndex = i % 6
            if (i <= tabItems.size - 1) {
                tabViews[targetIndex].tag = i
                // Each cell is expected to hold an ImageView as child 0 and a TextView as child 1;
                // any other layout fails these casts.
                val imageView = tabViews[targetIndex].getChildAt(0) as ImageView
                imageView.setImageResource(tabItems[i].imageRes)

                val textView = tabViews[targetIndex].getChildAt(1) as TextView
                textView.setText(tabItems[i].text)

                // The optional binder receives the whole cell for further setup.
                tabItems[i].binder?.bind(tabViews[targetIndex])
            } else {
                // This runs after setOnClickListener, which makes a view clickable, so unfilled
                // cells end up not clickable.
                tabViews[targetIndex].isClickable = false
            }
        }
    }


}
