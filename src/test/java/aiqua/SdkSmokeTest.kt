package aiqua

import android.app.Application
import com.minevel.aiqua.sdk.AiquaSdk
import db.DbAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's calls: init, initializeWithConfig, then an event that reaches the event store. */
@RunWith(RobolectricTestRunner::class)
class SdkSmokeTest {

    @Test
    fun initializedSdkStoresLoggedEvent() {
        val app: Application = RuntimeEnvironment.getApplication()
        AiquaSdk.init(app)
        AiquaSdk.initializeWithConfig(app, "key", "secret", "app-1", "sender-1")

        AiquaSdk.getInstance(app).logEventWithParams("product_viewed", JSONObject().put("price", 12))

        val stored = DbAdapter.getInstance(app).getEventsSince(0).filter { it.name == "product_viewed" }
        assertEquals(1, stored.size)
        assertEquals(12, stored[0].params!!.getInt("price"))
    }
}
