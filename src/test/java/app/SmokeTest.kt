package app

import org.robolectric.RuntimeEnvironment
import android.app.Application
import org.junit.Test
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun runs() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("unknown", app.getString(cymenia.R.string.unknown))
    }
}
