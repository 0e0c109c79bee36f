/*
 * Reads and writes the consent string, the identifier and the consent log in the SDK preferences
 * file. getSavedConsents parses the string into an ordered map that buildConsentLog and
 * SaleOfDataUpdater work from. updateProfile writes the identifier and consent before rebuilding
 * the log, so the log reflects both.
 */
package otinternal.core.impl.profile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import otinternal.core.impl.helper.SdkHelper;

/**
 * The saved consent ("groupId:status" pairs, comma separated), the data subject identifier and the
 * latest consent log.
 */
public class ConsentProfileStore {

    private final SharedPreferences prefs;

    public ConsentProfileStore(Context context) {
        prefs = SdkHelper.prefs(context);
    }

    public String getSavedConsent() {
        return prefs.getString("OT_CONSENT_STRING", "");
    }

    public void saveConsent(String purposeString) {
        prefs.edit().putString("OT_CONSENT_STRING", purposeString).apply();
    }

    /**
     * The saved consent as group id to status; pairs that are not "id:number" are skipped.
     */
    public Map<String, Integer> getSavedConsents() {
        // Insertion order follows the string, so rebuilding a string from this map keeps groups
        // where they were.
        Map<String, Integer> consents = new LinkedHashMap<>();
        // Parses leniently: "C0001:1, C0002:0,bad,C0003:x" gives {C0001=1, C0002=0}, and an empty
        // string gives an empty map. Any integer status is kept, so "C0004:2" yields 2.
        for (String pair : getSavedConsent().split(",")) {
            String[] parts = pair.split(":");
            if (parts.length == 2 && !parts[0].trim().isEmpty()) {
                try {
                    consents.put(parts[0].trim(), Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException ignored) {
                    // not a consent pair
                }
            }
        }
        return consents;
    }

    public boolean isValidConsent(String purposeString) {
        // Stricter than the parser: only comma-joined id:0 or id:1 pairs whose ids hold no commas
        // or colons pass, so "C0001:1,C0002:0" is valid and "C0001:2" is not.
        return !SdkHelper.isNullOrEmpty(purposeString) && purposeString.matches("[^,:]+:[01](,[^,:]+:[01])*");
    }

    public String getIdentifier() {
        return prefs.getString("OT_DATA_SUBJECT_IDENTIFIER", "");
    }

    public void updateIdentifier(String identifier, int type) {
        prefs.edit().putString("OT_DATA_SUBJECT_IDENTIFIER", identifier).putInt("OT_DATA_SUBJECT_IDENTIFIER_TYPE", type).apply();
    }

    public JSONObject buildConsentLog() throws JSONException {
        JSONObject purposes = new JSONObject();
        for (Map.Entry<String, Integer> consent : getSavedConsents().entrySet()) {
            purposes.put(consent.getKey(), consent.getValue());
        }
        JSONObject log = new JSONObject();
        log.put("identifier", getIdentifier());
        // identifierType falls back to 1, the type initialize uses for a generated identifier.
        log.put("identifierType", prefs.getInt("OT_DATA_SUBJECT_IDENTIFIER_TYPE", 1));
        log.put("applicationId", prefs.getString("APPLICATION_ID_TO_LOAD", ""));
        log.put("purposes", purposes);
        log.put("time", System.currentTimeMillis());
        return log;
    }

    public void saveConsentLog(String consentLog) {
        prefs.edit().putString("OT_CONSENT_LOG", consentLog).apply();
    }

    /**
     * Stores the identifier, saves purposeString when it is not empty, then logs the consent anew.
     */
    public void updateProfile(Context context, String identifier, String purposeString, int type) throws JSONException {
        updateIdentifier(identifier, type);
        if (!SdkHelper.isNullOrEmpty(purposeString)) {
            saveConsent(purposeString);
        }
        // The log is built after both writes, so it carries the new identifier and the consent as
        // it is now saved.
        saveConsentLog(buildConsentLog().toString());
    }
}
