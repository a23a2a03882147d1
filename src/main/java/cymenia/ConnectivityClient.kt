package cymenia

import android.util.Log
import app.json2.toJsonString
import app.parsing.parseJson
import cymenia.campaign.CampaignAttributes
import cymenia.campaign.CampaignInteractionEvent
import cymenia.campaign.InitData
import kc.a_2
import kc.b_2
import kc.e_2
import org.json.JSONArray
import org.json.JSONObject
import java.io.StringReader
import java.net.URISyntaxException

internal open class ConnectivityClient @Throws(URISyntaxException::class) constructor(apikey: String) {

    interface ConnectivityListener {
        abstract fun onConnect()
        abstract fun onReply(reply: JSONObject)
        abstract fun onReceive(attributes: CampaignAttributes)
    }

    private var forceNew = false
    private val transports = arrayOf("websocket", "polling")
    @Volatile
    private var initialized: Boolean = false
    private var pendingConversion: JSONObject? = null
    private val socket: e_2 =
        b_2.a(
            "https://visitor-fleet.example/$apikey",
            b_2.a_2().apply {
                A = this@ConnectivityClient.forceNew
                l = this@ConnectivityClient.transports
            }
        )

    fun setConnectionListener(listener: ConnectivityListener) {
        //Set Connection listener
        with(this.socket) {

            e("connect") {
                Log.d("AIDConnectivity", "connect")
                listener.onConnect()
            }

            e("connect_error") {
                Log.d("AIDConnectivity", "connect_error")
            }

            e("reconnect") {
                Log.d("AIDConnectivity", "reconnect")
                listener.onConnect()
            }

            y()
        }
    }

    fun disconnect() {
        this.initialized = false
        this.socket.b()
        this.socket.A()
    }

    fun setCampaignListener(listener: ConnectivityListener) {
        //Set Campaigns listener
        this.socket.e("ReceiveCampaign") { args ->
            Log.d("AIDConnectivity", "ReceiveCampaign")
            val data = args[0] as JSONObject
            this.sendCampaignReceive(data)

            val attributes = parseJson(StringReader(data.toString()), CampaignAttributes::class)
            listener.onReceive(attributes)
        }
    }

    fun sendBehaviors(behaviors: JSONArray) {
        //Send Behaviours
        this.sendEmit("user_behavior", behaviors)
    }

    fun sendInteractionEvent(interactionEvent: CampaignInteractionEvent) {
        //Send Interaction Events
        this.socket.a("campaign_event", JSONObject(toJsonString(interactionEvent)))
    }

    private fun sendCampaignReceive(attributes: JSONObject) {
        //Report the received campaign
        this.socket.a("campaign_receive", attributes)
    }

    fun setPendingConversion(data: JSONObject) {
        this.pendingConversion = data
        this.flushPendingConversion()
    }

    fun sendEmit(event: String, data: Any?, ack: a_2? = null) {
        //Send data to the server using the socket
        this.socket.a(event, data, ack)
    }

    fun init(initData: InitData, listener: ConnectivityListener) {
        //Send init data and wait for the reply
        this.initialized = false
        this.sendEmit("init", JSONObject(toJsonString(initData)),
            a_2 { args ->
                this.initialized = true
                val result = args[0] as JSONObject
                listener.onReply(result)
                this.flushPendingConversion()
            })
    }

    fun saveCampaign(attributes: CampaignAttributes) {
        //Save campaign on the server
        this.sendEmit("save_campaign", toJsonString(attributes))
    }

    private fun flushPendingConversion() {
        //Send the pending conversion once initialized
        if (this.initialized && (this.pendingConversion != null)) {
            this.sendEmit("conversion", this@ConnectivityClient.pendingConversion)
            this.pendingConversion = null
        }
    }
}
