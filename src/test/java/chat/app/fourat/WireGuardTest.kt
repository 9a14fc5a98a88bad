/*
 * Robolectric tests that drive the FourAtVpn plugin through the web layer and read its replies
 * back. ShadowVpnService.setPrepareResult sets whether VPN consent is needed: null means it is
 * already granted, and an Intent makes start open the PREPARE activity, which the test answers
 * with RESULT_OK or RESULT_CANCELED. The tests cover connecting and stopping with the profileId
 * reported back, a single pending consent request, and the error strings for a bad config, missing
 * input and an unsupported protocol.
 */
package chat.app.fourat

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class WireGuardTest {
    private val config = WG_CONFIG

    /**
     * Returns the callback id without waiting, so a test can post a start, answer the consent
     * request, and only then read the reply with answer.
     */
    private fun start(web: WebLayer, raw: String, profileId: String = "wg1", protocol: String = "wireguard") =
        web.send("FourAtVpn", "start", options("protocol" to protocol, "profileId" to profileId, "raw" to raw))

    @Test
    fun wireGuardStartBringsTheTunnelUpAndStopTakesItDown() {
        ShadowVpnService.setPrepareResult(null)
        val web = TestHost.startApp()
        val started = web.answer(start(web, config)).data()
        assertTrue(started.getBoolean("connected"))
        assertEquals("wg1", started.getString("profileId"))
        val status = web.call("FourAtVpn", "getStatus").data()
        assertTrue(status.getBoolean("connected"))
        assertEquals("wg1", status.getString("profileId"))

        assertFalse(web.call("FourAtVpn", "stop").data().getBoolean("connected"))
        assertFalse(web.call("FourAtVpn", "getStatus").data().getBoolean("connected"))

        // Runs after stop. A config whose Address can't be parsed must fail with the
        // wireguard_start_failed prefix followed by the cause.
        val error = web.answer(start(web, "[Interface]\nAddress = not an address")).error()
        assertTrue(error, error.startsWith("wireguard_start_failed: "))
    }

    @Test
    fun startAsksForVpnConsentOnce() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val web = TestHost.startApp()
        val activity = shadowOf(web.activity)
        val first = start(web, config)
        val request = web.waitFor { activity.nextStartedActivityForResult }
        assertEquals("android.net.vpn.PREPARE", request.intent.action)
        // While the first start still waits on consent, a second start with another profile is
        // refused rather than queued.
        assertEquals("VPN permission request is already active", web.answer(start(web, config, "wg2")).error())
        activity.receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(web.answer(first).data().getBoolean("connected"))
        web.call("FourAtVpn", "stop")

        val denied = start(web, config)
        activity.receiveResult(web.waitFor { activity.nextStartedActivityForResult }.intent, Activity.RESULT_CANCELED, null)
        assertEquals("vpn_permission_denied", web.answer(denied).error())
    }

    @Test
    fun startChecksItsInput() {
        val web = TestHost.startApp()
        assertEquals("profileId and raw are required", web.answer(start(web, " ")).error())
        // An empty profileId gets the same message as a blank raw.
        assertEquals("profileId and raw are required", web.answer(start(web, config, "")).error())
        assertEquals("Протокол 'ipsec' пока не поддерживается на Android.", web.answer(start(web, config, protocol = "ipsec")).error())
    }
}
