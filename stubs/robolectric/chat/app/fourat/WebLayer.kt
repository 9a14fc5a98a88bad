// STAND-IN for the app's web layer, the JavaScript side of Capacitor that lives outside this
// project. It starts MainActivity under Robolectric, Android's host here, and reaches the plugins
// the way the web layer does: a message posted to the Bridge's androidBridge interface, the answer
// read back from the window.Capacitor.fromNative({...}) scripts evaluated in the WebView.
package chat.app.fourat

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

class WebLayer private constructor(val activity: MainActivity) {
    private val webView: ShadowRecordingWebView = Shadow.extract(activity.bridge.webView)
    private var lastCallbackId = 0

    /** Posts a plugin call and returns its callback id. */
    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = (++lastCallbackId).toString()
        val message = JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options)
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return callbackId
    }

    /** Every answer to one call so far: {success, data} or {success: false, error}. */
    fun answers(callbackId: String): List<JSONObject> =
        webView.evaluated.filter { it.startsWith("window.Capacitor.fromNative(") }
            .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
            .filter { it.optString("callbackId") == callbackId }

    fun answer(callbackId: String): JSONObject = waitFor { answers(callbackId).firstOrNull() }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject =
        answer(send(pluginId, methodName, options))

    /** Runs the main looper until [check] gives a value (at most 10 s). */
    fun <T : Any> waitFor(check: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("no answer within 10 s; WebView got ${webView.evaluated}")
            Thread.sleep(10)
        }
    }

    companion object {
        fun start(): WebLayer {
            ShadowWebView.setCurrentWebViewPackage(
                PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "131.0" },
            )
            return WebLayer(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }
    }
}
