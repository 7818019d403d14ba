/*
 * Holds the company name, contact email and logo URL read from JSON. Any read failure is logged
 * and sent to Crashlytics instead of being thrown.
 */
package fr.pelvevo.ce.models;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class Company {

    private final static String TAG = "#CE";
    private String name;
    private String contact_email;
    private String logo_url;

    /**
     * Keys are read in order and the first missing one stops the rest. For example, no
     * contact_email leaves both it and logo_url null while name stays set.
     */
    public Company(JSONObject jsonObject) {
        try {
            this.name = jsonObject.getString("name");
            this.contact_email = jsonObject.getString("contact_email");
            this.logo_url = jsonObject.getString("logo_url");
        } catch (Exception e) {
            Log.e(TAG, "Error Company init : " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public String getName() {
        // Each read replaces one fixed label within the name by a longer one. Names without that
        // label come back unchanged.
        return name.replace("CSE Pelvevo","CSE Forvis Pelvevo");
    }

    public String getContactEmail() {
        return this.contact_email;
    }

    public String getLogoUrl() {
        return this.logo_url;
    }

}
