/*
 * Groups the service, company and payment sections of a configuration object. Construction never
 * throws; failures are logged and recorded.
 */
package fr.pelvevo.ce.models;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class Config {

    private final static String TAG = "#CE";
    private Service service;
    private Company company;
    private Payment payment;

    public Config(JSONObject jsonObject) {
        try {
            // service and company are required. If service is missing, all three fields stay null;
            // if only company is missing, just service is set. payment is optional, and
            // optJSONObject hands null to Payment when the key is absent.
            this.service = new Service(jsonObject.getJSONObject("service"));
            this.company = new Company(jsonObject.getJSONObject("company"));
            this.payment = new Payment(jsonObject.optJSONObject("payment"));
        } catch (Exception e) {
            Log.e(TAG, "Error Config init : " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public Service getService() {
        return service;
    }

    public Company getCompany() {
        return company;
    }

    public Payment getPayment() {
        return payment;
    }

}
