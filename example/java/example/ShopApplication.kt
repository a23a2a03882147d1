package example

import android.app.Application
import com.minevel.CymeNia

/**
 * The example host app: it configures CymeNia as the app starts.
 */
class ShopApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CymeNia.getInstance().configure(this, "demo")
    }
}
