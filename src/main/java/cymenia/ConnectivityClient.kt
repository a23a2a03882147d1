/*
 * Wraps a Socket.IO client connected to the API key's namespace on the given server or a default
 * one, and carries all SDK traffic. Callers register listeners, which connects the socket, and
 * then send init. The init acknowledgement sets the initialized flag, which controls when
 * conversions go out. A conversion set earlier is held and sent by whichever runs last, the setter
 * or the init reply.
 */
package cymenia

import android.util.Log
import app.json.toJsonString
import app.parsing.parseJson
import cymenia.campaign.CampaignAttributes
import cymenia.campaign.CampaignInteractionEvent
import cymenia.campaign.InitData
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import java.io.StringReader
import java.net.URISyntaxException

internal open class ConnectivityClient @Throws(URISyntaxException::class) constructor(apikey: String, serverUrl: String? = null) {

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
    /**
     * Declared after forceNew and transports because property initializers run in declaration
     * order, so moving it above them would build options with unset values. Websocket is tried
     * first, then polling.
     */
    private val socket: Socket =
        IO.socket(
            "${serverUrl ?: "https://visitor-fleet.example"}/$apikey",
            IO.Options().apply {
                forceNew = this@ConnectivityClient.forceNew
                transports = this@ConnectivityClient.transports
            }
        )

    fun setConnectionListener(listener: ConnectivityListener) {
        //Set Connection listener
        with(this.socket) {

            // Both connect and reconnect call onConnect, so the listener runs again after every
            // reconnection.
            on("connect") {
                Log.d("AIDConnectivity", "connect")
                listener.onConnect()
            }

            on("connect_error") {
                Log.d("AIDConnectivity", "connect_error")
            }

            on("reconnect") {
                Log.d("AIDConnectivity", "reconnect")
                listener.onConnect()
            }

            // connect is called only after the handlers are registered, so the first connect event
            // is not missed.
            connect()
        }
    }

    fun disconnect() {
        // Clearing initialized makes later conversions wait for the next init acknowledgement.
        // off() removes every handler, including the campaign listener.
        this.initialized = false
        this.socket.off()
        this.socket.disconnect()
    }

    fun setCampaignListener(listener: ConnectivityListener) {
        //Set Campaigns listener
        this.socket.on("ReceiveCampaign") { args ->
            Log.d("AIDConnectivity", "ReceiveCampaign")
            val data = args[0] as JSONObject
            // Receipt is reported with the raw payload before parsing, so it is sent even if
            // parsing throws.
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
        this.socket.emit("campaign_event", JSONObject(toJsonString(interactionEvent)))
    }

    private fun sendCampaignReceive(attributes: JSONObject) {
        //Report the received campaign
        this.socket.emit("campaign_receive", attributes)
    }

    // Synchronized with flushPendingConversion, which the init reply runs on the socket's thread.
    @Synchronized
    fun setPendingConversion(data: JSONObject) {
        // Only the latest conversion is kept, so a second call before initialization replaces the
        // first unsent one.
        this.pendingConversion = data
        this.flushPendingConversion()
    }

    fun sendEmit(event: String, data: Any?, ack: Ack? = null) {
        //Send data to the server using the socket
        this.socket.emit(event, arrayOf(data), ack)
    }

    fun init(initData: InitData, listener: ConnectivityListener) {
        //Send init data and wait for the reply
        this.initialized = false
        this.sendEmit("init", JSONObject(toJsonString(initData)),
            Ack { args ->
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

    @Synchronized
    private fun flushPendingConversion() {
        //Send the pending conversion once initialized
        if (this.initialized && (this.pendingConversion != null)) {
            this.sendEmit("conversion", this@ConnectivityClient.pendingConversion)
            this.pendingConversion = null
        }
    }
}
