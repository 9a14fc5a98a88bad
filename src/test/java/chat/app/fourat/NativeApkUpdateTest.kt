package chat.app.fourat

import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NativeApkUpdateTest {
    private val apk = ByteArray(100_000) { it.toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/app.apk") {
                exchange.sendResponseHeaders(200, apk.size.toLong())
                exchange.responseBody.write(apk)
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    private fun WebLayer.listen(event: String) = send("NativeApkUpdate", "addListener", options("eventName" to event))

    private fun WebLayer.download(url: String, build: String) =
        call("NativeApkUpdate", "startDownload", options("url" to url, "build" to build))

    @Test
    fun startDownloadFetchesTheApkIntoTheCache() {
        val web = TestHost.startApp()
        val progress = web.listen("progress")
        val completed = web.listen("completed")
        val failed = web.listen("failed")
        assertEquals("url is required", web.call("NativeApkUpdate", "startDownload", options("build" to "7")).error())
        assertEquals("invalid build", web.download("$base/app.apk", "/../../x").error())

        assertEquals("downloading", web.download("$base/missing.apk", "6").data().getString("status"))
        val error = web.waitFor { web.answers(failed).firstOrNull() }.data()
        assertEquals("http_404", error.getString("error"))
        assertEquals("failed", error.getString("status"))

        web.download("$base/app.apk", "7")
        val done = web.waitFor { web.answers(completed).firstOrNull() }.data()
        assertEquals("downloaded", done.getString("status"))
        assertEquals(apk.size, done.getInt("receivedBytes"))
        assertEquals(1.0, done.getDouble("progress"), 0.0)
        assertTrue(done.getBoolean("canInstall"))
        assertTrue(web.answers(progress).isNotEmpty())
        val dir = File(web.activity.cacheDir, "native-updates")
        assertArrayEquals(apk, File(dir, "4at-7.apk").readBytes())
        assertFalse(File(dir, "4at-7.apk.part").exists())

        // A build already on disk completes at once, with no request, also after a restart.
        server.removeContext("/")
        val restarted = TestHost.startApp()
        val again = restarted.listen("completed")
        assertEquals("downloaded", restarted.download("$base/app.apk", "7").data().getString("status"))
        assertEquals(1, restarted.answers(again).size)
    }

    @Test
    fun installOpensThePackageInstallerOnceItMay() {
        val web = TestHost.startApp()
        val activity = shadowOf(web.activity)
        assertEquals("apk_not_downloaded", web.call("NativeApkUpdate", "install").error())
        val completed = web.listen("completed")
        web.download("$base/app.apk", "8")
        web.waitFor { web.answers(completed).firstOrNull() }

        val settings = web.call("NativeApkUpdate", "install").data()
        assertFalse(settings.getBoolean("ok"))
        assertTrue(settings.getBoolean("needsInstallPermission"))
        val opened = activity.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:chat.app.fourat.vpn", opened.dataString)

        shadowOf(web.activity.packageManager).setCanRequestPackageInstalls(true)
        val installer = web.call("NativeApkUpdate", "install").data()
        assertTrue(installer.getBoolean("ok"))
        assertFalse(installer.getBoolean("needsInstallPermission"))
        val view = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://chat.app.fourat.vpn.fileprovider/native_updates/4at-8.apk", view.dataString)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
