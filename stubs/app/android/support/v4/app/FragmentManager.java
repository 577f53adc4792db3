// Stand-in for the Android support library's FragmentManager: wraps the framework FragmentManager.
package android.support.v4.app;

/**
 * Unlike the library's, this has no transaction methods; callers go through getFrameworkManager.
 */
public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** The framework manager that runs the transactions. */
    public android.app.FragmentManager getFrameworkManager() {
        return manager;
    }
}
