package com.lansano.otpublisherssdk;

import otinternal.core.impl.support.ConsentLogUploader;
import otinternal.core.impl.support.FileLogSettings;
import otinternal.core.impl.support.NetworkChecker;
import otinternal.core.impl.BackgroundWebViewLoader;
import otinternal.core.impl.DownloadStatusHolder;
import otinternal.core.impl.GroupConsentReader;
import otinternal.core.impl.SdkIdConsentStore;
import otinternal.core.impl.WebViewLoader;
import otinternal.core.impl.helper.DownloadGate;
import otinternal.core.impl.helper.SdkHelper;
import otinternal.core.impl.profile.ConsentProfileStore;
import otinternal.core.impl.profile.SaleOfDataUpdater;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public API for integrating OneTrust consent data.
 */
public class OTPublishersSDK {

    public String logTag = "OTPublishersSDK";
    public Context context;
    public Handler handler;
    public Runnable webViewRunnable;
    public BackgroundWebViewLoader backgroundLoader;
    public WebViewLoader webViewLoader;

    /**
     * Creates the SDK facade for the given context.
     *
     * @param context
     */
    public OTPublishersSDK(Context context) {
        this.context = context;
    }

    @Deprecated
    /*
     * entry for app to start sdk
     * builds the intent that starts the SDK activity.
     *
     * @param context
     * @param jsUrl
     */
    public static Intent getInstance(Context context, String jsUrl) {
        SdkHelper.ensureReady(context);
        SdkHelper.storeLoadParams(context, jsUrl, "");
        Intent intent = new Intent(context, OTPublishersSDKActivity.class);
        intent.putExtra("JSURLToLoad", jsUrl);
        return intent;
    }

    /**
     * internal method to build the intent for banner.
     *
     * @param jsUrl
     * @param appId
     * @param forceLoad
     * @param bannerLoadType
     * @return
     */
    public Intent buildBannerIntent(String jsUrl, String appId, boolean forceLoad, int bannerLoadType) {
        Intent intent = new Intent(context, OTPublishersSDKActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an SDK activity already at the top instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("JSURLToLoad", jsUrl);
        // A null or empty appId is left out, so the receiver sees a missing extra rather than an
        // empty string.
        if (!SdkHelper.isNullOrEmpty(appId)) {
            intent.putExtra("ApplicationIdToLoad", appId);
        }
        // The getInstance variants pass load type 1; downloadOneTrustData passes 2.
        intent.putExtra("force_load_banner", forceLoad);
        intent.putExtra("OTBannerLoadType", bannerLoadType);
        return intent;
    }

    @Deprecated
    /*
     * entry for app to start sdk
     * starts SDK activity with default banner load type.
     *
     * @param jsUrl
     * @param forceLoadBanner
     */
    public Intent getInstance(String jsUrl, boolean forceLoadBanner) {
        SdkHelper.ensureReady(context);
        SdkHelper.storeLoadParams(context, jsUrl, "");
        return buildBannerIntent(jsUrl, "", forceLoadBanner, 1);
    }

    /**
     * entry for app to start sdk
     * starts SDK activity with default banner load type.
     *
     * @param jsUrl
     * @param applicationId
     * @param forceLoadBanner
     */
    @Deprecated
    public Intent getInstance(String jsUrl, String applicationId, boolean forceLoadBanner) {
        SdkHelper.ensureReady(context);
        SdkHelper.storeLoadParams(context, jsUrl, applicationId);
        return buildBannerIntent(jsUrl, applicationId, forceLoadBanner, 1);
    }

    /*
     * entry for app start sdk
     * @param jsUrl --------> URL to be called
     * @param applicationId------> Application identifier
     */
    @Deprecated
    public Intent getInstance(String jsUrl, String applicationId) {
        SdkHelper.ensureReady(context);
        SdkHelper.storeLoadParams(context, jsUrl, applicationId);
        return buildBannerIntent(jsUrl, applicationId, false, 1);
    }

    public Intent loadPreferenceCenter() {
        return (new SdkHelper()).preferenceCenterIntent(this.context, false);
    }

    /*
     * Returns the intent that opens the preference center.
     * @param skipAllGroups
     */
    public Intent loadPreferenceCenter(boolean skipAllGroups) {
        return (new SdkHelper()).preferenceCenterIntent(context, skipAllGroups);
    }

    /**
     * api for storing the script and application id to load.
     */
    public void initializeOneTrustPublishersSDK(String jsUrl, String appId) {
        SdkHelper.storeLoadParams(context, jsUrl, appId);
        (new SdkHelper()).initialize(context);
    }

    /*
     * Initialises the webview in background.
     */
    public void initializeOneTrustPublishersSDK(final String jsUrl, final String applicationId, final OTActionListener listener) {
        (new SdkHelper()).initialize(context);
        backgroundLoader = new BackgroundWebViewLoader(context);
        // Load parameters are stored only when the network is available; offline calls leave
        // earlier stored values in place.
        if ((new NetworkChecker()).isNetworkAvailable(context)) {
            SdkHelper.storeLoadParams(context, jsUrl, applicationId);
            SdkHelper.ensureReady(context);
            OTLogger.d(logTag, "Javascript to load = " + jsUrl);
            OTLogger.d(logTag, "ApplicationId to load = " + applicationId);
            // A no-argument Handler binds to the calling thread's Looper, so this path must run on
            // a thread that has one.
            handler = new Handler();
            webViewRunnable = new Runnable() {
                @Override
                public void run() {
                    OTLogger.i(logTag, "evaluating Webview in backGround started");
                    backgroundLoader.load(jsUrl, applicationId, listener);
                }
            };
            // Posting defers the WebView load until after this method returns; onDestroy removes
            // this runnable if it hasn't run yet.
            handler.post(webViewRunnable);
        } else {
            OTLogger.i(logTag, "Network not available.");
            // Offline, a null listener gets no callback.
            if (listener != null)
                backgroundLoader.onNetworkUnavailable(listener);
        }
    }

    /*
     * Returns OT group id consent status
     * @param groupId
     */
    public int getConsentStatusForGroupId(String groupId) {
        SdkHelper.ensureReady(context);
        return (new GroupConsentReader(this.context)).getConsentStatus(groupId);
    }

    /**
     * Get Consent for SDK ID.
     */
    public int getConsentStatusForSDKId(String sdkId) {
        SdkHelper.ensureReady(context);
        SdkIdConsentStore sdkIdConsentStore = new SdkIdConsentStore(context);
        sdkIdConsentStore.load();
        // Returns -1 for a null or empty sdkId, and for an sdkId whose category has no stored
        // consent; otherwise the stored category value.
        if (!TextUtils.isEmpty(sdkId)) {
            String categoryId = sdkIdConsentStore.categoryIdFor(sdkId);
            if (sdkIdConsentStore.categoryConsents.containsKey(categoryId)) {
                return sdkIdConsentStore.categoryConsents.get(categoryId);
            }
        }
        return -1;
    }

    /*
     * Returns Download Status for consent data
     */
    public DownloadStatus getOneTrustDataDownloadStatus() {
        // Reads from the holder returned by getInstance, so every SDK instance sees the same
        // status object.
        DownloadStatusHolder statusHolder = DownloadStatusHolder.getInstance();
        statusHolder.logStatus("getDownloadStatus :  ", statusHolder.downloadStatus);
        return statusHolder.downloadStatus;
    }

    /**
     * sdk method to get banner status.
     *
     * @return -1: default
     */
    public int isBannerShown() {
        SdkHelper.ensureReady(context);
        return context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).getInt("OT_BANNER_SHOWN_TO_USER", -1);
    }

    /**
     * bool method to get consent prefetch status in synch mode.
     *
     * @return true\false
     */
    public boolean isOneTrustDataDownloadInProgress() {
        int downloadStatus = getOneTrustDataDownloadStatus().getDownloadStatus();
        // Statuses 1 and 2 both count as in progress; any other value returns false.
        return downloadStatus == 1 || downloadStatus == 2;
    }

    /*
     * api to enable writing SDK logs to a file in the app's files directory.
     *
     * @param writeLog
     * @param verboseLog
     */
    public void writeLogsToFile(boolean writeLog, boolean verboseLog) {
        if (writeLog) {
            new OTLogger(context).open(context.getFilesDir() + "/OTPublisherSDKLogs.log", 2, 1000000);
        } else if (verboseLog && !writeLog) {
            OTLogger.d(logTag, "Write To File Should be Enabled!");
        }

        // Both flags are stored on every call, including verbose true with file writing off, where
        // only a warning is logged.
        FileLogSettings.verbose = verboseLog;
        FileLogSettings.writeToFile = writeLog;
    }

    /**
     * method to register listener for prefetch download.
     *
     * @param oneTrustDataDownloadListener
     * @return if listener was added successfully
     */
    public boolean registerOneTrustDataDownloadListener(OneTrustDataDownloadListener oneTrustDataDownloadListener) {
        return OneTrustDataDownloadListenerSetter.getInstance().setOtPrefetchListener(oneTrustDataDownloadListener);
    }

    /*
     * Clears the OtPrefetchListner present in the SDK
     */
    public void clearOneTrustDataDownloadListener() {
        OneTrustDataDownloadListenerSetter.getInstance().clearOtPrefetchListener();
    }

    /**
     * method to de register from prefetch download.
     *
     * @param oneTrustDataDownloadListener
     * @return if listener was removed successfully
     */
    public boolean unRegisterOneTrustDataDownloadListener(OneTrustDataDownloadListener oneTrustDataDownloadListener) {
        return OneTrustDataDownloadListenerSetter.getInstance().removeOtPrefetchListener(oneTrustDataDownloadListener);
    }

    /**
     * api to set banner view type
     */
    public void setBannerRenderProperty(int renderType) {
        OTLogger.d("Utils", "Banner render type = " + renderType);
        context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).edit().putInt("OT_BANNER_RENDER_TYPE", renderType).apply();
    }

    /**
     * api to set whether SDK can create a consent profile.
     *
     * @param shouldCreateProfile -> true: allow consent profile creation.
     */
    public void setShouldCreateProfile(boolean shouldCreateProfile) {
        OTLogger.d("Utils", "Create profile = " + shouldCreateProfile);
        context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).edit().putBoolean("OTT_CREATE_CONSENT_PROFILE", shouldCreateProfile).apply();
    }

    /*
     * Method to get whether the banner should be shown.
     * -1: default
     */
    public int shouldShowBanner() {
        SdkHelper.ensureReady(context);
        return context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).getInt("APP_SHOULD_SHOW_BANNER", -1);
    }

    /*
        Method to enable zooming of banner.
     */
    public void enableZoom(boolean isZoomEnabled) {
        context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).edit().putBoolean("OT_IS_ZOOM_ENABLED", isZoomEnabled).apply();
    }

    /**
     * api to allow publisher to control bundle creation.
     * if consent is denied NPA will be set to 1,
     * else NPA is left unset.
     *
     * @param bundle
     * @param sdkId
     */
    public void updateGoogleAdMobNetworkExtrasBundle(Bundle bundle, String sdkId) {
        // A null bundle returns before any consent lookup.
        if (bundle == null) {
            OTLogger.e(logTag, "Bundle initialized to null");
            return;
        }
        int consentStatus = getConsentStatusForSDKId(sdkId);
        // A status of -1 leaves the bundle untouched, and so does any status other than 0; 0 sets
        // "npa" to "1", the AdMob extra for non-personalized ads.
        if (consentStatus == -1) {
            OTLogger.d(logTag, "consent not collected for sdkId or wrong sdkId passed. sdkId = " + sdkId);
        } else {
            if (consentStatus == 0) {
                OTLogger.d(logTag, "NPA set to bundle");
                bundle.putString("npa", "1");
            } else {
                OTLogger.d(logTag, "NPA not set, consent given");
            }
        }
    }

    /**
     * same as above, with a fallback for when consent is missing.
     *
     * @param sdkId        : SDK ID(s) in OneTrust preference center
     * @param defaultValue : non-zero: NPA will be set to this value in absence of user consent.
     *                       0: Behaviour will remain unchanged in absence of user consent.
     */

    public void updateGoogleAdMobNetworkExtrasBundle(Bundle bundle, String sdkId, int defaultValue) {
        if (bundle == null) {
            OTLogger.e(logTag, "Bundle initialized to null");
            return;
        }
        int consentStatus = getConsentStatusForSDKId(sdkId);
        if (consentStatus == -1) {
            OTLogger.d(logTag, "consent not collected for sdkId or wrong sdkId passed. sdkId = " + sdkId + " defaultValue = " + defaultValue);
            // Only the missing-consent case uses defaultValue: 1 stores npa "1", and 0 writes
            // nothing; an existing npa value is never removed.
            if (defaultValue != 0) {
                bundle.putString("npa", String.valueOf(defaultValue));
            }
        } else {
            if (consentStatus == 0) {
                OTLogger.d(logTag, "NPA set to bundle");
                bundle.putString("npa", "1");
            } else {
                OTLogger.d(logTag, "NPA not set, consent given");
            }
        }
    }

    /**
     * updates the profile with the given data subject identifier.
     *
     * @param dataSubjectIdentifier
     */
    public boolean overrideDataSubjectIdentifier(String dataSubjectIdentifier) {

        boolean isProfileUpdated = false;
        SdkHelper.ensureReady(context);
        // Null or empty input delegates to setDataSubjectIdentifier, where null returns false and
        // empty generates a new identifier.
        if (SdkHelper.isNullOrEmpty(dataSubjectIdentifier)) {
            return setDataSubjectIdentifier(dataSubjectIdentifier);
        } else {
            try {
                (new ConsentProfileStore(context)).updateProfile(context, dataSubjectIdentifier, "", 4);
                // Set only when updateProfile returns without a JSONException, so the method
                // returns true on that path.
                isProfileUpdated = true;
            } catch (JSONException e) {
                OTLogger.e(logTag, "error in updating consent : " + e.getMessage());
            }
        }
        return isProfileUpdated;
    }

    /*
     * Method for override consent profile.
     * updates the stored consent with the given purpose string and logs it.
     *
     * @param purposeString
     */
    public boolean overrideConsentProfile(String purposeString) {
        SdkHelper.ensureReady(context);

        // Null or empty purpose strings return false before the store is touched.
        if(SdkHelper.isNullOrEmpty(purposeString)){
            return false;
        }

        ConsentProfileStore store = new ConsentProfileStore(context);
        try {
            // With no saved consent, the string is saved without validation or logging; only the
            // replace path validates, logs and uploads.
            if (SdkHelper.isNullOrEmpty(store.getSavedConsent())) {
                store.saveConsent(purposeString);
            } else if (purposeString != null) {
                if (!purposeString.isEmpty()) {
                    if (store.isValidConsent(purposeString)) {
                        store.saveConsent(purposeString);
                        // The same log JSON is saved locally and uploaded, so both copies match.
                        JSONObject consentLogJsonObject = store.buildConsentLog();
                        store.saveConsentLog(consentLogJsonObject.toString());
                        OTLogger.d("ConsentLog", "ConsentLog: Consent logging on updateConsentProfile.");
                        (new ConsentLogUploader(context)).upload(consentLogJsonObject.toString(), "https://consentlog.example/request/v1/");
                    } else {
                        OTLogger.d("ConsentLog", "Invalid Purpose submitted");
                    }
                } else {
                    OTLogger.d("ConsentLog", "empty consent passed");
                }
            }
        } catch (JSONException ex) {
            OTLogger.e("ConsentLog", "error while updating profile" + ex.getMessage() + purposeString);
        }
        // The result comes from isValidConsent alone, not from whether the save above ran or
        // threw.
        return store.isValidConsent(purposeString);
    }


    /*
     * @param dataSubjectIdentifier
     */
    public boolean setDataSubjectIdentifier(String dataSubjectIdentifier) {
        // Null is rejected; an empty string is replaced by a newly generated identifier before it
        // is stored.
        if (dataSubjectIdentifier == null) {
            OTLogger.d(logTag, "setDataSubjectIdentifier: Pass a valid identifier!!");
            return false;
        } else if (dataSubjectIdentifier.isEmpty()) {
            OTLogger.d(logTag, "cleared data subject identifier.");
            dataSubjectIdentifier = (new SdkHelper()).newIdentifier();
        }
        (new ConsentProfileStore(context)).updateIdentifier(dataSubjectIdentifier, 2);
        return true;
    }

    /*
        Method to initialize ccpa and its parameters.
     */
    public void initializeCCPA(String[] customGroupIds, String geolocationString, boolean explicitNotice, boolean agreementCountryApplicable) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences prefs = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // A null or empty array stores null, which SharedPreferences treats as removing the key.
        if (customGroupIds != null && customGroupIds.length != 0) {
            JSONArray customGroupIdsJsonArray = new JSONArray();
            for (String id : customGroupIds) {
                customGroupIdsJsonArray.put(id);
            }
            editor.putString("KEY_CCPA_CUSTOM_GROUP_IDS", customGroupIdsJsonArray.toString()).apply();
        } else {
            editor.putString("KEY_CCPA_CUSTOM_GROUP_IDS", null).apply();
        }

        // This is a second editor on the same internal file; each editor is applied separately.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("KEY_CCPA_GEOLOCATIONS", geolocationString);
        prefsEditor.putBoolean("KEY_EXPLICIT_NOTICE", explicitNotice);
        prefsEditor.putBoolean("KEY_AGREEMENT_TERMS_APPLIES", agreementCountryApplicable);

        prefsEditor.apply();

        OTLogger.d("IABCCPA_Consent", "ccpa initialized? = " + sharedPreferences.contains("IABUSPrivacy_String"));
        // The string lives in default preferences, not the internal file, and is written only when
        // absent, so an existing value is never overwritten.
        if (!sharedPreferences.contains("IABUSPrivacy_String"))
        {
            OTLogger.d("IABCCPA_Consent", "initializing CCPA first time");
            sharedPreferences.edit().putString("IABUSPrivacy_String", "1---").apply();
        }
    }

    public void optIntoSaleOfData() {
        // optOutOfSaleOfData passes false here; both methods pass true as the second argument.
        new SaleOfDataUpdater(context).setSaleOfData(true, true);
    }

    public void optOutOfSaleOfData() {
        new SaleOfDataUpdater(context).setSaleOfData(false, true);
    }

    public interface OTActionListener {
        /**
         * Callback method with value
         *
         * @param shouldLoadBanner : true -> show banner
         *                         false -> don't show banner
         */
        void needToLoadOTBanner(boolean shouldLoadBanner);
    }

    /**
     * Public interface to expose the OneTrustDataDownload status.
     */
    public interface OneTrustDataDownloadListener {

        /**
         * Callback method
         *
         * @param status : CompleteStatus of the Prefetch OT data.
         */
        void onDownloadComplete(DownloadCompleteStatus status);
    }

    public void downloadOneTrustData(final OneTrustDataDownloadListener oneTrustDataDownloadListener) {
        OTLogger.i(logTag, "downloadOneTrustData method called.");
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        DownloadGate downloadGate = new DownloadGate();
        // canDownload receives the listener; when it returns false, this call does nothing more.
        if (!downloadGate.canDownload(context, oneTrustDataDownloadListener, sharedPreferences)) return;

        // Falls back to empty strings when nothing was stored; an empty appId then adds no extra
        // to the intent.
        String js = sharedPreferences.getString("JS_TO_LOAD", "");
        String applicationId = sharedPreferences.getString("APPLICATION_ID_TO_LOAD", "");
        // Load type 2 here, versus 1 from getInstance.
        Intent displayIntent = buildBannerIntent(js, applicationId, false, 2);
        context.startActivity(displayIntent);
    }

    public void onDestroy() {
        OTLogger.d(logTag, "sdk handler removed");
        // Each WebView is destroyed and its field set to null, so a repeated onDestroy skips it.
        if (backgroundLoader != null) {
            WebView backgroundWebView = backgroundLoader.webView;
            if (backgroundWebView != null) {
                backgroundWebView.destroy();
                backgroundLoader.webView = null;
            }
        }
        if (webViewLoader != null) {
            WebView loaderWebView = webViewLoader.webView;
            if (loaderWebView != null) {
                loaderWebView.destroy();
                webViewLoader.webView = null;
            }
        }
        if (handler != null) {
            // Removes the posted background load if it hasn't started; a load already running is
            // not stopped here.
            handler.removeCallbacks(webViewRunnable);
        }
    }

    /**
     * Load the data into the local data store for offline usage.
     *
     * @param otContainer
     * @param listener
     */
    public void downloadOneTrustData(FrameLayout otContainer,
                                     final OneTrustDataDownloadListener listener) {
        // A null container is allowed; it is only logged here and then passed on to WebViewLoader.
        if (otContainer != null) {
            OTLogger.i(logTag, "downloadOneTrustData method called with OTContainer.");
        } else {
            OTLogger.i(logTag, "downloadOneTrustData method called with null OTContainer.");
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        DownloadGate downloadGate = new DownloadGate();
        if (!downloadGate.canDownload(context, listener, sharedPreferences)) return;
        // Replaces any earlier loader, so onDestroy reaches only the latest loader's WebView.
        webViewLoader = new WebViewLoader(context, otContainer);
        String js = sharedPreferences.getString("JS_TO_LOAD", "");
        String applicationId = sharedPreferences.getString("APPLICATION_ID_TO_LOAD", "");
        OTLogger.d(logTag, "Javascript to load = " + js);
        OTLogger.d(logTag, "ApplicationId to load = " + applicationId);
        OTLogger.i(logTag, "evaluating Webview in backGround started");
        webViewLoader.load(js, applicationId);
    }
}
