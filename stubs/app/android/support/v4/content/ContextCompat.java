// Stand-in for the Android support library's ContextCompat: only the members this app calls,
// handing on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    /**
     * Needs API 21, unlike the library, which also serves older versions.
     */
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
