// Stand-in for the Android support library's Fragment: the framework Fragment under the support name.
package android.support.v4.app;

/**
 * Unlike the library's, this Fragment is a framework Fragment, run by the framework manager.
 */
public class Fragment extends android.app.Fragment {
}
