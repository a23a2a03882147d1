package com.minevel

import cymenia.ActivityVisibilityTracker
import cymenia.CymeNiaCacheStorage
import cymenia.ApplicationMetadata
import cymenia.BehaviorLogger
import cymenia.CampaignManager
import cymenia.ConnectivityClient
import cymenia.CrashReporter
import cymenia.NetworkClient
import cymenia.PageAttributes
import cymenia.PageType
import cymenia.SystemTimer
import cymenia.WebViewBridge
import cymenia.Action
import cymenia.BadgeConfigNotifier
import cymenia.campaign.CampaignAttributes
import cymenia.campaign.Conversion
import cymenia.campaign.InitData
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import app.parsing.parseJson
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import io.socket.client.Ack
import timber.log.Timber
import org.json.JSONArray
import org.json.JSONObject
import java.io.StringReader
import java.lang.ref.WeakReference

class CymeNia internal constructor(
    private val systemTimer: SystemTimer,
): ConnectivityClient.ConnectivityListener, WebViewBridge.BridgeListener {
    companion object {
        @Volatile
        private var instance: CymeNia? = null

        @JvmStatic
        fun getInstance(): CymeNia =
            instance ?: synchronized(this) {
                val timer = SystemTimer()
                instance ?: CymeNia(timer).also {
                    instance = it
                }
            }
    }

    /**
     * This is created on first access, and access before configure throws
     * UninitializedPropertyAccessException.
     */
    val configuration: BadgeConfigNotifier by lazy { BadgeConfigNotifier(campaignManager) }

    private lateinit var cymeNiaCacheStorage: CymeNiaCacheStorage
    private lateinit var requestManager: NetworkClient
    private lateinit var socket: ConnectivityClient
    private lateinit var behaviorLogger: BehaviorLogger
    private lateinit var activityTracker: ActivityVisibilityTracker
    private lateinit var campaignManager: CampaignManager
    private lateinit var manifestReader: ApplicationMetadata
    private lateinit var webViewBridge: WebViewBridge
    private lateinit var apikey: String
    private lateinit var application: Application
    private var contextReference: WeakReference<Context>? = null
    private var contextStartAt: Long? = null
    private var pageTypes: ArrayList<PageType>? = null
    private var initDataFromWeb: InitData? = null
    private var initCallBackToWeb: Ack? = null
    private var mainHandler: Handler? = null
    private var itemPrice: Float? = null
    private var cartPrice: Float? = null
    private var loggedIn: Boolean? = null
    private var dataCollectionEnabled: Boolean = false

    /**
     * configure must have run first, or this throws UninitializedPropertyAccessException.
     */
    internal val cacheStorage: CymeNiaCacheStorage
        get() = cymeNiaCacheStorage

    // The manifest's cymenia_server_url, if any, takes the place of the SDK backend.
    private val backendUrl: String
        get() = manifestReader.serverUrl ?: "https://f1.sdk-backend.example"

    private fun fetchConfig(apikey: String) {
        if (isMock()) {
            cymeNiaCacheStorage.putString("cymeNiaConfig", getStringFromAssetsFile("config.json"))
        } else {
            val request = StringRequest(
                Request.Method.GET,
                "$backendUrl/api/v1/${apikey}/config.json",
                { response ->
                    cymeNiaCacheStorage.putString("cymeNiaConfig", response)
                },
                { error ->
                    Log.e("AID", "Fetch config.json failed!", error)
                }
            )
            requestManager.addRequest(request)
        }
    }

    private fun fetchCampaign(apikey: String) {
        if (isMock()) {
            cymeNiaCacheStorage.putString("cymeNiaCampaign", getStringFromAssetsFile("campaign.json"))
        } else {
            val request = StringRequest(
                Request.Method.GET,
                "$backendUrl/api/v1/${apikey}/campaign.json",
                { response ->
                    cymeNiaCacheStorage.putString("cymeNiaCampaign", response)
                },
                { error ->
                    Log.e("AID", "Fetch campaign.json failed!", error)
                }
            )
            requestManager.addRequest(request)
        }
    }

    private fun getDataCollectionEnabled(): Boolean {
        val value = cymeNiaCacheStorage.getBoolean("aprDataCollection")
        // Manifest on: enabled unless the user stored false. Manifest off: enabled only if the
        // user stored true. So manifest off with nothing stored gives false, and manifest on with
        // nothing stored gives true.
        return if (manifestReader.isDataCollectionEnabled) {
            value == null || value
        } else {
            value ?: false
        }
    }

    /**
     * Returns "" when no context is held.
     */
    private fun getStringFromAssetsFile(fileName: String): String {
        val contextRef = contextReference?.get()
        if (contextRef != null) {
            val fileContentInputStream = contextRef.assets.open(fileName)
                ?: throw RuntimeException("Cannot open file: $fileName")
            val reader = fileContentInputStream.bufferedReader()
            val fileString = StringBuilder()
            for (line in reader.lineSequence()) {
                // Lines are trimmed and joined with no separator, so the result has no newlines.
                fileString.append(line.trim())
            }
            return fileString.toString()
        } else {
            return ""
        }
    }

    private fun isMock(): Boolean {
        return false
    }

    fun clearAttributes() {
        cymeNiaCacheStorage.remove("cymeNiaCampaignAttributes")
    }

    /**
     * This method configures any persistent resources required within the CymeNia SDK context.
     *
     * @param application The current android application class. You will usually invoke this method within the onCreate method of your Android Application class.
     * @param apikey API key of the app.
     */
    fun configure(
        application: Application,
        apikey: String,
    ) {
        val manifestReader = ApplicationMetadata(application = application)
        val cacheStorage = CymeNiaCacheStorage(application = application)
        val requestManager = NetworkClient.obtain(context = application)
        val socket = ConnectivityClient(apikey = apikey, serverUrl = manifestReader.serverUrl)
        val behaviorLogger = BehaviorLogger(systemTimer, socket)
        val activityTracker = ActivityVisibilityTracker(behaviorLogger = behaviorLogger)
        val campaignManager = CampaignManager(storage = cacheStorage, socket = socket)
        val exceptionHandler = CrashReporter(
            application = application,
            apiKey = apikey,
            cacheStorage = cacheStorage,
            requestManager = requestManager,
            serverUrl = manifestReader.serverUrl
        )
        val webViewBridge = WebViewBridge(listener = this)
        // The public overload builds the collaborators and then delegates, so the internal
        // overload can be given other instances.
        configure(
            cymeNiaCacheStorage = cacheStorage,
            requestManager = requestManager,
            socket = socket,
            behaviorLogger = behaviorLogger,
            activityTracker = activityTracker,
            campaignManager = campaignManager,
            exceptionHandler = exceptionHandler,
            manifestReader = manifestReader,
            webViewBridge = webViewBridge,
            application,
            apikey = apikey
        )
    }

    internal fun configure(
        cymeNiaCacheStorage: CymeNiaCacheStorage,
        requestManager: NetworkClient,
        socket: ConnectivityClient,
        behaviorLogger: BehaviorLogger,
        activityTracker: ActivityVisibilityTracker,
        campaignManager: CampaignManager,
        exceptionHandler: Thread.UncaughtExceptionHandler,
        manifestReader: ApplicationMetadata,
        webViewBridge: WebViewBridge,
        application: Application,
        apikey: String,
    ) {
        this.cymeNiaCacheStorage = cymeNiaCacheStorage
        this.requestManager = requestManager
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.activityTracker = activityTracker
        this.campaignManager = campaignManager
        this.manifestReader = manifestReader
        this.webViewBridge = webViewBridge
        this.apikey = apikey
        // This must come after cymeNiaCacheStorage and manifestReader are assigned, because
        // getDataCollectionEnabled reads both.
        this.dataCollectionEnabled = this.getDataCollectionEnabled()
        this.application = application
        application.registerActivityLifecycleCallbacks(activityTracker)
        // This replaces the process-wide default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
        Timber.plant(Timber.DebugTree())
    }

    /**
     * This method is used when the user triggers one of the actions in a pre-defined set.
     *
     * For example:
     *
     * ```java
     * cymeNia.log(Action.DidAddToCart);
     * cymeNia.log(Action.DidRedeemCoupon);
     * ```
     *
     * @param action one of the actions listed in Action enum
     */
    fun log(action: Action) {
        val contextRef = contextReference?.get()
        if (contextRef != null) {
            when (action) {
                Action.DidAddToCart -> {
                    // Add-to-cart sends an event with no payload, and coupon redemption refreshes
                    // pages. Other actions, or any action without a live context, do nothing.
                    socket.sendEmit("cart_button_click", null)
                }
                Action.DidRedeemCoupon -> {
                    campaignManager.refreshPages(contextRef)
                }
                else -> {}
            }
        }
    }

    /**
     * This method is used to send conversion information to CymeNia.
     *
     * After the purchase is completed, call on the purchase screen to log the event.
     *
     * @param conversion
     */
    fun log(conversion: Conversion) {
        // Conversions are silently dropped while collection is disabled.
        if (!this.dataCollectionEnabled) return
        val itemsJson = JSONArray()
        // A null items or couponCodes list produces an empty JSON array.
        val itemIt = conversion.items?.iterator()
        itemIt?.forEach { item ->
            val itemJson = JSONObject()
                .put("id", item.id)
                .put("name", item.name)
                .put("url", item.url)
                .put("price", item.price)
                .put("count", item.count)
            itemsJson.put(itemJson)
        }

        val couponsJson = JSONArray()
        val couponIt = conversion.couponCodes?.iterator()
        couponIt?.forEach { c -> couponsJson.put(c) }

        val json = JSONObject()
            .put("id", conversion.id)
            .put("name", conversion.name)
            .put("coupon_codes", couponsJson)
            .put("item_count", conversion.itemCount)
            .put("price", conversion.price)
            .put("currency", conversion.currency)
            .put("items", itemsJson)
        // The conversion is not sent here. It is handed to the socket as pending.
        socket.setPendingConversion(json)
    }

    /**
     * This method is used to set the delay time for the offer overlay display
     *
     * @param seconds
     */
    fun setOfferCountDownTime(seconds: Int) {
        campaignManager.setDelaySeconds(seconds)
    }

    /**
     * This method is used to set how long CymeNia SDK will persist campaign data (session duration).
     */
    fun setSessionExtendTime(seconds: Int) {
        cymeNiaCacheStorage.renew(seconds)
    }

    /**
     * This method is used to start logging by page type. This example below sends
     * page information when the checkout view is loaded, and typically this is in the onResume method of your view/controller.
     *
     * ```java
     * cymeNia.startLogging(this, view, {isLoggedIn:true, userId:"aid342j98kh2j", currency:"USD", price:99.99f });
     * ```
     *
     * @param activityContext the activity that binds to this PageAttributes
     * @param rootView the top-most view that binds to this PageAttributes
     * @param attributes
     */
    fun startLogging(activityContext: Context?, rootView: View?, attributes: PageAttributes) {
        if (!this.dataCollectionEnabled) return
        val activityContext = activityContext ?: return
        val pageTypes = extractPageTypes(attributes)
        this.contextStartAt = systemTimer.now()
        // A weak reference does not keep the activity alive after it is destroyed.
        contextReference = WeakReference(activityContext)
        this.pageTypes = pageTypes
        if (rootView != null) {
            // Returning false leaves the touch unconsumed, so the view still handles it. This
            // replaces any touch listener already set on rootView.
            rootView.setOnTouchListener({ v, event ->
                behaviorLogger.addPoint("TOUCH_EVENT", event.x, event.y)
                false
            })
        }
    }

    fun startLogging(activityContext: Context?, attributes: PageAttributes) {
        startLogging(activityContext, null, attributes)
    }

    /**
     * This method is used to start logging events with a WebView.
     *
     * ```java
     * cymeNia.startLogging(this, webView);
     * ```
     *
     * @param activityContext the activity that binds to this WebView
     * @param webView the WebView to attach to
     */
    fun startLogging(activityContext: Context?, webView: WebView) {
        if (!this.dataCollectionEnabled) return
        val activityContext = activityContext ?: return
        contextReference = WeakReference(activityContext)
        // The activity's hashCode identifies the current page for stopLogging and onConnect.
        cymeNiaCacheStorage.putInt("cymeNiaCurrentPage", activityContext.hashCode())
        webViewBridge.attachTo(webView)
    }

    /**
     * This method is used to stop logging when it is finished, for example when the checkout view is unloaded,
     * usually in the onPause method of your view/controller.
     *
     * Only stops when the given context is the current page.
     *
     * @param activityContext the activity
     */
    fun stopLogging(activityContext: Context?) {
        if (!this.dataCollectionEnabled) return
        val activityContext = activityContext ?: return
        // Only the page recorded in cymeNiaCurrentPage can stop logging. Only the WebView
        // startLogging overload records it, as the activity's hashCode.
        if (activityContext.hashCode() != cymeNiaCacheStorage.getInt("cymeNiaCurrentPage")) {
            return
        }
        this.contextStartAt = null
        this.contextReference = null
        this.pageTypes = null
        behaviorLogger.stopFlushTimer()
        this.socket.disconnect()
        // -1 marks that no page is current.
        cymeNiaCacheStorage.putInt("cymeNiaCurrentPage", -1)
        // The badge is hidden, not taken off the page, so it shows again when the page comes back.
        campaignManager.onStop(activityContext)
    }

    /**
     * Resets SDK session state for testing purposes.
     */
    fun resetSessionState() {
        // This does nothing when no live context is held.
        val contextRef = contextReference?.get() ?: return
        campaignManager.onStop(contextRef)
        cymeNiaCacheStorage.clearSession()
    }

    /**
     * Replaces the CampaignManager with a new instance, for testing purposes.
     */
    fun resetCampaignManager() {
        // The new manager starts with no state. configuration keeps whichever manager it was built
        // with on first access.
        campaignManager = CampaignManager(storage = cymeNiaCacheStorage, socket = socket)
    }

    /**
     * Disable/Enable data collection by app.
     */
    fun setDataCollection(enabled: Boolean) {
        this.dataCollectionEnabled = enabled
        // The choice is kept for 365 days, the same lifetime as uuid.
        cymeNiaCacheStorage.putBoolean("aprDataCollection", enabled, 31536000)
        // Disabling also disconnects. onStop runs only while a context is still held.
        if (!enabled) {
            this.socket.disconnect()
            val contextRef = contextReference?.get() ?: return
            campaignManager.onStop(contextRef)
        }
    }

    private fun extractPageTypes(attributes: PageAttributes): ArrayList<PageType> {
        val pageTypes: ArrayList<PageType> = arrayListOf()
        if (attributes.isHomePage == true) {
            // The home page is recorded as Other.
            pageTypes.add(PageType.Other)
        }
        if (attributes.isCategoryPage == true) {
            pageTypes.add(PageType.Category)
        }
        if (attributes.isProductPage == true) {
            pageTypes.add(PageType.Product)
            // Product pages require currency and price, and startLogging throws
            // NullPointerException if either is missing.
            attributes.currency ?: throw NullPointerException("PageAttributes.currency is null")
            attributes.price ?: throw NullPointerException("PageAttributes.price is null")
        }
        if (attributes.isWishListPage == true) {
            pageTypes.add(PageType.WishList)
        }
        if (attributes.isShoppingCartPage == true) {
            pageTypes.add(PageType.ShoppingCart)
        }
        if (attributes.isPurchaseCompletionPage == true) {
            pageTypes.add(PageType.PurchaseCompletion)
        }
        // The result is never empty. A page with no flags set is treated as Other.
        if (pageTypes.isEmpty()) {
            pageTypes.add(PageType.Other)
        }
        return pageTypes
    }

    override fun onReceive(attributes: CampaignAttributes) {
        if (!this.dataCollectionEnabled) return
        // Taken now, as stopLogging may clear the field before the posted task runs.
        val pageTypes = this.pageTypes ?: return
        val contextStartAt = this.contextStartAt ?: return
        // 180000 ms is 3 minutes. Attributes that arrive more than 3 minutes after the page began
        // logging are dropped. For example, a start at 1000 is dropped when now is 181001, since
        // 1000 < 1001.
        if (contextStartAt < systemTimer.now() - 180000) { // 3 mins
            return
        }
        if (mainHandler == null) {
            mainHandler = Handler(Looper.getMainLooper())
        }
        attributes.setReceivedSid(cymeNiaCacheStorage.getString("cymeNiaUsid"))

        // handleAttributes always runs on the main looper, whatever thread delivered onReceive.
        mainHandler!!.post {
            campaignManager.handleAttributes(
                contextRef = contextReference,
                pageTypes = pageTypes,
                attributes = attributes
            )
        }
    }

    /**
     * Sends the INIT message with the saved identifiers.
     */
    override fun onConnect() {
        // Taken once, as stopLogging on another thread may clear the field meanwhile.
        val pageTypes = this.pageTypes ?: return
        // No INIT is sent unless page types are set and the context is still alive.
        val contextRef = contextReference?.get() ?: return
        val savedUuid = cymeNiaCacheStorage.getString("cymeNiaUuid")
        val savedUsid = cymeNiaCacheStorage.getString("cymeNiaUsid")

        // handle sid for page changed: set `null` to disable sid sending
        val contextHash = contextRef.hashCode()
        val currentPageHash = cymeNiaCacheStorage.getInt("cymeNiaCurrentPage")
        // A sid is sent only when the connecting context is the recorded current page. Otherwise
        // the INIT carries a null sid.
        val savedSid = if (currentPageHash == null || contextHash != currentPageHash) {
            null
        } else {
            cymeNiaCacheStorage.getString("cymeNiaSid")
        }

        // InitData received from the web page is reused with its own page types and prices, and
        // only its identifiers are replaced by the cached ones.
        val webInitData = initDataFromWeb
        val data = if (webInitData != null) {
            webInitData.uuid = savedUuid
            webInitData.usid = savedUsid
            webInitData.sid = savedSid
            webInitData
        } else {
            InitData(
                uuid = savedUuid,
                usid = savedUsid,
                sid = savedSid,
                pageTypes = pageTypes,
                loggedIn = this.loggedIn,
                itemPrice = this.itemPrice,
                cartPrice = this.cartPrice,
            )
        }

        // Passing this as the callback routes the server reply to onReply.
        socket.init(initData = data, listener = this)
    }

    /**
     * Save uuid, usid and sid to cache.
     *
     * Call [initCallBackToWeb] callback fun.
     *
     * @param reply
     * @throws JSONException
     */
    override fun onReply(reply: JSONObject) {
        // The reply must hold string values for uuid, usid and sid. A missing key makes
        // JSONObject.get throw JSONException, and a non-string value throws ClassCastException.
        Log.d("AIDConnectivity / UUID ", reply["uuid"] as String)
        Log.d("AIDConnectivity / USID", reply["usid"] as String)
        Log.d("AIDConnectivity / SID", reply["sid"] as String)
        // 31536000 s is 365 days. Only uuid gets this lifetime, and usid and sid use the storage
        // default.
        cymeNiaCacheStorage.putString("cymeNiaUuid", reply["uuid"] as String, 31536000)
        cymeNiaCacheStorage.putString("cymeNiaUsid", reply["usid"] as String)
        cymeNiaCacheStorage.putString("cymeNiaSid", reply["sid"] as String)
        this.initCallBackToWeb?.call(reply)
        // Both are cleared so that the web callback runs at most once per onPage.
        this.initCallBackToWeb = null
        this.initDataFromWeb = null
    }

    override fun onEmit(event: String, data: Any?, callback: Ack?) {
        socket.sendEmit(event, data, callback)
    }

    override fun onPage(initDataString: String, initCallBackToWeb: Ack?) {
        val contextRef = contextReference?.get() ?: return
        // Without a live context the page is ignored even when collection is enabled.
        if (!this.dataCollectionEnabled) return
        // Parse JSON string to InitData object
        val initData = InitData.parse(initDataString)
        // Store initData reference before UI operations
        this.initDataFromWeb = initData
        // Store callback reference before UI operations
        this.initCallBackToWeb = initCallBackToWeb
        this.contextStartAt = systemTimer.now()
        fetchConfig(apikey)
        fetchCampaign(apikey)
        this.socket.disconnect()
        val pageTypes = initData.pageTypes
        this.pageTypes = pageTypes
        campaignManager.addPageTypes(pageTypes)
        // Ensure UI operations run on the main thread
        if (contextRef is Activity) {
            // showPage runs on the UI thread. A context that is not an Activity still fetches and
            // reconnects but shows nothing.
            contextRef.runOnUiThread {
                campaignManager.showPage(
                    context = contextRef, pageTypes = pageTypes
                )
            }
        }
        // The listeners are set last, after initDataFromWeb, pageTypes and contextStartAt are stored,
        // so onConnect and onReceive see this page's state.
        this.socket.setConnectionListener(this)
        this.socket.setCampaignListener(this)
    }

    /**
     * Parsing goes through log(Conversion), so the data-collection check still applies.
     */
    override fun onConversion(attr: String) {
        log(
            parseJson(StringReader(attr), Conversion::class)
        )
    }
}
