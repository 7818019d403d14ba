/*
 * Stand-in for the OneSignal push SDK, which no registry here serves. It keeps this device's push
 * id and hands opened notifications to the app's handler; deliverOpenedNotification is how a run
 * plays the push service. No notification ever comes from a network.
 */
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public class OneSignal {
    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public static class OSNotification {
        private final JSONObject additionalData;

        OSNotification(JSONObject additionalData) {
            this.additionalData = additionalData;
        }

        public JSONObject getAdditionalData() {
            return additionalData;
        }
    }

    public static class OSNotificationOpenedResult {
        private final OSNotification notification;

        OSNotificationOpenedResult(OSNotification notification) {
            this.notification = notification;
        }

        public OSNotification getNotification() {
            return notification;
        }
    }

    public static class OSDeviceState {
        private final String userId;

        OSDeviceState(String userId) {
            this.userId = userId;
        }

        /** The push id of this device, null before initWithContext. */
        public String getUserId() {
            return userId;
        }
    }

    private static String deviceId;
    private static String appId;
    private static OSNotificationOpenedHandler openedHandler;

    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLevel) {
        Log.d("OneSignal", "log level " + logLevel);
    }

    public static synchronized void initWithContext(Context context) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static OSDeviceState getDeviceState() {
        return new OSDeviceState(deviceId);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    /** Plays the push service: the user opened a notification carrying this additional data. */
    public static void deliverOpenedNotification(final JSONObject additionalData) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (openedHandler != null) {
                    openedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(additionalData)));
                }
            }
        });
    }
}
