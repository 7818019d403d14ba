package fr.pelvevo.ce.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.onesignal.OneSignal;

import fr.pelvevo.ce.activities.BuildConfig;
import fr.pelvevo.ce.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Utils {
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** True for the Pelvevo flavors of the app, such as this build. */
    public static boolean isPelvevo() {
        return BuildConfig.FLAVOR.startsWith("flavorPelvevo");
    }

    /** The versionName of the installed package, e.g. "2.9". */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /** Formats as "yyyy-MM-dd HH:mm:ss", the pattern User.categoryReadAt parses. */
    public static String dateToString(Date date) {
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(date);
    }

    /** Returns null when the text does not match the pattern. */
    public static Date dateFromString(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException | NullPointerException e) {
            Log.e("#CE", "dateFromString: cannot parse " + text + " with " + pattern);
            return null;
        }
    }

    /** Opens the calendar's insert screen prefilled with the event. */
    public static void createCalendarEvent(Context context, String title, String location, Date date, String description) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, description);
        if (date != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());
        }
        context.startActivity(intent);
    }

    /** Lets the user pick a mail app, with the message prefilled. */
    public static void sendEmail(Context context, String chooserTitle, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /** Saves this device's push id on the current user, as "onesignal_id". */
    public static void updateOneSignalId(Context context) {
        String pushId = OneSignal.getDeviceState().getUserId();
        if (pushId == null || !User.isLoggedIn(context)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("onesignal_id", pushId);
            User.getCurrentUser(context).saveAsync(context, json, null);
        } catch (Exception e) {
            Log.e("#CE", "updateOneSignalId: " + e.toString());
        }
    }
}
