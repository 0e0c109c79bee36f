/*
 * Writes a four-character privacy string built from the stored notice and terms flags and the
 * opt-in choice. Then, when asked and when custom groups are stored, it sets those groups to 1 or
 * 0 in the saved consent.
 */
package otinternal.core.impl.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;

import otinternal.core.impl.helper.SdkHelper;

/**
 * Records the user's choice on the sale of data: the IAB US Privacy string, and the CCPA custom
 * groups' consent.
 */
public class SaleOfDataUpdater {

    private final Context context;

    public SaleOfDataUpdater(Context context) {
        this.context = context;
    }

    public void setSaleOfData(boolean optIn, boolean updateGroups) {
        SharedPreferences prefs = SdkHelper.prefs(context);
        // Version 1, explicit notice, opted out of the sale, agreement terms apply.
        String privacyString = "1" + yesNo(prefs.getBoolean("KEY_EXPLICIT_NOTICE", false)) + yesNo(!optIn)
                + yesNo(prefs.getBoolean("KEY_AGREEMENT_TERMS_APPLIES", false));
        // Written to the app's default preferences, not the SDK file. With explicit notice stored,
        // terms not stored and optIn false, the value is "1YYN".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABUSPrivacy_String", privacyString).apply();
        OTLogger.d("IABCCPA_Consent", "IABUSPrivacy_String = " + privacyString);

        String customGroupIds = prefs.getString("KEY_CCPA_CUSTOM_GROUP_IDS", null);
        // When groups are not to be updated or none are stored, only the privacy string changes.
        if (!updateGroups || customGroupIds == null) {
            return;
        }
        ConsentProfileStore store = new ConsentProfileStore(context);
        Map<String, Integer> consents = store.getSavedConsents();
        try {
            JSONArray groupIds = new JSONArray(customGroupIds);
            for (int i = 0; i < groupIds.length(); i++) {
                // Groups already saved keep their place and new ones are added at the end: saved
                // "C0001:1", groups ["C0008"] and optIn false give "C0001:1,C0008:0".
                consents.put(groupIds.getString(i), optIn ? 1 : 0);
            }
        } catch (JSONException e) {
            OTLogger.e("IABCCPA_Consent", "error reading CCPA custom groups: " + e.getMessage());
            // An unreadable group list leaves the saved consent untouched, though the privacy
            // string above is already written.
            return;
        }
        StringBuilder purposeString = new StringBuilder();
        for (Map.Entry<String, Integer> consent : consents.entrySet()) {
            purposeString.append(purposeString.length() == 0 ? "" : ",").append(consent.getKey()).append(':').append(consent.getValue());
        }
        store.saveConsent(purposeString.toString());
    }

    private static String yesNo(boolean value) {
        return value ? "Y" : "N";
    }
}
