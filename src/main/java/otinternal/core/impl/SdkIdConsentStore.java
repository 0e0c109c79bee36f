/*
 * Snapshots the saved per-category consent and the stored category-to-SDK map at load(), then
 * answers which category holds a given SDK id. load() must run first, since categoryConsents stays
 * null and the map stays empty until then.
 */
package otinternal.core.impl;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import otinternal.core.impl.helper.SdkHelper;
import otinternal.core.impl.profile.ConsentProfileStore;

/**
 * The saved consent by category, and the downloaded consent data that maps each category id to the
 * SDK ids in it.
 */
public class SdkIdConsentStore {

    public Map<String, Integer> categoryConsents;
    private final Context context;
    private JSONObject consentData = new JSONObject();

    public SdkIdConsentStore(Context context) {
        this.context = context;
    }

    public void load() {
        categoryConsents = (new ConsentProfileStore(context)).getSavedConsents();
        try {
            consentData = new JSONObject(SdkHelper.prefs(context).getString("OT_CONSENT_DATA", "{}"));
        } catch (JSONException e) {
            // Unreadable stored data counts as an empty map, so every lookup then returns null.
            consentData = new JSONObject();
        }
    }

    /**
     * @return the category that holds the SDK, null when none does
     */
    public String categoryIdFor(String sdkId) {
        // Scans categories in key order and returns the first that lists the id: with
        // {"C0002":["sdk-a"]}, "sdk-a" gives "C0002". Values that are not arrays are skipped.
        for (Iterator<String> categories = consentData.keys(); categories.hasNext(); ) {
            String categoryId = categories.next();
            JSONArray sdkIds = consentData.optJSONArray(categoryId);
            for (int i = 0; sdkIds != null && i < sdkIds.length(); i++) {
                if (sdkId.equals(sdkIds.optString(i))) {
                    return categoryId;
                }
            }
        }
        return null;
    }
}
