/*
 * Acts as the SDK's front door: static entry points build one shared instance from the application
 * context, persist the app and sender ids and start a remote-config fetch. Construction opens the
 * local event store, starts a session and sets up an EventUploader whose server URLs the manifest
 * value aiqua_server_url can redirect. Whether the config fetch succeeds or fails,
 * initRecommendations follows; it sets up the inbox and registers a lifecycle listener, and each
 * later move to the foreground logs launch events, refreshes user data and matches launch in-app
 * campaigns. Each logged event has its name checked and picks up notification attribution ids
 * while they are inside their windows. It is then queued for upload, stored locally and matched
 * against in-app campaigns. Push payloads, deep links and user properties are passed to their
 * handlers or to the uploader.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import app.logging.AppLifecycle;
import app.logging.Logger;
import app.logging.UserDataCallback;
import app.rest.RestClient;
import app.rest.RestService;

import com.minevel.aiqua.sdk.push.PushServiceManager;

import pushconfig.PushConfig;
import device.DeviceInfoProvider;
import user.UserDataStore;
import geofencing.GeofenceRegistrar;
import user.UserDetailsFetcher;
import recommendation.RecommendationApi;
import recommendation.RecommendationApiImpl;
import upload.EventUploader;
import provider.RecommendationClient;
import provider.RecommendationProvider;
import provider.RecommendationProviderImpl;
import session.SessionStore;
import db.DbAdapter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import event.EventRecord;
import channel.ChannelRegistry;
import remoteconfig.ConfigFetcher;
import remoteconfig.RemoteConfig;
import prefs.PreferenceRepository;
import core.InboxInitializer;
import core.InboxManager;
import core.RecommendationCallback;
import core.RecommendationListener;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK, used as a process-wide singleton. Settings, the in-app manager, the
 * recommendation provider and the app and sender ids are static, so every instance shares them.
 * The context is held weakly, and most methods do nothing once it has been collected.
 */
public class AiquaSdk {

    /**
     * Created lazily by initAppSettings and shared by all instances. It stays null until a
     * non-null context arrives, so every method that reads it calls initAppSettings first.
     */
    private static PreferenceRepository appSettings;
    /**
     * Set by initializeSdk and refreshed from preferences by fetchRemoteConfig. resetSdk writes it
     * back to preferences after clearing them.
     */
    private static String senderId;
    /**
     * Public and static. fetchRemoteConfig reassigns it from preferences on every call that passes
     * the id check, and resetSdk writes it back to preferences.
     */
    public static  String appId;
    /**
     * Local event store, opened in the constructor. Every logged event is inserted and flushed
     * here, and resetSdk clears it.
     */
    private final DbAdapter dbAdapter;
    /**
     * A session starts when the instance is constructed and ends in resetSdk.
     */
    private final SessionStore sessionStore;
    /**
     * Set once by the first initInAppManager call, so it is null until init, trackActivity or
     * refreshUserData has run. For that reason logEventInternal and hideInAppCampaigns check it
     * for null.
     */
    private static InAppManager inAppManager;

    // Thread pool
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Outgoing queue for events and user properties. enrichEvent, setProperty, setUserInfo,
     * flushEvents and resumeSession all pass through to it, and resetSdk stops it.
     */
    private final EventUploader eventUploader;

    /**
     * Every constructor run sets this to true, and no code in this class sets it to false.
     */
    static boolean active = true;
    /**
     * Cleared when a notification_clicked event is logged. No code in this class sets it to true.
     */
    static boolean notificationClicked;
    /**
     * The singleton. Whichever of getOrCreate or initializeSdk runs first creates it, always from
     * the application context.
     */
    private static AiquaSdk instance;

    /**
     * Replaced by every constructor run. requestRecommendation and getRecommendationClient each
     * wrap it in a new RecommendationClient.
     */
    private static RecommendationProvider recommendationProvider;
    /**
     * Null until a config fetch leads to initRecommendations with a valid recommendation URL.
     * After that, a failed fetch keeps the old value.
     */
    private RecommendationApi recommendationApi;
    /**
     * The same client is handed to the uploader, the config fetcher, the user fetch and the
     * recommendation API, so all requests share it.
     */
    private final RestService restService;

    /**
     * Starts true and is updated by lifecycleListener. It gates in-app display for logged events.
     */
    private boolean inForeground = true;
    /**
     * Registered by initRecommendations. Every state change updates inForeground, but only a
     * change into FOREGROUND runs onForeground.
     */
    private final AppLifecycle.LifecycleListener lifecycleListener = new AppLifecycle.LifecycleListener() {
        @Override
        public void onStateChanged(AppLifecycle.LifecycleState previous, AppLifecycle.LifecycleState current) {
            AiquaSdk.this.inForeground = (current == AppLifecycle.LifecycleState.FOREGROUND);
            if (current == AppLifecycle.LifecycleState.FOREGROUND) {
                AiquaSdk.this.onForeground();
            }
        }
    };

    /**
     * Holds the application context when the instance is built through getOrCreate or
     * initializeSdk. Once the reference is collected, most methods return early, getDeviceId and
     * getClientIdString return empty strings, and the handle methods return false.
     */
    private final WeakReference<Context> contextRef;

    /** The manifest's aiqua_server_url, a base URL that takes the place of the SDK's servers; or null. */
    private final String serverUrl;

    /**
     * Applied after a failed fetch. initRecommendations runs before this in that path, so the
     * cleared recommendation URL only takes effect on the next initialization.
     */
    private void clearRemoteConfig() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // The context is non-null at this point, so appSettings exists after this call and the
        // setters below cannot see null.
        initAppSettings(context);
        // Sets all five values to null, undoing applyRemoteConfig value by value.
        appSettings.setConfigOne(null);
        appSettings.setConfigTwo(null);
        appSettings.setRecommendationUrl(null);
        appSettings.setConfigFour(null);
        appSettings.setConfigFive(null);
    }

    /**
     * Builds a new RestClient. The private constructor accepts the RestService so that every
     * network path in the instance uses one client.
     */
    public AiquaSdk(Context context) {
        this(context, new RestClient());
    }

    /**
     * Opens the event store and starts a session on every construction. The static recommendation
     * provider is replaced each time.
     */
    private AiquaSdk(Context context, RestService restService) {
        this.contextRef = new WeakReference<>(context);
        this.restService = restService;
        active = true;
        String url = null;
        try {
            // When the package info is missing, the exception is logged and url stays null, so
            // endpoint returns every URL unchanged.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // With a bundle but no aiqua_server_url key, getString returns null, which also leaves
            // the SDK's own URLs in use.
            url = metaData == null ? null : metaData.getString("aiqua_server_url");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warnThrowable(e, "No application info");
        }
        this.serverUrl = url;

        // The adapter is opened here, before any initialize call, so events can be stored as soon
        // as an instance exists.
        this.dbAdapter = DbAdapter.getInstance(context);
        this.dbAdapter.open();
        this.sessionStore = SessionStore.getInstance(context);
        this.sessionStore.startSession();
        // 5L and 15L are passed to EventUploader unchanged. The upload URL goes through endpoint,
        // so aiqua_server_url redirects it.
        this.eventUploader = new EventUploader(context, restService, 5L, 15L, sessionStore, endpoint(EventUploader.UPLOAD_URL));
        recommendationProvider = new RecommendationProviderImpl(context);

        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ImageDownloader sits in the same branch as channel registration, so it is also
            // initialized only on API 26 and later.
            ImageDownloader.init(context);
            ChannelRegistry.getInstance(context).register();
        }

        // This replaces the process-wide default uncaught-exception handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(contextRef.get()));
    }

    /** The URL on the server that aiqua_server_url names, when it names one: the path stays. */
    private String endpoint(String url) {
        // Only the path of url is kept, so its scheme, host, query and fragment are dropped when
        // serverUrl is set. Example: with serverUrl S and a url whose path is /a/b, the result is
        // S followed by /a/b.
        return serverUrl == null ? url : serverUrl + Uri.parse(url).getPath();
    }

    private void applyRemoteConfig(RemoteConfig config) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        initAppSettings(context);
        // The values are stored by position. Value three becomes the recommendation URL that
        // initRecommendations reads, and the rest are stored under their numbered setters.
        appSettings.setConfigOne(config.getValues().getOne());
        appSettings.setConfigTwo(config.getValues().getTwo());
        appSettings.setRecommendationUrl(config.getValues().getThree());
        appSettings.setConfigFour(config.getValues().getFour());
        appSettings.setConfigFive(config.getValues().getFive());
    }

    /**
     * Runs on every move to the foreground. Launch events are kept out of the in-app matching in
     * logEventInternal and are matched here, once user data has been refreshed.
     */
    private void onForeground() {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }

        // A stored time of 0 means no launch has been recorded, so first_app_launched is logged
        // only while this preference is unset.
        if (SdkUtils.getLongPreference(context, "firstLaunchTime", 0L) == 0L) {
            // The time is written before logEvent runs, so later moves to the foreground find a
            // non-zero value and never log first_app_launched again.
            SdkUtils.putLong("firstLaunchTime", System.currentTimeMillis(), context);
            logEvent("first_app_launched");
        }

        // Logged on every move to the foreground. logEventInternal stores and queues it but leaves
        // the in-app matching to the callback below.
        logEvent("app_launched");
        RollbarReporter.startSession(context);
        SdkUtils.saveSessionState(context);
        // sdkVersion is added as a property again on every move to the foreground, just as
        // resetSdk does after clearing.
        setProperty("sdkVersion", SdkUtils.getSdkVersion());

        // forceUserDetails is always true here. forceRemote is whatever the UserDetailsFetcher
        // fetch returns.
        refreshUserData(true, fetchUserDetails(context), new UserDataCallback() {
            @Override
            public void onUserDataReady() {
                // inAppManager is set at this point, because refreshUserData initializes it before
                // it fetches.
                AiquaSdk.initAppSettings(context);
                boolean shown = false;

                // This flag lives in appSettings, apart from the firstLaunchTime preference.
                // markFirstLaunchDone runs whether or not a campaign was shown, so the
                // first-launch match is tried once until clearAll wipes the flag.
                if (!AiquaSdk.appSettings.isFirstLaunchDone()) {
                    shown = AiquaSdk.inAppManager.matchAndDisplay("first_app_launched", null);
                    AiquaSdk.appSettings.markFirstLaunchDone();
                }

                // At most one launch campaign is shown: app_launched is tried only when no
                // first-launch campaign was displayed.
                if (!shown) {
                    AiquaSdk.inAppManager.matchAndDisplay("app_launched", null);
                }
            }
        });
    }

    /**
     * Returns the fetcher's Boolean as it is. Both callers pass it to refreshUserData as
     * forceRemote.
     */
    private Boolean fetchUserDetails(Context context) {
        DeviceInfoProvider deviceInfo = new DeviceInfoProvider(context);
        UserDetailsFetcher fetcher = new UserDetailsFetcher(context, deviceInfo);
        return fetcher.fetch();
    }

    /**
     * Static, so it works before any instance exists. It creates the manager from the activity's
     * application if needed, then reports the activity as visible.
     */
    public static void trackActivity(final Activity activity) {
        initInAppManager(activity.getApplication());
        inAppManager.notifyActivityVisible(activity);
    }

    /**
     * The first application passed in wins, and later calls never replace the manager.
     */
    private static void initInAppManager(Application app) {
        if (inAppManager != null) {
            return;
        }
        inAppManager = InAppManager.obtain(app);
    }

    /**
     * A null value is sent as JSONObject.NULL, an explicit null, rather than skipped. A non-null
     * value rejected by isValidValue is dropped silently, and the reserved key gcmId with a warning.
     */
    private <E> void setUserProperty(final String key, final E value) {
        if ("gcmId".equals(key)) {
            Logger.warnFormat("Keys cannot be %s", "gcmId");
            return;
        }

        if (value == null) {
            setProperty(key, JSONObject.NULL);
        } else if (SdkUtils.isValidValue(value)) {
            setProperty(key, value);
        }
    }

    /**
     * On first creation the fetch is throttled, because autofetchRemoteConfig is true and becomes
     * determineShouldFetch.
     */
    public static AiquaSdk getInstance(Context context) {
        return getOrCreate(context, true);
    }

    /**
     * The application context is used so that the singleton never holds an activity. Only the
     * first call creates the instance and fetches, and later calls ignore autofetchRemoteConfig.
     */
    static AiquaSdk getOrCreate(Context context, boolean autofetchRemoteConfig) {
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new AiquaSdk(appContext);
            // autofetchRemoteConfig is passed on as determineShouldFetch, so true applies the
            // 12-hour throttle and false always fetches.
            instance.fetchRemoteConfig(autofetchRemoteConfig);
        }
        return instance;
    }

    /**
     * The stored value is JSON holding "id" and "time" in seconds. The id is returned only inside
     * the window. Example: time 1000 with a 3600 s window gives the id at now 4500 (3500 < 3600)
     * and null at now 4600. An empty or unparsable value gives null.
     */
    private Long getRecentNotificationId(String key, String windowKey, long defaultWindow) {
        Context context = contextRef.get();
        if (context == null) {
            return 0L;
        }
        SharedPreferences prefs = SdkUtils.getPreferences(context);
        String saved = prefs.getString(key, "");
        if ("".equals(saved)) {
            return null;
        }

        try {
        // The window is in seconds, like the stored time and nowSeconds. The key decides whether
        // the click window or the delivery window applies.
        long window = SdkUtils.getPreferences(context).getLong(windowKey, defaultWindow);
            JSONObject obj = new JSONObject(saved);
            // A missing time reads as 0, so the id is returned only if the window is larger than
            // the current time in seconds.
            long time = obj.optLong("time", 0);
            long now = SdkUtils.nowSeconds();
            if (now - time < window) {
                // optLong gives 0 when the stored JSON has a time but no id.
                return obj.optLong("id");
            }
        } catch (JSONException e) {
            Logger.error(e, "JSONException in getting the notification id from preferences");
        }
        return null;
    }

    /**
     * Starts lifecycle tracking in the FOREGROUND state and creates the in-app manager without
     * creating an SDK instance. The instance comes from getInstance or initializeSdk.
     */
    public static void init(Application application) {
        AppLifecycle.initialize(application, AppLifecycle.LifecycleState.FOREGROUND);
        initInAppManager(application);
    }

    /**
     * Creates the shared repository once. A null context leaves it unset.
     */
    private static void initAppSettings(Context context) {
        if (context == null) {
            return;
        }
        if (appSettings != null) {
            return;
        }
        appSettings = new PreferenceRepository(context);
    }

    private boolean isValidEventName(String eventName) {
        if (eventName == null) {
            return false;
        }
        if (eventName.contains(".")) {
            Logger.warnFormat("eventName should not contain \".\" ");
            return false;
        }
        // length counts UTF-16 units, so a name of exactly 64 passes and one of 65 is dropped.
        if (eventName.length() > 64) {
            Logger.warnFormat("eventName should be maximum of 64 characters");
            return false;
        }
        return true;
    }

    /**
     * The ids are persisted first, because fetchRemoteConfig reads them back from preferences and
     * stops if either is empty.
     */
    private static void initializeSdk(Context context, String appId, String senderId) {
        // The static fields are set before any instance exists, so resetSdk can later write these
        // ids back even after clearing preferences.
        AiquaSdk.appId = appId;
        AiquaSdk.senderId = senderId;

        SdkUtils.putString("appId", appId, context);
        SdkUtils.putString("senderId", senderId, context);
        // Push storage is switched off on every initialization, so enablePushStorage only takes
        // effect when it is called afterwards.
        SdkUtils.putBoolean("pushNotificationStorageEnabled", false, context);

        if (null == instance) {
            Logger.debug( "Inside initializeSdk : qg object is null creating new object" );
            // As in getOrCreate, the application context, so that the singleton never holds an activity.
            instance = new AiquaSdk(context.getApplicationContext());
        } else {
            Logger.debug("Inside initializeSdk : qg object is not null");
        }
        // ensureSchema runs on every initialization, also when the instance already existed.
        instance.dbAdapter.ensureSchema();

        // -1 marks an unset window. The defaults, 3600 s (1 h) and 86400 s (24 h), are written
        // only when nothing is stored, so windows set by the app survive re-initialization.
        long currentWindow = SdkUtils.getLongPreference(context, "attributionWindow", -1L);
        if (currentWindow == -1L) {
            instance.setAttributionWindow(3600L);
        }
        long clickWindow = SdkUtils.getLongPreference(context, "clickAttributionWindow", -1L);
        if (clickWindow == -1L) {
            instance.setClickAttributionWindow(86400L);
        }
        // false skips the 12-hour throttle, so every initialization fetches.
        instance.fetchRemoteConfig(false);
    }

    public static void initializeWithConfig(Context context, String appKey, String appSecret, String appId, String senderId) {
        // The placeholder keeps the stored sender id non-empty, which fetchRemoteConfig requires.
        if (senderId == null) {
            senderId = "YOUR_SENDER_ID";
        }
        // context must be non-null, because appSettings is used on the next line.
        initAppSettings(context);
        // The key and secret are stored before initializeSdk starts the fetch, so they are in
        // place for it. resetSdk carries them across its clearAll.
        appSettings.setAppKey(appKey);
        appSettings.setAppSecret(appSecret);
        initializeSdk(context, appId, senderId);
    }

    /**
     * Null when the context has been collected. getClientIdString turns that into an empty string.
     */
    private Long getClientId() {
        if (contextRef.get() == null) {
            return null;
        }
        return SdkUtils.getClientIdValue(contextRef.get());
    }

    /**
     * recommendationApi is built only for a valid URL. Otherwise it keeps its previous value, and
     * the getRecommendation calls log a warning and return while it is null.
     */
    private void initRecommendations(final String appId, Long clientId) {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        initAppSettings(context);
        String finalUrl = appSettings.getRecommendationUrl();

        if (SdkUtils.isValidString(finalUrl)) {
            this.recommendationApi = new RecommendationApiImpl(finalUrl, appId, clientId, restService);
        } else {
            Logger.warn("recommendation url is invalid");
        }

        // An exception from the inbox initializer is logged and setup continues, so the inbox load
        // and listener registration still run.
        try {
            InboxInitializer.init(context.getApplicationContext());
        } catch (Exception e) {
            Logger.warnThrowable(e, "Exception in initializing sdk");
        }

        // Runs on every initRecommendations call, so each config fetch, successful or failed,
        // reloads the inbox.
        InboxManager.load(context);

        AppLifecycle lifecycle = AppLifecycle.getInstance();
        // The listener fires only on state changes, so when it is added while the app is already
        // in the foreground, onForeground is called directly.
        if (lifecycle.addListener(lifecycleListener) && lifecycle.getState() == AppLifecycle.LifecycleState.FOREGROUND) {
            onForeground();
        }
    }

    /**
     * The 86400 s default equals the click window that initializeSdk stores when none is set.
     */
    private Long getLastClickNotificationId() {
        return getRecentNotificationId("lastClickNotification", "clickAttributionWindow", 86400L);
    }

    /**
     * The 3600 s default equals the delivery window that initializeSdk stores when none is set.
     */
    private Long getLastNotificationId() {
        return getRecentNotificationId("lastNotification", "attributionWindow", 3600L);
    }

    /**
     * Events with a null name, a "." or more than 64 characters are dropped with a warning.
     */
    private void logEventInternal(String eventName, JSONObject parameters, Double eventValue, String currency, boolean includeAdditionalInfo) {

        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        try {

            if(!isValidEventName(eventName))
                return;

            // Logging a click clears the pending-click flag.
            if ( "notification_clicked".equalsIgnoreCase(eventName) ) {
                notificationClicked = false;
            }

            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put("eventName", eventName);
            // JSONObject.put with a null value removes the key, so an event logged without a value
            // has no vts entry.
            jsonEvent.put("vts", eventValue);
            // Only a 3-letter code such as "USD" is attached. Any other currency is dropped
            // without a warning, and the event is still logged.
            if (null != currency  &&  3 == currency.length()) {
                jsonEvent.put("vtsCurr", currency);
            }
            // Null parameters likewise leave no parameters key in the queued JSON.
            jsonEvent.put("parameters", parameters);
            // The ids are attached only when the stored notification is still inside its
            // attribution window (see getRecentNotificationId).
            Long notificationId = getLastNotificationId();
            if (null != notificationId){
                // The dp preference holds a notification id, with 0 when missing. Example: dp 77
                // and an attributed notification 77 adds dripPush true, but only when
                // includeAdditionalInfo is set.
                long dripPush = SdkUtils.getLongPreference(context, "dp", 0L);
                if ( dripPush == notificationId && includeAdditionalInfo ) {
                    jsonEvent.put("dripPush", true);
                }
            }

            if ( null != notificationId  && includeAdditionalInfo) {
                jsonEvent.put("notificationId", notificationId);
            }

            Long clickNotificationId = getLastClickNotificationId();
            if ( null != clickNotificationId && includeAdditionalInfo) {
                jsonEvent.put("lastClkdNotId", clickNotificationId);
            }

            // The JSON with attribution ids, value and currency is what goes to the uploader
            // queue.
            enrichEvent(jsonEvent);

            // The stored record gets only the name, a time in milliseconds and the raw parameters,
            // not the attribution ids.
            EventRecord event = new EventRecord(eventName, System.currentTimeMillis(), parameters );

            dbAdapter.insertEvent(event);
            dbAdapter.flush();

            boolean isAppLaunched = false;
            // The comparison ignores case, so App_Launched is also kept out of the matching below.
            if (eventName.equalsIgnoreCase("app_launched") || eventName.equalsIgnoreCase("first_app_launched")) {
                isAppLaunched = true;
            }
            // Launch events are matched in onForeground instead, and no in-app is matched while
            // the app is in the background.
            if (inAppManager != null && !isAppLaunched && inForeground) {
                inAppManager.matchAndDisplay(eventName, parameters);
            }
            Logger.debug( jsonEvent.toString() );
        } catch (JSONException e) {
            Logger.error(e, "Error in sending events");
        }
    }

    private void handleExitPush(JSONObject jsonResponse) {
        try {
            // Push flags are applied on every response, but the exit push is stored only while
            // none is stored yet.
            Context context = contextRef.get();
            if (context == null) {
                Logger.debug("Skip handling remote message due to lost of context.");
                return;
            }
            initAppSettings(context);
            // getFirstExitPush is compared with isEmpty below, so an unset exit push reads as an
            // empty string here.
            String exitPush = appSettings.getFirstExitPush();
            FeatureFlags.applyPushFlags(context, jsonResponse);
            // Check if this is the first time exit push is fetched
            if (exitPush.isEmpty() && jsonResponse.has("exit-push")) {
                // optJSONObject gives null when exit-push is not an object. Nothing is stored
                // then, and a later response can still set it.
                JSONObject exitPushObj = (jsonResponse).optJSONObject("exit-push");
                Logger.debug("First exit push message: %s", exitPushObj);
                if (exitPushObj != null) {
                    appSettings.setFirstExitPush(exitPushObj.toString());
                }
            }
        } catch (Exception e) {
            // Every exception is caught here, so the refreshUserData success path goes on to the
            // callback even when this step fails.
            Logger.error(e, "Exception in fetch/add first exit push");
        }
    }

    /**
     * The client is built, given the listener, and not kept anywhere in this class.
     */
    public void requestRecommendation(RecommendationListener recommendationListener) {
        RecommendationClient client = new RecommendationClient(recommendationProvider);
        client.setListener(recommendationListener);
    }

    public void fetchRemoteConfig(boolean determineShouldFetch) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        String storedAppId = SdkUtils.getPreferences(context).getString("appId", "");
        String storedSenderId = SdkUtils.getPreferences(context).getString("senderId", "");

        // Nothing is registered or fetched until initializeSdk has stored both ids.
        if ("".equals(storedSenderId) || "".equals(storedAppId)){
            Logger.debug("Please call initializeSdk function in onCreate() method");
            return;
        }

        // Registration happens on every call that passes the id check, before the throttle, so a
        // throttled call still registers for push.
        PushServiceManager.register(new PushConfig.Builder()
                .setSenderId(storedSenderId)
                .build());

        appId = storedAppId;
        senderId = storedSenderId;
        Logger.info( "%s: %s\n %s: %s\n %s: %s\n", "appId", storedAppId, "clientId", getClientId(), "senderId", senderId);

        // Throttle in seconds: 43200 s is 12 h. Example: last fetch at 100000 and now at 140000
        // gives 40000 < 43200, so nothing is fetched.
        if (determineShouldFetch) {
            long lastFetch = SdkUtils.getPreferences(context).getLong("lastGetUserDetailsTime", 0L);
            long elapsed = SdkUtils.nowSeconds() - lastFetch;
            if (elapsed < 43200L) {
                return;
            }
        }

        // User details are cleared before the request is sent, so they are gone even when the
        // fetch then fails.
        SdkUtils.clearUserDetails(context);
        // The time is written before the request, so a failed fetch also starts a new 12-hour
        // wait.
        SdkUtils.putLong("lastGetUserDetailsTime", SdkUtils.nowSeconds(), context);
        // The config URL also goes through endpoint, so aiqua_server_url redirects the config
        // fetch too.
        new ConfigFetcher(endpoint("https://config.example/mobile"), storedAppId, restService).fetch(new Function1<RemoteConfig, Unit>() {
                    @Override
                    public Unit invoke(RemoteConfig config) {
                        // Order matters: the URL stored by applyRemoteConfig is read by
                        // initRecommendations on the next line.
                        applyRemoteConfig(config);
                        initRecommendations(storedAppId, getClientId());
                        Context ctx = contextRef.get();
                        if (ctx != null) {
                            // The context is read again, so remote flags are skipped if it was
                            // collected while the fetch ran.
                            FeatureFlags.applyRemoteFlags(ctx, config);
                        }
                        return null;
                    }
                },
                new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable e) {
                        Logger.warnThrowable(e, "Error fetching remote config");
                        // Both outcomes initialize recommendations, so the inbox and the lifecycle
                        // listener are set up even when the fetch fails.
                        initRecommendations(storedAppId, getClientId());
                        clearRemoteConfig();
                        return null;
                    }
                });
    }

    /**
     * Handle Push Notification Payload
     * @param messagePayload : JSON String, Map or another push payload object
     * @return true/false : whether the payload was handled
     */
    public boolean handleRemoteMessage(Object messagePayload) {
        // A String is handled as a JSON payload and a Map is used as it is. Any other object is
        // converted by PushServiceManager, and a null result returns false.
        if (messagePayload == null) {
            return false;
        }

        Context context = contextRef.get();
        if (context == null) {
            Logger.debug("Skip handling remote message due to lost of context.");
            return false;
        }

        if (messagePayload instanceof String) {
            // Payload is JSON string
            return handlePushPayload((String) messagePayload);
        }

        Map<?, ?> remotePayload = null;
        if (messagePayload instanceof Map) {
            try {
                // The instanceof check above means this cast always succeeds.
                remotePayload = (Map<?, ?>) messagePayload;
            } catch (Throwable ignored) {
            }
        } else {
            remotePayload = PushServiceManager.toMap(messagePayload);
        }

        if (remotePayload != null) {
            PushHandler handler = new PushHandler(context);
            // Map payloads go to handleRemoteMap through a handler built on the current context,
            // and its result is returned as it is.
            return handler.handleRemoteMap(remotePayload);
        }

        return false;
    }

    public void setDayOfBirth(int userDayOfBirth) {
        // The int is boxed and passed through setUserProperty, which drops it if isValidValue
        // rejects it.
        setUserProperty("day_of_birth", userDayOfBirth);
    }

    /**
     * A non-positive window falls back to 86400 s (24 h).
     */
    public void setClickAttributionWindow(long windowInSec) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        if (windowInSec <= 0) {
            Logger.warn("Invalid attribution window. Use default value instead");
            windowInSec = 86400L;
        }
        // Stored in seconds and read by getLastClickNotificationId each time an event with
        // attribution is logged.
        SdkUtils.putLong("clickAttributionWindow", windowInSec, context);
    }

    /**
     * Each flag is set only when its parameter is present. parseBoolean gives true only for "true"
     * in any case, and false for null.
     */
    protected void trackLineFollowerStatus(Uri deepLink) {

        final String KEY_LINE_NOT_FOLLOWER = "aiq_id_line_not_follower";
        final String KEY_QG_NOT_FOLLOWER = "qg_not_follower";

        String uri_line_not_follower = deepLink.getQueryParameter(KEY_LINE_NOT_FOLLOWER);
        if( null != uri_line_not_follower )
            setProperty("line_not_follower", Boolean.parseBoolean(uri_line_not_follower));

        String uri_qg_not_follower = deepLink.getQueryParameter(KEY_QG_NOT_FOLLOWER);
        if( null != uri_qg_not_follower )
            setProperty("qg_not_follower",  Boolean.parseBoolean(uri_qg_not_follower));


        // When the user follows neither account, the stored LINE ids are cleared to empty strings.
        if( Boolean.parseBoolean(uri_line_not_follower) && Boolean.parseBoolean(uri_qg_not_follower)){
            // These empty strings go to setProperty like any value, so the uploader receives empty
            // LINE ids, not missing ones.
            setProperty("line_uid", "");
            setProperty("line_channel_id", "");
        }
    }

    /**
     * The LINE ids are set before attribution runs, and attribution runs only when both ids were
     * valid.
     */
    public void handleDeepLink(String deepLink) {
        // The deep link is parsed once and the same Uri is passed to all three steps below.
        Uri deepLinkUri = Uri.parse(deepLink);
        if(null == deepLinkUri)
            return;

        if(handleLineLinkParams(deepLinkUri))
            handleLineAttribution(deepLinkUri);
        // Follower status is tracked for every link, whether or not LINE ids or attribution were
        // found.
        trackLineFollowerStatus(deepLinkUri);
    }

    /**
     * Routed the same way as handleRemoteMessage, except that strings and maps go to PushHandler's
     * custom handlers.
     */
    public boolean handleCustomPush(Object customPayload) {
        if (customPayload == null) {
            return false;
        }

        Context context = contextRef.get();
        if (context == null) {
            return false;
        }

        if (customPayload instanceof String) {
            PushHandler handler = new PushHandler(context);
            return handler.handleCustomString((String) customPayload);
        }

        Map<?, ?> remotePayload = null;
        if (customPayload instanceof Map) {
            try {
                remotePayload = (Map<?, ?>) customPayload;
            } catch (Throwable ignored) {
            }
        } else {
            remotePayload = PushServiceManager.toMap(customPayload);
        }

        if (remotePayload != null) {
            PushHandler handler = new PushHandler(context);
            return handler.handleCustomMap(remotePayload);
        }

        return false;
    }

    public void setMonthOfBirth(int userMonthOfBirth) {
        setUserProperty("month_of_birth", userMonthOfBirth);
    }

    public void setMaxStoredNotifications(long maxNoOfNotifications) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // Stored as given, with no range check in this method.
        SdkUtils.putLong("maxNumStoredNotifications", maxNoOfNotifications, context);
    }

    public <E> void setCustomProperty(String key, E value) {
        // Follows the same rules as the built-in setters: gcmId is refused, null is sent as
        // JSONObject.NULL, and a value that fails isValidValue is dropped.
        setUserProperty(key, value);
    }

    /**
     * Check the query parameters and track line user id and channel id
     */
    protected boolean handleLineLinkParams(Uri deepLink) {

        final String KEY_LINE_UID = "_lnuid";
        final String KEY_LINE_CHANNEL_ID = "_lnchid";

        // line uid
        String lnuid = deepLink.getQueryParameter(KEY_LINE_UID);

        // line channel id
        String lnchid = deepLink.getQueryParameter(KEY_LINE_CHANNEL_ID);

        // Both parameters must be present. One of them alone sets nothing and returns false.
        if ((null != lnuid) && (null != lnchid))
        {
            // Trim surrounding spaces from both ids
            lnuid = lnuid.trim();
            lnchid = lnchid.trim();
            // An id that is blank after trimming also returns false, and then neither property is
            // set.
            if( lnuid.isEmpty() || lnchid.isEmpty() ) {
                return false;
            } else {
                setProperty("line_uid", lnuid);
                setProperty("line_channel_id", lnchid);
            }

            return true;
        }

        return false;
    }

    /**
     * handleRemoteMessage passes String payloads here. Any other caller gets the same null and
     * context checks.
     */
    public boolean handlePushPayload(String message) {
        if (message == null) {
            return false;
        }
        Context context = contextRef.get();
        if (context == null) {
            Logger.debug("Skip handling remote message due to lost of context.");
            return false;
        }
        PushHandler handler = new PushHandler(context);
        return handler.handlePayloadString(message);
    }

    public void flushEvents() {
        // Delegates to the uploader. This class never schedules a flush itself.
        eventUploader.flush();
    }

    public void setYearOfBirth(int userYearOfBirth) {
        setUserProperty("year_of_birth", userYearOfBirth);
    }

    /**
     * Only enqueues the event on the uploader. logEventInternal calls it with the JSON that
     * carries the attribution ids.
     */
    public void enrichEvent(JSONObject event) {
        eventUploader.enqueue(event);
    }

    public void setPushNotificationIcon(int resourceID) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        NotificationHelper.setIcon(context, resourceID);
    }

    public void clearNotifications() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        NotificationHelper.clear(context);
    }

    /**
     * A non-positive window falls back to 3600 s (1 h).
     */
    public void setAttributionWindow(long windowInSec) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        if (windowInSec <= 0) {
            Logger.warn("Invalid attribution window. Use default value instead");
            windowInSec = 3600L;
        }
        // Stored in seconds and read by getLastNotificationId each time an event with attribution
        // is logged.
        SdkUtils.putLong("attributionWindow", windowInSec, context);
    }

    public void logException(JSONObject param){
        // Logged as qg_exception through the normal path, so it carries attribution ids and can
        // match in-app campaigns.
        logEventWithCurrency("qg_exception", param,null,null);
    }

    public void logEvent(String name) {
        // Logged with no parameters, value or currency. Attribution ids are still added when they
        // are inside their windows.
        logEventWithCurrency(name,null,null,null);
    }

    public void logEvent(String name, JSONObject params) {
        logEventWithParams(name, params);
    }

    /**
     * An event about the SDK itself: it carries no notification ids.
     */
    public void logDiagnosticEvent(String name) {
        logEventInternal(name, null, null, null, false);
    }

    /**
     * The impression is logged only when an items array is present and is non-empty, or when
     * expType is "no_rec". Missing ids are sent as empty strings.
     */
    void sendRecommendationImpression(JSONObject recJson) {
        if (recJson == null) {
            return;
        }
        try {
            String scenarioId = recJson.optString("scenarioId");
            String modelId = recJson.optString("modelId");
            String recId = recJson.optString("recId");

            JSONObject eventValue = new JSONObject();
            eventValue.put("scenario_id", scenarioId).put("model_id", modelId).put("recommendation_id", recId);

            JSONArray items = recJson.optJSONArray("items");
            String expType = recJson.optString("expType");
            // Example: an empty items array with expType no_rec is logged, an empty array with any
            // other expType is not, and a missing items array is never logged.
            if (null != items && (items.length() >= 1 || "no_rec".equals(expType))) {
                logEventWithParams("recommendation_impression", eventValue);
            }
        } catch (JSONException e) {
            Logger.warnThrowable(e, "Error getting recommendation parameters");
        }
    }

    public void enablePushStorage() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // Writes true to the same preference that initializeSdk sets to false, so only a call made
        // after initialization lasts.
        SdkUtils.putBoolean("pushNotificationStorageEnabled", true, context);
    }

    /**
     * Expects aiqua_attr in the form "<id>.click". For example "12345.click" records notification
     * 12345. Tokens after the second one are ignored.
     */
    protected void handleLineAttribution(Uri uri) {
        try {
            String lineAttr = uri.getQueryParameter("aiqua_attr");
            if (null == lineAttr || lineAttr.trim().isEmpty()) {
                return;
            }

            // The dot is a regex metacharacter, so it is escaped. Example: 12345.click.extra gives
            // three tokens, and the third is ignored.
            String[] tokens = lineAttr.split("\\.");

            // A value with no dot, such as 12345, gives one token and is ignored without logging.
            if (tokens.length < 2) {
                return;
            }

            // Example: .click splits into an empty id and click, and stops here.
            if (tokens[0].trim().isEmpty()) {
                return;
            }

            // The comparison ignores case, so 12345.CLICK is also accepted, while 12345.open
            // returns.
            if (!tokens[1].equalsIgnoreCase("click")) {
                return;
            }

            // A non-numeric id throws NumberFormatException. It is logged, and neither the click
            // nor qg_line_click is recorded.
            long nid = Long.parseLong(tokens[0]);
            //cache last clicked notification id
            if(contextRef.get() != null) {
                // The id is saved as both the last clicked and the last notification, so later
                // events carry both attribution ids.
                SdkUtils.saveLastClickedNotificationId(contextRef.get(), nid);
                SdkUtils.saveNotificationId(contextRef.get(), nid);
            }

            JSONObject payload = new JSONObject();
            payload.put("notificationId", nid);
            logEventWithParams("notification_clicked", payload);

        } catch (JSONException e) {
            Logger.error(e, "error in handle Line URL");
            return;
        } catch ( NumberFormatException e ) {
            Logger.error(e,"Notification ID can not be converted to long");
            return;
        }

        // This block runs only after notification_clicked was logged, because every failure above
        // returns.
        try {
            String lnKey;
            String lnVal;
            JSONObject qgMsg = new JSONObject();
            // The full link is always included as url, even when no listed key is present.
            qgMsg.put("url", uri.toString());

            // Only keys listed in LineQueryKeys with a non-blank value are copied.
            for (int i = 0, size = LineQueryKeys.keys.length; i < size; i++) {
                lnKey = LineQueryKeys.keys[i];
                lnVal = uri.getQueryParameter(lnKey);
                if( lnVal != null && !lnVal.trim().isEmpty() )
                    qgMsg.put(lnKey, lnVal);
            }

            logEventWithParams("qg_line_click", qgMsg);

        } catch (JSONException e) {
            Logger.error(e, "error in handle Line URL");
            return;
        }
    }

    public void setCity(String userCity) {
        setUserProperty("city", userCity);
    }

    public void injectWebBridge(WebView webView) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // The bridge is injected under the name aiqMobileSdk.
        WebBridge.inject(context, webView, "aiqMobileSdk");
    }


    public void setUserInfo(JSONObject props) {
        // Goes straight to the uploader and skips setUserProperty's gcmId and validity checks.
        eventUploader.updateUser(props);
    }

    public void resumeSession() {
        // Delegates to the uploader. resetSdk calls stop on the same uploader, and this is the
        // matching call in this class.
        eventUploader.resume();
    }

    public void setEmail(String userEmail) {
        setUserProperty("email", userEmail);
    }

    public String getClientIdString() {
        Long id = getClientId();
        return id == null ? "" : id.toString();
    }

    public void setFirstName(String userFirstName) {
        setUserProperty("first_name", userFirstName);
    }

    /**
     * A failed fetch only logs and never calls the callback, so the in-app launch matching in
     * onForeground is skipped in that case.
     */
    public void refreshUserData(Boolean forceUserDetails, Boolean forceRemote, final UserDataCallback callback) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        Application application = (Application) context.getApplicationContext();
        // The manager is created before the fetch, so the success handler below can use the static
        // inAppManager.
        initInAppManager(application);

        // The user URL also goes through endpoint, like the upload and config URLs.
        new UserServerClient(application, restService, endpoint(UserServerClient.USER_URL)).fetchUser(forceUserDetails, forceRemote, new Function1<JSONObject, Unit>() {
                    @Override
                    public Unit invoke(JSONObject jsonResponse) {
                        // In-app JSON is applied before the callback so that matchAndDisplay sees
                        // the new campaigns.
                        AiquaSdk.inAppManager.handleInAppJson(jsonResponse);
                        new UserDataStore(application).store(jsonResponse);
                        // Play services watches the stored geofences from now on.
                        new GeofenceRegistrar(application).register();
                        handleExitPush(jsonResponse);
                        // handleExitPush catches its own errors, so the callback is reached
                        // whenever the fetch succeeds.
                        if (callback != null) {
                            callback.onUserDataReady();
                        }
                        return null;
                    }
                },
                new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable e) {
                        Logger.warnFormat("User server fetching error %s, using cache data", e);
                        return null;
                    }
                });
    }


    /**
     * All three strings must be valid and modelId must be positive. Otherwise the click is only
     * logged at debug level.
     */
    public void logRecommendationClick(String scenId, long modelId, String productId, String recId) {
        // A modelId of 0 or less is rejected even when all three strings pass.
        if (SdkUtils.isValidString(scenId) && modelId > 0L && SdkUtils.isValidString(productId) && SdkUtils.isValidString(recId)) {
            try {
                JSONObject eventValue = new JSONObject();
                eventValue.put("scenario_id", scenId).put("model_id", modelId).put("product_id", productId).put("recommendation_id", recId);
                logEventWithParams("recommendation_clicked", eventValue);
            } catch (JSONException e) {
                Logger.error(e, "Error Logging Recommendation Clicked");
            }
        } else {
            Logger.debug("Recommendation Clicked: invalid parameters");
        }
    }


    public void setLastName(String userLastName) {
        setUserProperty("last_name", userLastName);
    }

    public <E> void setProperty(String key, E value) {
        // Adds the pair to the uploader directly, with no gcmId or validity check. The SDK uses it
        // for sdkVersion, LINE ids and follower flags.
        this.eventUploader.addProperty(key, value);
    }

    public void setName(String username) {
        setUserProperty("name", username);
    }

    public void getRecommendationWithScenarioId(String scenarioId, String productId, JSONObject params, RecommendationCallback recCallback) throws JSONException {
        // The field is read once into a local, so the null check and the call use the same
        // instance even if initRecommendations replaces it meanwhile.
        RecommendationApi api = this.recommendationApi;
        if (api == null) {
            Logger.warn("getRecommendationWithScenarioId() called while Acme SDK is initializing or recommendation url is invalid");
            return;
        }
        // The impression is logged before the result reaches the caller's callback.
        api.fetchRecommendation(scenarioId, productId, params, new Function1<JSONObject, Unit>() {
            @Override
            public Unit invoke(JSONObject jsonObject) {
                AiquaSdk.this.sendRecommendationImpression(jsonObject);
                recCallback.onRecommendation(jsonObject);
                return null;
            }
        });
    }

    public RecommendationListener getRecommendationClient() {
        // A new client is built around the shared provider on every call.
        RecommendationClient client = new RecommendationClient(recommendationProvider);
        return client.getListener();
    }

    public void logEventWithParams(String name, JSONObject params) {
        logEventWithCurrency(name, params, null, null);
    }

    public void setPhoneNo(String userPhoneNo) {
        setUserProperty("phoneNo", userPhoneNo);
    }

    public void logEventWithValue(String name, JSONObject params, Double value) {
        logEventWithCurrency(name, params, value, null);
    }

    public void logEventWithCurrency(String name, JSONObject params, Double value, String currency) {
        // Every public logging method ends here with includeAdditionalInfo true. Only
        // logDiagnosticEvent skips the attribution ids.
        logEventInternal(name, params, value, currency, true);
    }

    public void setUserId(String userId) {
        setUserProperty("user_id", userId);
    }

    public String getDeviceId() {
        Context context = contextRef.get();
        if (context == null) {
            return "";
        }
        // Returns an empty string instead when the context has been collected.
        return NotificationHelper.getDeviceId(context);
    }

    public void getRecommendation(String scenarioId, JSONObject params, RecommendationCallback recCallback) throws JSONException {
        // Passes a null productId, so only the scenario and parameters go to the recommendation
        // API.
        getRecommendationWithScenarioId(scenarioId, null, params, recCallback);
    }

    public void hideInAppCampaigns() {
        if(inAppManager == null) {
            Logger.warnFormat("Failed to hide in-app campaigns since inApp is null.");
        } else {
            // Removes the in-app view currently shown. The stored campaigns are kept, unlike in
            // resetSdk.
            inAppManager.removeInAppView();
        }
    }

    public synchronized void resetSdk() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        initAppSettings(context);

        // These must be read before clearAll, because clearAll wipes them and they are written
        // back below.
        String ak = appSettings.getAppKey();
        String as = appSettings.getAppSecret();
        String co = appSettings.getConfigOne();
        String ct = appSettings.getConfigTwo();
        String cu = appSettings.getRecommendationUrl();
        String cf = appSettings.getConfigFour();
        String cfi = appSettings.getConfigFive();

        appSettings.clearAll();

        if (inAppManager != null) {
            // Campaigns are cleared, but the manager itself is kept, since initInAppManager never
            // replaces it.
            inAppManager.clearCampaigns();
        }

        // Scheduled notification jobs are cancelled, and the inbox is cleared and then reloaded so
        // it reflects the emptied store.
        NotificationJobIntentService.cancelAll();
        InboxManager.clear();
        InboxManager.load(context);

        // Local events are deleted, the session is ended and the uploader is stopped. This method
        // does not start a new session.
        this.dbAdapter.clearEvents();
        this.sessionStore.endSession();
        this.eventUploader.stop();

        // The client id is only read here for the log line below.
        long clientId = SdkUtils.loadClientIdNumber(context);
        // The ids are rewritten from the static fields so that fetchRemoteConfig still finds
        // non-empty values after the reset.
        SdkUtils.putString("appId", appId, context);
        SdkUtils.putString("senderId", senderId, context);

        Logger.info("%s: %s\n %s: %s\n %s: %s\n","appId",appId,"clientId",clientId,"senderId",senderId);

        appSettings.setAppKey(ak);
        appSettings.setAppSecret(as);
        appSettings.setConfigOne(co);
        appSettings.setConfigTwo(ct);
        appSettings.setRecommendationUrl(cu);
        appSettings.setConfigFour(cf);
        appSettings.setConfigFive(cfi);

        // Reset keeps the app key, secret and the five remote values across clearAll, but drops
        // every other stored setting, including the first-launch flag and the stored exit push.
        SdkUtils.saveSessionState(context);
        setProperty("sdkVersion", SdkUtils.getSdkVersion());

        SdkUtils.clearUserDetails(context);
        // Stamping the fetch time here makes a following fetchRemoteConfig(true) skip for 12
        // hours, while the forced refresh below still runs.
        SdkUtils.putLong("lastGetUserDetailsTime", SdkUtils.nowSeconds(), context);

        // No callback is given, so a reset refreshes user data but does not match any launch
        // campaigns.
        refreshUserData(true, fetchUserDetails(context), null);

    }
}
