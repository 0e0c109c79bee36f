/*
 * Gives every SDK class the same private preferences file and keeps the script and application id
 * that later downloads and the preference center load. initialize stores a random UUID as the data
 * subject identifier only when none is stored yet, so repeated calls keep the first one.
 */
package otinternal.core.impl.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lansano.otpublisherssdk.OTPublishersSDK;

import java.util.UUID;

import otinternal.core.impl.profile.ConsentProfileStore;

/**
 * Load parameters, the data subject identifier and the preference center's intent.
 */
public class SdkHelper {

    /**
     * @return the SDK's internal preferences file
     */
    public static SharedPreferences prefs(Context context) {
        // One file name for all callers, so values written by any class are seen by the rest.
        return context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Stores the script and application id that downloadOneTrustData loads.
     */
    public static void storeLoadParams(Context context, String jsUrl, String appId) {
        prefs(context).edit().putString("JS_TO_LOAD", jsUrl).putString("APPLICATION_ID_TO_LOAD", appId).apply();
    }

    public static void ensureReady(Context context) {
        (new SdkHelper()).initialize(context);
    }

    public String newIdentifier() {
        return UUID.randomUUID().toString();
    }

    /**
     * Stores a generated data subject identifier (type 1) when none is stored.
     */
    public void initialize(Context context) {
        ConsentProfileStore store = new ConsentProfileStore(context);
        if (isNullOrEmpty(store.getIdentifier())) {
            store.updateIdentifier(newIdentifier(), 1);
        }
    }

    /**
     * The SDK activity's intent for the stored script and application id, with banner load type 3.
     */
    public Intent preferenceCenterIntent(Context context, boolean skipAllGroups) {
        SharedPreferences prefs = prefs(context);
        // The load type 3 passed here reaches the activity as OTBannerLoadType. The stored script
        // and id, or empty strings if none were stored, are what it loads.
        Intent intent = (new OTPublishersSDK(context)).buildBannerIntent(prefs.getString("JS_TO_LOAD", ""),
                prefs.getString("APPLICATION_ID_TO_LOAD", ""), false, 3);
        // The activity forwards skip_all_groups to the script only when this extra is present.
        intent.putExtra("skip_all_groups", skipAllGroups);
        return intent;
    }
}
