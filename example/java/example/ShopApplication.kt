/*
 * Configures CymeNia and then sets up AiquaSdk with its init call followed by its config call,
 * once when the process starts, before any activity is created.
 */
package example

import android.app.Application
import com.minevel.CymeNia
import com.minevel.aiqua.sdk.AiquaSdk

/**
 * The example host app: it configures CymeNia and initializes AiQua as the app starts.
 */
class ShopApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CymeNia.getInstance().configure(this, "demo")
        AiquaSdk.init(this)
        AiquaSdk.initializeWithConfig(this, "demo-key", "demo-secret", "demo", "demo-sender")
    }
}
