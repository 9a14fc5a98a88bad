package chat.app.fourat

import android.content.Intent
import android.net.ConnectivityManager
import com.wireguard.android.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class SingBoxTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    private val vless = "vless://0b7c4a7e-0000-4000-8000-000000000001@proxy.test:443?security=tls&sni=proxy.test#p"

    private fun WebLayer.startVless(profileId: String) =
        send("FourAtVpn", "start", options("protocol" to "vless", "profileId" to profileId, "raw" to vless))

    private fun WebLayer.waitStopped(service: ServiceController<FourAtSingBoxService>) =
        waitFor { shadowOf(service.get()).isStoppedBySelf.takeIf { it } }

    /** The user has given VPN consent. */
    @Before
    fun consent() = ShadowVpnService.setPrepareResult(null)

    @Test
    fun vlessStartRunsTheCoreOverTheTunAndStopEndsIt() {
        val web = TestHost.startApp()
        web.call("FourAtVpn", "start", options("protocol" to "wireguard", "profileId" to "wg", "raw" to WG_CONFIG))
        val wireGuard = FourAtVpnPlugin.activeTunnel!!
        val start = web.startVless("p1")
        val service = Robolectric.buildService(FourAtSingBoxService::class.java, web.waitFor { app.nextStartedService })
            .create().startCommand(0, 1)
        val started = web.answer(start).data()
        assertTrue(started.getBoolean("connected"))
        assertEquals("p1", started.getString("profileId"))
        assertEquals(Tunnel.State.DOWN, wireGuard.state)
        assertNull(FourAtVpnPlugin.activeTunnel)

        val tun = ShadowVpnServiceBuilder.last!!
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        assertEquals(9000, tun.mtu)
        assertEquals(listOf("chat.app.fourat.vpn"), tun.disallowedApplications)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        val status = web.call("FourAtVpn", "getStatus").data()
        assertTrue(status.getBoolean("connected"))
        assertEquals("p1", status.getString("profileId"))

        assertFalse(web.call("FourAtVpn", "stop").data().getBoolean("connected"))
        val stop = app.nextStartedService
        assertEquals(FourAtSingBoxService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        web.waitStopped(service)
        assertFalse(FourAtSingBoxService.isRunning)
        assertNull(FourAtSingBoxService.activeProfileId)
        // The core closed its default-interface monitor.
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun aCoreFailureRejectsTheStartAndStopsTheService() {
        val web = TestHost.startApp()
        val start = web.startVless("p2")
        val intent = web.waitFor { app.nextStartedService }
        val config = intent.getStringExtra("config")
        intent.putExtra("config", "{not json")
        val service = Robolectric.buildService(FourAtSingBoxService::class.java, intent).create().startCommand(0, 1)
        val error = web.answer(start).error()
        assertTrue(error, error.startsWith("singbox: [libbox-newService] Exception: decode config"))
        web.waitStopped(service)
        assertFalse(FourAtSingBoxService.isRunning)

        val blank = Robolectric.buildService(FourAtSingBoxService::class.java, intent.putExtra("config", " "))
            .create().startCommand(0, 1)
        assertTrue(shadowOf(blank.get()).isStoppedBySelf)

        // Consent is gone: establish() gives null, the core's start fails and the core is closed.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val revoked = Robolectric.buildService(FourAtSingBoxService::class.java, intent.putExtra("config", config))
            .create().startCommand(0, 1)
        web.waitStopped(revoked)
        assertTrue(FourAtSingBoxService.lastError!!.startsWith("[libbox-start] IllegalStateException"))
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun aStopDuringTheStartClosesTheNewCore() {
        val web = TestHost.startApp()
        val start = web.startVless("p3")
        ShadowVpnServiceBuilder.last = null
        ShadowVpnServiceBuilder.hold = CountDownLatch(1)
        val service = Robolectric.buildService(FourAtSingBoxService::class.java, web.waitFor { app.nextStartedService })
            .create().startCommand(0, 1)
        web.waitFor { ShadowVpnServiceBuilder.last }
        service.withIntent(Intent(FourAtSingBoxService.ACTION_STOP)).startCommand(0, 2)
        web.waitStopped(service)
        ShadowVpnServiceBuilder.hold!!.countDown()
        val error = web.answer(start).error()
        assertTrue(error, error.startsWith("singbox: [libbox-start] IllegalStateException"))
        assertFalse(FourAtSingBoxService.isRunning)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun anotherStartReplacesTheCoreAndWireGuardTakesItDown() {
        val web = TestHost.startApp()
        val first = web.startVless("p4")
        val service = Robolectric.buildService(FourAtSingBoxService::class.java, web.waitFor { app.nextStartedService })
            .create().startCommand(0, 1)
        web.answer(first)
        val second = web.startVless("p5")
        service.withIntent(web.waitFor { app.nextStartedService }).also { assertTrue(web.answers(second).isEmpty()) }
            .startCommand(0, 2)
        assertEquals("p5", web.answer(second).data().getString("profileId"))
        // The first core was closed: one default-interface monitor is left.
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)

        web.call("FourAtVpn", "start", options("protocol" to "wireguard", "profileId" to "wg", "raw" to WG_CONFIG))
        val stop = app.nextStartedService
        assertEquals(FourAtSingBoxService.ACTION_STOP, stop?.action)
        service.withIntent(stop).startCommand(0, 3)
        web.waitStopped(service)
        val status = web.call("FourAtVpn", "getStatus").data()
        assertTrue(status.getBoolean("connected"))
        assertEquals("wg", status.getString("profileId"))
        web.call("FourAtVpn", "stop")
    }
}
