// Stand-in for the Android design library's TabLayout: only the members this app calls.
// One clickable TextView per ViewPager page; selecting a tab switches the pager.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<>();
    private ViewPager viewPager;

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Tabs are built once from the adapter. Unlike the library, later adapter changes never
     * refresh them.
     */
    public void setupWithViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.setOnPageSelectedListener(null);
        }
        viewPager = pager;
        removeAllViews();
        tabs.clear();
        if (pager == null) {
            return;
        }
        FragmentPagerAdapter adapter = pager.getAdapter();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView view = new TextView(getContext());
            view.setText(adapter.getPageTitle(i));
            view.setGravity(Gravity.CENTER);
            view.setSingleLine();
            // white for the selected tab, dimmed for the others
            view.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                    new int[]{Color.WHITE, 0x99FFFFFF}));
            view.setPadding(padding / 3, padding, padding / 3, padding);
            view.setClickable(true);
            final Tab tab = new Tab(this, i, view);
            view.setOnClickListener(v -> tab.select());
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            tabs.add(tab);
        }
        pager.setOnPageSelectedListener(this::markSelected);
        markSelected(pager.getCurrentItem());
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    private void markSelected(int position) {
        for (Tab tab : tabs) {
            tab.view.setSelected(tab.position == position);
        }
    }

    public static class Tab {
        private final TabLayout parent;
        private final int position;
        private final TextView view;

        Tab(TabLayout parent, int position, TextView view) {
            this.parent = parent;
            this.position = position;
            this.view = view;
        }

        public void select() {
            if (parent.viewPager != null) {
                parent.viewPager.setCurrentItem(position);
            }
            parent.markSelected(position);
        }

        public CharSequence getText() {
            return view.getText();
        }

        public boolean isSelected() {
            return view.isSelected();
        }
    }
}
