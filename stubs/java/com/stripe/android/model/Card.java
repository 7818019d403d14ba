/*
 * Stand-in for the Stripe Android SDK (card payments: a billing service that needs Stripe's
 * servers). It never supplies a card by itself: a card is chosen through the selection screen's
 * result ("selected_payment" extra), and the charge is left to the app's own server.
 */
package com.stripe.android.model;

import java.util.HashMap;
import java.util.Map;

public class Card {
    /** Card brand to its icon; the stand-in uses plain framework shapes. */
    public static final Map<String, Integer> BRAND_RESOURCE_MAP = new HashMap<>();

    static {
        BRAND_RESOURCE_MAP.put("American Express", android.R.drawable.presence_away);
        BRAND_RESOURCE_MAP.put("Discover", android.R.drawable.presence_invisible);
        BRAND_RESOURCE_MAP.put("JCB", android.R.drawable.presence_offline);
        BRAND_RESOURCE_MAP.put("Diners Club", android.R.drawable.presence_offline);
        BRAND_RESOURCE_MAP.put("Visa", android.R.drawable.presence_online);
        BRAND_RESOURCE_MAP.put("MasterCard", android.R.drawable.presence_busy);
        BRAND_RESOURCE_MAP.put("UnionPay", android.R.drawable.presence_offline);
        BRAND_RESOURCE_MAP.put("Unknown", android.R.drawable.presence_invisible);
    }
}
