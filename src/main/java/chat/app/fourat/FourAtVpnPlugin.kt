/*
 * Runs a Capacitor plugin whose getStatus, start and stop methods bring a VPN tunnel up or down
 * through one of two backends: the WireGuard GoBackend for "wireguard" profiles, or
 * FourAtSingBoxService for the other supported protocols after converting the raw profile to a
 * sing-box config. start checks its input and, if the OS has not yet granted VPN consent, parks
 * the call and its arguments in the pending fields and opens the consent screen through a launcher
 * registered in load; the result callback then resumes the same dispatch. Each starter takes down
 * the other backend first, then records the tunnel, profile id and owning backend in companion
 * fields that stop and getStatus read. load must run before start, because it creates backend and
 * the launcher.
 */
package chat.app.fourat

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@CapacitorPlugin(name = "FourAtVpn")
class FourAtVpnPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main means the shared
     * fields are written and calls settled on the main thread, while blocking work moves to other
     * dispatchers through withContext. handleOnDestroy cancels this scope, which drops any start
     * or stop still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * While non-null this doubles as a lock, so start rejects a second request made while the
     * consent screen is open.
     */
    private var pendingCall: PluginCall? = null
    private var pendingProfileId: String? = null
    private var pendingRaw: String? = null
    private var pendingProtocol: String? = null

    override fun load() {
        super.load()
        // Install the crash handler before anything else runs.
        CrashReporter.install(
            context.applicationContext,
        )
        // backend is set before the cast below, so it exists even when the host is not a
        // ComponentActivity; in that case the launcher stays null and start rejects whenever
        // consent is needed.
        backend = GoBackend(context.applicationContext)
        val host = activity as? ComponentActivity ?: return
        permissionLauncher =
            host.activityResultRegistry.register(
                LAUNCHER_KEY,
                ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                val call = pendingCall ?: return@register
                // Capture pending state into locals before clearing so we
                // can re-invoke the original start() flow safely.
                val profileId = pendingProfileId
                val raw = pendingRaw
                val protocol = pendingProtocol
                // Clearing first frees the pending slot before any reject or restart, so a later
                // start is never blocked by this one.
                clearPending()

                if (result.resultCode != Activity.RESULT_OK) {
                    call.reject("vpn_permission_denied")
                    return@register
                }
                // This guards against the pending fields being null even though a call was parked,
                // and rejects instead of starting with missing data.
                if (profileId == null || raw == null) {
                    call.reject("vpn_pending_config_lost")
                    return@register
                }
                // A null protocol falls to the sing-box branch with an empty string.
                when (protocol) {
                    "wireguard" -> startWireGuard(call, profileId, raw)
                    else -> startSingBox(call, profileId, raw, protocol.orEmpty())
                }
            }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Unregistering stops the registry from holding a callback into this destroyed plugin.
        permissionLauncher?.unregister()
        permissionLauncher = null
        scope.cancel()
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        call.resolve(statusPayload())
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // A missing protocol becomes "unknown", which is not in SUPPORTED_PROTOCOLS, so it is
        // rejected below.
        val protocol = call.getString("protocol") ?: "unknown"
        val profileId = call.getString("profileId")
        val raw = call.getString("raw")

        // isNullOrBlank also rejects whitespace-only values such as "  ".
        if (profileId.isNullOrBlank() || raw.isNullOrBlank()) {
            call.reject("profileId and raw are required")
            return
        }

        if (protocol !in SUPPORTED_PROTOCOLS) {
            call.reject(
                "Протокол '$protocol' пока не поддерживается на Android.",
            )
            return
        }

        // prepare returns null once consent is held; otherwise it returns the Intent for the
        // system consent screen.
        val prepare = VpnService.prepare(context)
        if (prepare != null) {
            val launcher = permissionLauncher
            if (launcher == null) {
                call.reject("VPN permission launcher is not initialized")
                return
            }
            if (pendingCall != null) {
                call.reject("VPN permission request is already active")
                return
            }
            pendingCall = call
            pendingProfileId = profileId
            pendingRaw = raw
            pendingProtocol = protocol
            // The bridge keeps the call so it can still be settled after the activity result comes
            // back.
            bridge.saveCall(call)
            launcher.launch(prepare)
            return
        }

        // Consent is already held, so this dispatches at once; protocol is non-null here.
        when (protocol) {
            "wireguard" -> startWireGuard(call, profileId, raw)
            else -> startSingBox(call, profileId, raw, protocol)
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Dispatches on the backend recorded as owner; NONE touches neither backend and only
        // reports disconnected.
        when (activeBackend) {
            ActiveBackend.WIREGUARD -> stopWireGuard(call)
            ActiveBackend.SINGBOX -> stopSingBox(call)
            ActiveBackend.NONE -> {
                activeProfileId = null
                call.resolve(JSObject().put("connected", false))
            }
        }
    }

    // --- WireGuard -----------------------------------------------

    private fun stopWireGuard(call: PluginCall) {
        // With no tunnel handle there is nothing to take down, so only the recorded state is
        // reset.
        val tunnel = activeTunnel
        if (tunnel == null) {
            activeProfileId = null
            activeBackend = ActiveBackend.NONE
            call.resolve(JSObject().put("connected", false))
            return
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // setState blocks, so it runs on IO. The fields below are cleared only after
                    // it succeeds, so a failure leaves them as they were and rejects the call.
                    backend.setState(tunnel, Tunnel.State.DOWN, null)
                }
                activeTunnel = null
                activeProfileId = null
                activeBackend = ActiveBackend.NONE
                call.resolve(JSObject().put("connected", false))
            } catch (t: Exception) {
                call.reject("vpn_stop_failed: ${t.message}", t)
            }
        }
    }

    // --- sing-box (VLESS / VMess / Trojan / SS / SOCKS / HTTP) ---

    private fun stopSingBox(call: PluginCall) {
        try {
            val stopIntent =
                Intent(context, FourAtSingBoxService::class.java).apply {
                    action = FourAtSingBoxService.ACTION_STOP
                }
            // Sends ACTION_STOP and resolves at once, without waiting for the service to report
            // that it stopped.
            context.startService(stopIntent)
            activeProfileId = null
            activeBackend = ActiveBackend.NONE
            call.resolve(JSObject().put("connected", false))
        } catch (t: Exception) {
            call.reject("vpn_stop_failed: ${t.message}", t)
        }
    }

    private fun startSingBox(
        call: PluginCall,
        profileId: String,
        raw: String,
        protocol: String,
    ) {
        scope.launch {
            try {
                val config =
                    withContext(Dispatchers.Default) {
                        // Conversion runs on Default; any exception it throws lands in the catch
                        // below as singbox_start_failed.
                        VpnConfigConverter.toSingBoxJson(raw, protocol)
                    }
                // Make sure WireGuard is down before handing off to
                // sing-box.
                activeTunnel?.let { t ->
                    if (activeBackend == ActiveBackend.WIREGUARD) {
                        withContext(Dispatchers.IO) {
                            backend.setState(t, Tunnel.State.DOWN, null)
                        }
                        activeTunnel = null
                    }
                }

                val startIntent =
                    Intent(context, FourAtSingBoxService::class.java).apply {
                        action = FourAtSingBoxService.ACTION_START
                        // The converted config and the profile id reach the service only as Intent
                        // extras.
                        putExtra(FourAtSingBoxService.EXTRA_CONFIG, config)
                        putExtra(FourAtSingBoxService.EXTRA_PROFILE_ID, profileId)
                    }
                // An error left by an earlier start must not fail this one.
                FourAtSingBoxService.lastError = null
                context.startService(startIntent)
                // Wait up to ~5s for the TUN device to come up so we
                // can report actual state to the JS layer.
                val deadline = System.currentTimeMillis() + 5000L
                // Polls every 150 ms until the 5000 ms deadline, so about 33 checks. isRunning is
                // tested before lastError, so a running service wins over any reported error. The
                // service's profile id tells this start from a tunnel that was already running.
                while (System.currentTimeMillis() < deadline) {
                    if (FourAtSingBoxService.isRunning && FourAtSingBoxService.activeProfileId == profileId) break
                    val reported = FourAtSingBoxService.lastError
                    if (reported != null) {
                        call.reject(
                            "singbox: $reported",
                        )
                        return@launch
                    }
                    // Sleeping on IO keeps the main thread free during the wait.
                    withContext(Dispatchers.IO) { Thread.sleep(150) }
                }
                // After the loop, either the break confirmed this profile or the deadline passed;
                // a service still running an older profile counts as a failure here.
                if (!FourAtSingBoxService.isRunning || FourAtSingBoxService.activeProfileId != profileId) {
                    val reported = FourAtSingBoxService.lastError
                        ?: "timeout (5s) — TUN не поднялся"
                    call.reject(
                        "singbox: $reported",
                    )
                    return@launch
                }
                // Ownership is recorded only after the service confirms it is running this
                // profile.
                activeProfileId = profileId
                activeBackend = ActiveBackend.SINGBOX
                call.resolve(
                    JSObject()
                        .put("connected", true)
                        .put("profileId", profileId),
                )
            } catch (t: Exception) {
                call.reject("singbox_start_failed: ${t.message}", t)
            }
        }
    }

    private fun startWireGuard(
        call: PluginCall,
        profileId: String,
        raw: String,
    ) {
        scope.launch {
            try {
                val config =
                    withContext(Dispatchers.IO) {
                        // Config.parse reads the raw text as a wg-quick style config; parse errors
                        // end up as wireguard_start_failed.
                        Config.parse(raw.reader().buffered())
                    }
                // Tear down any previous tunnel, WireGuard or sing-box, so we don't stack.
                activeTunnel?.let { t ->
                    withContext(Dispatchers.IO) {
                        // activeTunnel is not cleared here; it is replaced below once the new
                        // tunnel is up.
                        backend.setState(t, Tunnel.State.DOWN, null)
                    }
                }
                if (activeBackend == ActiveBackend.SINGBOX) {
                    // The sing-box stop is sent without waiting for the service to finish.
                    context.startService(
                        Intent(context, FourAtSingBoxService::class.java).apply {
                            action = FourAtSingBoxService.ACTION_STOP
                        },
                    )
                }
                // A new handle is built for each start, always with the same tunnel name.
                val tunnel = FourAtTunnel(TUNNEL_NAME)
                withContext(Dispatchers.IO) {
                    // The tunnel's state field follows whatever the backend reports through
                    // onStateChange during this call.
                    backend.setState(tunnel, Tunnel.State.UP, config)
                }
                activeTunnel = tunnel
                activeProfileId = profileId
                activeBackend = ActiveBackend.WIREGUARD
                call.resolve(
                    JSObject()
                        .put("connected", true)
                        .put("profileId", profileId),
                )
            } catch (t: Exception) {
                call.reject("wireguard_start_failed: ${t.message}", t)
            }
        }
    }

    // --- Status --------------------------------------------------

    private fun statusPayload(): JSObject {
        val tunnel = activeTunnel
        // connected is true when either the WireGuard handle reports UP or the service says it is
        // running. The plugin's own profile id wins, with the service's id as the fallback.
        val wgUp = tunnel?.state == Tunnel.State.UP
        val singBoxUp = FourAtSingBoxService.isRunning
        val connected = wgUp || singBoxUp
        val profileId = activeProfileId ?: FourAtSingBoxService.activeProfileId
        return JSObject()
            .put("supported", true)
            .put("connected", connected)
            .put("profileId", profileId)
    }

    /**
     * Resets all four pending fields together, so they are either all set for one parked call or
     * all empty.
     */
    private fun clearPending() {
        pendingCall = null
        pendingProfileId = null
        pendingRaw = null
        pendingProtocol = null
    }

    /**
     * Records which backend owns the tunnel, so stop and the starters know what to take down.
     */
    internal enum class ActiveBackend { NONE, WIREGUARD, SINGBOX }

    // --- Supporting types ---------------------------------------

    /**
     * Minimal Tunnel implementation. The GoBackend drives the
     * underlying state machine; we only keep the name and the last
     * state it reported.
     */
    internal class FourAtTunnel(
        private val name: String,
    ) : Tunnel {
        @Volatile
        var state: Tunnel.State = Tunnel.State.DOWN
            private set

        override fun getName(): String = name

        /**
         * The backend reports transitions here; this is the only place state changes.
         */
        override fun onStateChange(newState: Tunnel.State) {
            this.state = newState
        }
    }

    companion object {
        private const val TUNNEL_NAME = "4atwg0"
        private const val LAUNCHER_KEY = "fourAtVpnPermissionLauncher"
        /**
         * Every entry except "wireguard" is routed to the sing-box service.
         */
        private val SUPPORTED_PROTOCOLS =
            setOf("wireguard", "vless", "vmess", "trojan", "shadowsocks", "socks", "http")

        /**
         * Profile id of the tunnel the OS is currently holding up (either
         * backend). Static so it outlives the plugin instance. Cleared in
         * [stop].
         */
        @Volatile
        internal var activeProfileId: String? = null

        /** WireGuard Tunnel handle, kept static so it outlives the plugin instance. */
        @Volatile
        internal var activeTunnel: FourAtTunnel? = null

        /** Which backend currently owns the VPN pipe. */
        @Volatile
        internal var activeBackend: ActiveBackend = ActiveBackend.NONE
    }

    /**
     * Set in load; reading it before load throws UninitializedPropertyAccessException.
     */
    lateinit var backend: GoBackend

    /**
     * Null until load registers it when the host is a ComponentActivity, and null again after
     * handleOnDestroy.
     */
    private var permissionLauncher: ActivityResultLauncher<Intent>? = null

}
