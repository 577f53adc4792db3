// Stand-in for the Android support library's ViewPager: only the members this app calls.
// Shows the adapter's fragment for the current page inside itself, through framework fragment transactions.
package android.support.v4.view;

import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.FrameLayout;

import java.util.function.IntConsumer;

public class ViewPager extends FrameLayout {
    private FragmentPagerAdapter adapter;
    private int currentItem;
    private final SparseBooleanArray added = new SparseBooleanArray();
    private IntConsumer pageSelectedListener;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        added.clear();
        setCurrentItem(0);
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @SuppressWarnings("deprecation")
    public void setCurrentItem(int item) {
        // Out-of-range items are ignored here; the library clamps them to the first or last page.
        if (adapter == null || item < 0 || item >= adapter.getCount()) {
            return;
        }
        currentItem = item;
        if (getId() == NO_ID) {
            setId(generateViewId());
        }
        FragmentTransaction transaction =
                adapter.getFragmentManager().getFrameworkManager().beginTransaction();
        for (int i = 0; i < added.size(); i++) {
            int page = added.keyAt(i);
            if (page != item) {
                transaction.hide(adapter.getPage(page));
            }
        }
        if (!added.get(item)) {
            transaction.add(getId(), adapter.getPage(item));
            added.put(item, true);
        }
        transaction.show(adapter.getPage(item));
        transaction.commit();
        // Called even when the page is unchanged, unlike the library.
        if (pageSelectedListener != null) {
            pageSelectedListener.accept(item);
        }
    }

    /** Lets the TabLayout stand-in follow the current page. */
    public void setOnPageSelectedListener(IntConsumer listener) {
        pageSelectedListener = listener;
    }
}
