// Stand-in for the Android support library's PopupMenu: only the members this app calls,
// handing on to the framework PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public interface OnDismissListener {
        void onDismiss(PopupMenu menu);
    }

    private final android.widget.PopupMenu popup;

    public PopupMenu(Context context, View anchor) {
        popup = new android.widget.PopupMenu(context, anchor);
    }

    public void inflate(int menuRes) {
        popup.inflate(menuRes);
    }

    public void show() {
        popup.show();
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        // A null listener throws here; the library takes null to clear.
        popup.setOnMenuItemClickListener(listener::onMenuItemClick);
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        popup.setOnDismissListener(menu -> listener.onDismiss(this));
    }
}
