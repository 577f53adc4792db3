// Stand-in for the Android support library's FragmentPagerAdapter: only the members this app calls,
// keeping one fragment per page for the ViewPager stand-in.
package android.support.v4.app;

import android.util.SparseArray;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;
    private final SparseArray<Fragment> pages = new SparseArray<>();

    public FragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    /** The page's fragment, made through getItem the first time it is needed. */
    public Fragment getPage(int position) {
        Fragment fragment = pages.get(position);
        if (fragment == null) {
            fragment = getItem(position);
            pages.put(position, fragment);
        }
        return fragment;
    }
}
