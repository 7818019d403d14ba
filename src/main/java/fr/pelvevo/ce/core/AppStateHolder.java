package fr.pelvevo.ce.core;

import android.content.Context;

/**
 * Process-wide state shared by the application and its lifecycle handler.
 */
public class AppStateHolder {
    private static AppStateHolder instance;

    /** True from MainApplication.onCreate until the first activity runs the launch check. */
    public boolean didAppLaunch = false;
    /** The application context, for code that has no activity at hand. */
    public Context context;
    /** True while an AlertActivity or AgreementActivity is on screen. */
    public boolean isAlertActivityVisible = false;
    /** Set when the UI goes to background, cleared when an activity resumes. */
    public boolean isInBackground = false;

    public static synchronized AppStateHolder getInstance() {
        if (instance == null) {
            instance = new AppStateHolder();
        }
        return instance;
    }
}
