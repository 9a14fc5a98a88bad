// STAND-INS for what Robolectric, Android's host here, lacks: Robolectric shadows listed in
// src/test/resources/robolectric.properties. ShadowServiceWorkerController stands in for the WebView
// provider's service-worker controller, ShadowRecordingWebView keeps every script evaluated in the
// WebView, ShadowVpnServiceBuilder and ShadowDetachableParcelFileDescriptor stand in for the
// device's TUN interface and ShadowGoBackend for the WireGuard library's native backend (libwg-go
// and its VpnService).
package chat.app.fourat

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            // Throws here, unlike Android's controller, which returns the service-worker settings;
            // setServiceWorkerClient also drops the client instead of registering it.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}

@Implements(WebView::class)
class ShadowRecordingWebView : ShadowWebView() {
    val evaluated = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluated += script
        super.evaluateJavascript(script, callback)
    }
}

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    var session: String? = null
    var mtu = 0
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    @Implementation fun setSession(session: String) = builder.also { this.session = session }
    @Implementation fun setMtu(mtu: Int) = builder.also { this.mtu = mtu }
    /**
     * Addresses and routes are kept as given, unlike Android's Builder, which throws
     * IllegalArgumentException on a malformed address or prefix.
     */
    @Implementation fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += "$address/$prefixLength" }
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder.also { routes += "$address/$prefixLength" }
    @Implementation fun addDnsServer(address: String) = builder.also { dnsServers += address }
    @Implementation fun addDisallowedApplication(packageName: String) = builder.also { disallowedApplications += packageName }

    /**
     * The TUN device: one end of a pipe, a real open descriptor; null, as on a device, once VPN
     * consent is gone. A test may [hold] it, as a slow device does.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        last = this
        hold?.await()
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val pipe = ParcelFileDescriptor.createPipe()
        pipe[1].close()
        return pipe[0]
    }

    companion object {
        @Volatile var last: ShadowVpnServiceBuilder? = null
        @Volatile var hold: CountDownLatch? = null
    }
}

/** detachFd hands the raw descriptor over; Android's own needs FileDescriptor methods the JVM lacks. */
@Implements(ParcelFileDescriptor::class)
class ShadowDetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    private var detached = false

    @Implementation
    fun detachFd(): Int = fd.also { detached = true }

    @Implementation
    override fun close() {
        if (!detached) super.close()
    }
}

@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation fun __constructor__(context: Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        // Ignores the config and passes TOGGLE on unresolved, unlike GoBackend, which turns TOGGLE
        // into UP or DOWN and builds the tunnel from the config.
        tunnel.onStateChange(state)
        return state
    }
}
