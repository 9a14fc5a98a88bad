package chat.app.fourat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startLoadsBothPluginsThatAnswerGetStatus() {
        val web = TestHost.startApp()
        val vpn = web.call("FourAtVpn", "getStatus").data()
        assertTrue(vpn.getBoolean("supported"))
        assertFalse(vpn.getBoolean("connected"))
        val update = web.call("NativeApkUpdate", "getStatus").data()
        assertEquals("idle", update.getString("status"))
        assertEquals(-1, update.getInt("totalBytes"))
        assertFalse(update.getBoolean("canInstall"))
    }

    @Test
    fun crashReporterPostsReportsAndHandsUncaughtExceptionsOn() {
        TestHost.startApp()
        CrashReporter.report("test", "warn", "hello")
        val report = TestHost.report("test")
        assertEquals("warn", report.getString("level"))
        assertEquals("hello", report.getString("msg"))
        assertFalse(report.has("trace"))

        val boom = IllegalStateException("boom")
        Thread({ throw boom }, "worker").apply { start(); join() }
        val fatal = TestHost.report("uncaught")
        assertEquals("fatal", fatal.getString("level"))
        assertEquals("thread=worker ex=java.lang.IllegalStateException: boom", fatal.getString("msg"))
        assertTrue(fatal.getString("trace").contains("IllegalStateException: boom"))
        assertSame(boom, TestHost.uncaught.poll(5, TimeUnit.SECONDS))
    }
}
