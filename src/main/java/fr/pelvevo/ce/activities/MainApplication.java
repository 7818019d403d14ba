/*
 * Sets up push notifications and, through a lifecycle handler, runs update and user-status checks
 * when the app launches or returns to the foreground. The checks share flags in the AppStateHolder
 * singleton. didAppLaunch makes the first created activity run checkUpdate once. isInBackground is
 * set by onTrimMemory and cleared on the next resume. isAlertActivityVisible records whether
 * AlertActivity or AgreementActivity is on screen, so neither check runs over them. checkUpdate
 * asks Alert.checkAsync for an alert, performs it if there is one, then always chains into
 * checkUserStatus. That check may present the terms agreement or force a logout back to the splash
 * screen. Stopping LoginActivity also triggers it.
 */
package fr.pelvevo.ce.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.onesignal.OneSignal;

import fr.pelvevo.ce.core.AppStateHolder;
import fr.pelvevo.ce.core.PushNotification;
import fr.pelvevo.ce.models.Alert;
import fr.pelvevo.ce.models.User;

import java.util.ArrayList;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the handler is registered, so the first onActivityCreated sees it and clears
        // it.
        AppStateHolder.getInstance().didAppLaunch = true;
        AppStateHolder.getInstance().context = this;

        setupOneSignal();

        ApplicationLifeCycleHandler handler = new ApplicationLifeCycleHandler();
        registerActivityLifecycleCallbacks(handler);
        // One handler is registered twice: activity callbacks drive the checks, and component
        // callbacks supply onTrimMemory.
        registerComponentCallbacks(handler);
    }

    private void setupOneSignal() {
        // Logging set to help debug issues, remove before releasing your app.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId("ONESIGNAL_APP_ID");
        // Runs after initWithContext and setAppId, so the push setup works against an initialized
        // SDK.
        PushNotification.getInstance().setup();
    }

    /**
     * Check for OTA updates
     * Will load an activity over the current if necessary.
     * @param activity the activity associated with the caller
     */
    private void checkUpdate(Activity activity) {
        Log.i("Config", "checkUpdate");
        // No alert check is started while an alert or agreement screen is showing.
        if (AppStateHolder.getInstance().isAlertActivityVisible) {
            return;
        }

        Alert.checkAsync(activity, new Alert.CheckAlertCallback() {
            @Override
            public void callback(boolean success, ArrayList<String> errors, Alert alert) {
                if (alert != null) {
                    // performAction receives the caller's activity and may open a screen over it.
                    alert.performAction(activity);
                }
                // Runs whatever the alert outcome. If an alert screen has already resumed by then,
                // the isAlertActivityVisible guard below stops the status check.
                checkUserStatus(activity);
            }
        });
    }

    /**
     * Etape après la modale d'OTA.
     * Effectue des actions en fonction du status de l'utilisateur
     * (comme la deconnexion ou la presentation des CGUs)
     * @param activity l'activite courante
     */
    private void checkUserStatus(final Activity activity) {
        Log.i("Config", "checkUserStatus");
        if (AppStateHolder.getInstance().isAlertActivityVisible) {
            Log.d("#CE", "checkUserStatus: aborted because already showing an alert");
            return;
        }

        // No status request is made without a logged-in user.
        if (!User.isLoggedIn(activity)) {
            // Ignore call if no user is logged in
            Log.d("#CE", "checkUserStatus: aborted because no user logged in");
            return;
        }

        Log.d("#CE", "checkUserStatus: start with userId " + User.getCurrentUser(activity).objectId);

        User.getStatusAsync(activity, new User.StatusCallback() {
            @Override
            public void callback(boolean success, boolean logout, int statusCode, boolean agreed) {
              if (!success) {
                  Log.d("#CE", "checkUserStatus: callback with failure");
                  return;
              }

              // Disagreement and logout are tested separately, so both actions can fire for one
              // response.
              if (!agreed) {
                  Log.d("#CE", "checkUserStatus: pr\u00e9senter la modale pour accepter les CGU");
                  activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          Intent intent = new Intent(MainApplication.this, AgreementActivity.class);
                          // NEW_TASK is needed because the activity is started from the
                          // Application context.
                          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          MainApplication.this.startActivity(intent);
                      }
                  });
              }

              // A statusCode of 0 is handled the same way as an explicit logout flag.
              if (logout || statusCode == 0) {
                  Log.d("#CE", "checkUserStatus: forcer la d\u00e9connexion");
                  activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          User.logout(MainApplication.this);
                          Intent intent = new Intent(MainApplication.this, SplashScreenActivity.class);
                          // With NEW_TASK, CLEAR_TASK removes the task's existing activities, so
                          // the splash screen starts alone after the current activity is finished.
                          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                          activity.finish();
                          MainApplication.this.startActivity(intent);
                      }
                  });
              }
            }
        });
    }

    /**
     * Implementation of ActivityLifecycleHandler
     * It notifies us when the app comes back to foreground (see onResumed)
     */
    public class ApplicationLifeCycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only the first activity created after process start runs the launch check; later
            // creations see false.
            if (AppStateHolder.getInstance().didAppLaunch) {
                AppStateHolder.getInstance().didAppLaunch = false;
                checkUpdate(activity);
            }
        }

        @Override public void onActivityResumed(Activity activity) {
            // Set on resume and cleared in onActivityStopped; both checks read this flag before
            // doing anything.
            if (activity instanceof AlertActivity || activity instanceof AgreementActivity) {
                AppStateHolder.getInstance().isAlertActivityVisible = true;
            }
            // Example: pressing Home delivers TRIM_MEMORY_UI_HIDDEN, which sets isInBackground.
            // The next resumed activity clears it and runs checkUpdate once.
            if (AppStateHolder.getInstance().isInBackground) {
                Log.d("#CE", "app went to foreground");

                AppStateHolder.getInstance().isInBackground = false;
                checkUpdate(activity);
            }
        }

        @Override public void onActivityStopped(Activity activity) {
            if (activity instanceof AlertActivity || activity instanceof AgreementActivity) {
                AppStateHolder.getInstance().isAlertActivityVisible = false;
            }
            // LoginActivity stops when, for instance, MenuActivity covers it after a successful
            // login, so the new session's status is checked then.
            if (activity instanceof LoginActivity) {
                checkUserStatus(activity);
            }
        }

        @Override public void onTrimMemory(int i) {
            // Gets called when going into background
            if (i == TRIM_MEMORY_UI_HIDDEN) {
                Log.d("#CE", "app went to background");
                AppStateHolder.getInstance().isInBackground = true;
            }
        }

        /**
         * These remaining callbacks are required by the two interfaces and do nothing.
         */
        @Override public void onActivityDestroyed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onConfigurationChanged(Configuration configuration) {}
        @Override public void onLowMemory() {}
    }

}
