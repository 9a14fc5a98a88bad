// STAND-IN for the device that launches the app: runs MainActivity under Robolectric and calls
// both plugins' getStatus through the web layer stand-in, printing the answers.
package chat.app.fourat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val web = WebLayer.start()
        println("FourAtVpn.getStatus -> " + web.call("FourAtVpn", "getStatus"))
        println("NativeApkUpdate.getStatus -> " + web.call("NativeApkUpdate", "getStatus"))
    }
}
