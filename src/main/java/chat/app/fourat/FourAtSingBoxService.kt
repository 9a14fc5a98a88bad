/*
 * Runs a VPN service that hands a JSON config to the libbox core and answers the core's platform
 * callbacks on Android. onStartCommand sends stop intents to a background stopVpn, and sends start
 * intents to startInForeground and then startVpn, which builds and starts a BoxService on a worker
 * thread. The core's callbacks, such as opening the TUN, protecting sockets, watching the default
 * network and listing interfaces, are served by the inner Platform. startVpn and stopVpn share
 * boxService, stopRequested and the companion status fields under the service's monitor, and they
 * share the TUN descriptor through tunFdInt, so a stop that lands mid-start makes the start
 * discard its core.
 */
package chat.app.fourat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import chat.app.fourat.vpn.R
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringBox
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * VPN-сервис на базе libbox (ядро sing-box).
 *
 * Принимает JSON-конфиг sing-box через intent ("config" extra).
 */
class FourAtSingBoxService : VpnService() {

    /**
     * Set only by startVpn after start() succeeds, and taken back under the service monitor by
     * stopVpn; it is null while no core is up.
     */
    private var boxService: BoxService? = null
    /**
     * Keeps the ParcelFileDescriptor from openTun; after detachFd it no longer owns the
     * descriptor, which stopVpn closes through tunFdInt instead.
     */
    private var tunInterface: android.os.ParcelFileDescriptor? = null

    /**
     * Process-wide status that other components can read. The fields are volatile; isRunning and
     * activeProfileId can only be set from this class, while lastError can also be set from
     * elsewhere in the module.
     */
    companion object {
        @Volatile var isRunning: Boolean = false
            private set
        @Volatile var activeProfileId: String? = null
            private set
        @Volatile var lastError: String? = null
            internal set

        private const val CHANNEL_ID = "fourat-vpn"
        private const val NOTIF_ID = 4242

        const val ACTION_START = "chat.app.fourat.VPN_START"
        const val ACTION_STOP = "chat.app.fourat.VPN_STOP"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_PROFILE_ID = "profileId"

        private const val TAG = "FourAtSingBox"

        /**
         * Guards the one-time Libbox.setup for the process; it is shared by every instance of the
         * service, so a later start skips setup and keeps the paths from the first one.
         */
        @Volatile private var libboxSetupDone = false
    }
    /**
     * Drops a second start request while one is in flight; startVpn sets it with compareAndSet,
     * and the worker's finally clears it whether the start succeeds or fails.
     */
    private val starting = AtomicBoolean(false)
    @Volatile private var tunFdInt: Int = -1  // used by stopVpn() to force-close the detached TUN fd
    // Set by stopVpn, cleared when a start is accepted: a start that finishes after a stop closes
    // its core instead of publishing it.
    private var stopRequested = false

    /**
     * One Platform per service instance; as an inner class, its callbacks reach the service's
     * Builder, protect, tunFdInt and system services.
     */
    private val platform = Platform()

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
    }

    /**
     * Returns START_NOT_STICKY for a stop and for a missing or blank config, and START_STICKY
     * after a start. On a sticky restart the intent is null, so config is null and the service
     * stops itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            CrashReporter.report("stop", "info", "ACTION_STOP received")
            // The stop runs off the main thread, and stopSelf sits in finally so it runs even if
            // stopVpn throws.
            Thread {
                try {
                    stopVpn()
                } finally {
                    stopSelf()
                    CrashReporter.report("stop", "info", "stopSelf() called")
                }
            }.start()
            return START_NOT_STICKY
        }
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        val profileId = intent?.getStringExtra(EXTRA_PROFILE_ID)
        if (config.isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Foreground status is entered first; startVpn returns at once, and the core comes up on
        // its own thread.
        startInForeground()
        startVpn(config, profileId)
        return START_STICKY
    }

    /**
     * Also runs after a stop that already cleared everything; a second stopVpn finds boxService
     * null and tunFdInt at -1, so it closes no core or descriptor.
     */
    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Called when the system revokes VPN permission; the core and TUN are closed before the
     * service stops.
     */
    override fun onRevoke() {
        stopVpn()
        stopSelf()
        super.onRevoke()
    }

    /**
     * Starts the core asynchronously. Failures never reach the caller; they show only through
     * lastError, isRunning and the crash report.
     */
    private fun startVpn(config: String, profileId: String?) {
        // A start that arrives while another is in flight is dropped, together with its config and
        // profile id.
        if (!starting.compareAndSet(false, true)) return
        // A core that is already running is closed, with its TUN, before the new one starts.
        if (boxService != null) stopVpn()
        // Cleared after the synchronous stop above, so the flag that stopVpn just set does not
        // make the new start discard its core.
        synchronized(this) { stopRequested = false }
        lastError = null
        CrashReporter.report("startVpn", "info", "entry profileId=$profileId configLen=${config.length}")
        Thread {
            // Records the step reached so the catch block can tag the error; for example, a
            // failure inside newService yields "[libbox-newService] ...".
            var stage = "setup"
            var newSvc: BoxService? = null
            try {
                val baseDir = filesDir
                val workingDir = File(baseDir, "sing-box").also { it.mkdirs() }
                val tempDir = File(cacheDir, "sing-box").also { it.mkdirs() }

                val options = SetupOptions().apply {
                    basePath = baseDir.absolutePath
                    workingPath = workingDir.absolutePath
                    tempPath = tempDir.absolutePath
                }
                CrashReporter.report("startVpn", "info", "stage=setup-done base=${options.basePath}")
                stage = "libbox-setup"
                // Runs once per process; if setup throws, the flag stays false and the next start
                // tries it again.
                if (!libboxSetupDone) {
                    Libbox.setup(options)
                    Libbox.setMemoryLimit(true)
                    libboxSetupDone = true
                    CrashReporter.report("startVpn", "info", "stage=libbox-setup-done")
                }

                stage = "libbox-newService"
                CrashReporter.report("startVpn", "info", "stage=libbox-newService BEGIN")
                // The config is handed to the core together with platform, which serves the core's
                // callbacks such as openTun, getInterfaces and the interface monitor.
                newSvc = Libbox.newService(config, platform)
                CrashReporter.report("startVpn", "info", "stage=libbox-newService END")

                stage = "libbox-start"
                CrashReporter.report("startVpn", "info", "stage=libbox-start BEGIN")
                newSvc.start()
                CrashReporter.report("startVpn", "info", "stage=libbox-start END")

                // Assign only AFTER successful start, and only if no stop came in meanwhile
                synchronized(this) {
                    // If stopVpn ran while the core was starting, check throws
                    // IllegalStateException. The catch then sets lastError to "[libbox-start]
                    // IllegalStateException: stop requested during start" and closes newSvc.
                    check(!stopRequested) { "stop requested during start" }
                    boxService = newSvc
                    activeProfileId = profileId
                    isRunning = true
                    lastError = null
                }
                Log.i(TAG, "sing-box started, profile=$profileId")
                CrashReporter.report("startVpn", "info", "sing-box up, profile=$profileId")
            } catch (t: Throwable) {
                val msg = "[$stage] ${t.javaClass.simpleName}: ${t.message}"
                lastError = msg
                isRunning = false
                Log.e(TAG, "sing-box start failed: $msg", t)
                // Renders the full stack trace as text for the report.
                val stack = java.io.StringWriter().also { t.printStackTrace(java.io.PrintWriter(it)) }.toString()
                CrashReporter.report(stage, "error", msg, stack)
                // A core that was made but did not start is closed.
                try { newSvc?.close() } catch (e: Exception) {}
                // After any failed start, the service asks to stop itself.
                stopSelf()
            } finally {
                // Released last, so a new start is accepted only after this attempt has fully
                // published or discarded its core.
                starting.set(false)
            }
        }.start()
    }

    /**
     * Takes the core out under the monitor, then closes it, force-closes the detached TUN
     * descriptor and finally closes the kept ParcelFileDescriptor. Each close catches its own
     * errors, so one failing close does not skip the later ones.
     */
    private fun stopVpn() {
        CrashReporter.report("stop", "info", "stopVpn BEGIN")
        val svc: BoxService?
        synchronized(this) {
            // Set even when no core exists, so a start still in progress discards its core when it
            // reaches the publish check.
            stopRequested = true
            svc = boxService
            boxService = null
            activeProfileId = null
            isRunning = false
        }

        // Закрываем сервис libbox; затем вручную закрываем TUN fd,
        //    который мог остаться открытым.
        if (svc != null) {
            try {
                svc.close()
                CrashReporter.report("stop", "info", "boxService.close() OK")
            } catch (e: Exception) {
                CrashReporter.report("stop", "warn", "boxService.close() failed: ${e.message}")
            }
        }

        // fd был отсоединён через detachFd() в openTun — закрываем его напрямую
        // через рефлексию над FileDescriptor.
        val fd = tunFdInt
        // Reset before closing, so a second stopVpn, such as from onDestroy after ACTION_STOP,
        // does not close the same number again.
        tunFdInt = -1
        // Values of 0 and -1 are skipped; -1 means no TUN was opened since the last stop.
        if (fd > 0) {
            try {
                val f = java.io.FileDescriptor()
                // The raw int is wrapped by writing FileDescriptor's private descriptor field,
                // because Os.close takes a FileDescriptor, not an int.
                val field = java.io.FileDescriptor::class.java.getDeclaredField("descriptor")
                field.isAccessible = true
                field.setInt(f, fd)
                android.system.Os.close(f)
                CrashReporter.report("stop", "info", "TUN fd=$fd force-closed")
            } catch (t: Throwable) {
                CrashReporter.report("stop", "warn", "force-close fd failed: ${t.message}")
            }
        }

        // Closes the kept ParcelFileDescriptor, which after detachFd no longer owns the
        // descriptor, and then drops the reference.
        try { tunInterface?.close() } catch (e: Exception) {}
        tunInterface = null
        CrashReporter.report("stop", "info", "stopVpn END")
    }

    /**
     * Builds an ongoing, service-category notification on CHANNEL_ID and enters the foreground
     * under the fixed NOTIF_ID, so a repeated start replaces the same notification.
     */
    private fun startInForeground() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("4at VPN")
            .setContentText("Туннель активен")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        startForeground(NOTIF_ID, notification)
    }

    private fun ensureNotificationChannel() {
        // Channels exist only from Android O onward; the channel is created once, and later calls
        // find it and do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "4at VPN",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = "Статус 4at VPN-туннеля" }
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Answers libbox's platform callbacks with Android services, and reads and writes the outer
     * service's tunInterface and tunFdInt.
     */
    inner class Platform : PlatformInterface {
        /**
         * Turns TunOptions into a VpnService.Builder and returns a detached int descriptor for the
         * core. Each read of the options is wrapped so that a failure falls back to a default;
         * only establish() returning null or throwing ends in an exception, which is reported and
         * rethrown.
         */
        override fun openTun(opts: TunOptions): Int {
            CrashReporter.report("openTun", "info", "BEGIN")
            return try {
                val mtu = try { opts.mtu } catch (e: Exception) { 1500 }
                // The MTU is raised to at least 1280: options giving 1000 produce 1280, while 9000
                // is kept as is.
                val builder = Builder().setSession("4at VPN").setMtu(mtu.coerceAtLeast(1280))
                var addrAdded = false
                try {
                    val inIter = opts.getInet4Address()
                    while (inIter.hasNext()) {
                        val p = inIter.next()
                        builder.addAddress(p.address(), p.prefix()); addrAdded = true
                    }
                } catch (e: Exception) { Log.w(TAG, "inet4 iter failed", e) }
                // With no IPv4 address from the options, a fixed /30 address is added so the
                // interface has at least one IPv4 address.
                if (!addrAdded) builder.addAddress("172.19.0.1", 30)
                try {
                    val inIter = opts.getInet6Address()
                    while (inIter.hasNext()) {
                        // IPv6 addresses are added as given, with no fallback when there are none.
                        val p = inIter.next()
                        builder.addAddress(p.address(), p.prefix())
                    }
                } catch (e: Exception) { Log.w(TAG, "inet6 iter failed", e) }

                var routeAdded = false
                try {
                    val routeIter = opts.getInet4RouteAddress()
                    while (routeIter.hasNext()) {
                        val r = routeIter.next()
                        builder.addRoute(r.address(), r.prefix()); routeAdded = true
                    }
                } catch (e: Exception) { Log.w(TAG, "inet4 routes iter failed", e) }
                try {
                    val routeIter6 = opts.getInet6RouteAddress()
                    while (routeIter6.hasNext()) {
                        val r6 = routeIter6.next()
                        // Each IPv6 route is wrapped on its own, so one rejected route does not
                        // stop the rest, and only routes that were added count toward routeAdded.
                        try { builder.addRoute(r6.address(), r6.prefix()); routeAdded = true } catch (e: Exception) {}
                    }
                } catch (e: Exception) { Log.w(TAG, "inet6 routes iter failed", e) }

                // autoRoute defaults to true when it cannot be read.
                val auto = try { opts.autoRoute } catch (e: Exception) { true }
                // Default IPv4 and IPv6 routes are added only when the options gave no route at
                // all; with autoRoute off and no routes, the tunnel gets no routes.
                if (!routeAdded && auto) {
                    builder.addRoute("0.0.0.0", 0)
                    try { builder.addRoute("::", 0) } catch (e: Exception) {}
                }

                var dnsAdded = false
                try {
                    // The DNS address is fetched by method name through reflection and read from a
                    // StringBox. A missing method, another return type or a blank value all fall
                    // back to the fixed server below.
                    val dns = (TunOptions::class.java.getMethod("getDNSServerAddress").invoke(opts) as? StringBox)?.value
                    if (!dns.isNullOrBlank()) { builder.addDnsServer(dns); dnsAdded = true }
                } catch (e: Exception) { Log.w(TAG, "dns reflection failed", e) }
                if (!dnsAdded) builder.addDnsServer("1.1.1.1")

                val ownPkg = packageName
                try {
                    // Excludes this app's own package from the tunnel, so traffic from its process
                    // goes over the underlying network; if this fails, it is reported and the
                    // tunnel still opens.
                    builder.addDisallowedApplication(ownPkg)
                    CrashReporter.report("openTun", "info", "excluded from VPN tunnel: $ownPkg")
                } catch (e: Exception) {
                    Log.e(TAG, "addDisallowedApplication failed for $ownPkg", e)
                    CrashReporter.report("openTun", "error",
                        "addDisallowedApplication FAILED for $ownPkg: ${e.message}")
                }

                CrashReporter.report("openTun", "info", "calling establish() mtu=$mtu autoRoute=$auto")
                // establish() returns null when the app is not prepared for VPN, and that case is
                // turned into an exception here.
                val pfd = builder.establish()
                    ?: throw IllegalStateException("VpnService.Builder.establish() returned null")
                tunInterface = pfd
                // detachFd hands the descriptor to the core; the number is kept in tunFdInt so
                // that stopVpn can still close it.
                val fd = pfd.detachFd()
                tunFdInt = fd
                CrashReporter.report("openTun", "info", "establish OK fd=$fd")
                fd
            } catch (t: Throwable) {
                Log.e(TAG, "openTun fatal", t)
                val stack = java.io.StringWriter().also { t.printStackTrace(java.io.PrintWriter(it)) }.toString()
                CrashReporter.report("openTun", "error", "${t.javaClass.simpleName}: ${t.message}", stack)
                // Rethrown so the core sees the failure after it has been logged and reported.
                throw t
            }
        }
        override fun autoDetectInterfaceControl(fd: Int) {
            // Protects the given socket so its traffic bypasses the tunnel; the boolean result of
            // protect is ignored.
            protect(fd)
        }
        override fun writeLog(message: String) {
            Log.d("sing-box", message)
            // Пересылаем лог ядра в CrashReporter, обрезая до 1500 символов.
            CrashReporter.report("sing-box-log", "info", message.take(1500))
        }
        /**
         * These callbacks give fixed answers: there is no DNS cache to clear, no Wi-Fi state is
         * reported, and notifications from the core are dropped.
         */
        override fun clearDNSCache() {}
        override fun includeAllNetworks(): Boolean = false
        override fun readWIFIState(): WIFIState? = null
        override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}
        override fun underNetworkExtension(): Boolean = false
        /**
         * These flags return true, telling the core to use this object's interface control,
         * default-interface monitor and interface getter.
         */
        override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
        override fun usePlatformDefaultInterfaceMonitor(): Boolean = true
        override fun usePlatformInterfaceGetter(): Boolean = true
        override fun useProcFS(): Boolean = true

        /**
         * Held so that closeDefaultInterfaceMonitor can unregister the callback.
         */
        private var networkCallback: ConnectivityManager.NetworkCallback? = null

        /**
         * Registers a callback for the default network and pushes its interface name and index to
         * the listener, first from the current active network and then on each change. When the
         * network is lost, the listener gets an empty name with index -1.
         */
        override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            CrashReporter.report("startMonitor", "info", "BEGIN")
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm == null) {
                CrashReporter.report("startMonitor", "warn", "ConnectivityManager null")
                return
            }
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = updateFromNetwork(cm, network, listener)
                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
                    updateFromLinkProperties(linkProperties, listener)
                override fun onLost(network: Network) {
                    runCatching { listener.updateDefaultInterface("", -1) }
                }
            }
            networkCallback = cb
            // The request is used only if registerDefaultNetworkCallback throws, as a fallback
            // that asks for any internet-capable network.
            val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            try {
                cm.registerDefaultNetworkCallback(cb)
            } catch (e: Exception) {
                try {
                    cm.requestNetwork(request, cb)
                } catch (e1: Exception) {
                    Log.w(TAG, "registerNetworkCallback failed", e1)
                }
            }
            // Сразу при старте опрашиваем текущее состояние сети.
            try {
                val active = cm.activeNetwork
                if (active != null) {
                    val lp = cm.getLinkProperties(active)
                    if (lp != null) updateFromLinkProperties(lp, listener)
                    else CrashReporter.report("startMonitor", "warn", "activeNetwork has null linkProperties")
                } else {
                    CrashReporter.report("startMonitor", "warn", "no activeNetwork at start")
                    // With no active network at start, the listener is told there is no default
                    // interface.
                    listener.updateDefaultInterface("", -1)
                }
            } catch (e: Exception) {
                CrashReporter.report("startMonitor", "error", "initial state failed: ${e.message}")
            }
            CrashReporter.report("startMonitor", "info", "END")
        }

        override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            // Does nothing if no callback was registered; otherwise it unregisters and forgets the
            // callback, ignoring errors.
            val cb = networkCallback ?: return
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            try { cm?.unregisterNetworkCallback(cb) } catch (e: Exception) {}
            networkCallback = null
        }

        private fun updateFromNetwork(
            cm: ConnectivityManager,
            network: Network,
            listener: InterfaceUpdateListener,
        ) {
            // A network whose link properties cannot be read is skipped, and the listener keeps
            // its last value.
            val lp = (try { cm.getLinkProperties(network) } catch (e: Exception) { null }) ?: return
            updateFromLinkProperties(lp, listener)
        }

        private fun updateFromLinkProperties(lp: LinkProperties, listener: InterfaceUpdateListener) {
            // A link without an interface name is ignored. An index that cannot be resolved is
            // sent as -1, for example for an interface that vanished between the two lookups.
            val name = lp.interfaceName ?: return
            val index = try { NetworkInterface.getByName(name)?.index ?: -1 } catch (e: Exception) { -1 }
            runCatching { listener.updateDefaultInterface(name, index) }.onFailure { e ->
                Log.w(TAG, "updateDefaultInterface failed", e)
            }
        }

        /**
         * Builds one libbox interface for each network that has a named link, with its name,
         * index, MTU, up flag and CIDR addresses. A failure only shortens the list and is never
         * thrown; with no ConnectivityManager, the list is empty.
         */
        override fun getInterfaces(): NetworkInterfaceIterator {
            CrashReporter.report("getInterfaces", "info", "BEGIN")
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: run {
                    CrashReporter.report("getInterfaces", "warn", "no ConnectivityManager")
                    return NetworkInterfaceIteratorAdapter(emptyList<io.nekohasekai.libbox.NetworkInterface>().iterator())
                }
            val ifaces = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
            runCatching {
                val all = cm.allNetworks
                CrashReporter.report("getInterfaces", "info", "allNetworks count=${all.size}")
                for (network in all) {
                    // Каждая итерация защищена runCatching — сбой одной сети не должен
                    // ронять весь getInterfaces()
                    runCatching {
                        val lp = cm.getLinkProperties(network) ?: return@runCatching
                        val name = lp.interfaceName ?: return@runCatching
                        val nioIface = try { NetworkInterface.getByName(name) } catch (e: Exception) { null }
                        ifaces += io.nekohasekai.libbox.NetworkInterface().apply {
                            this.name = name
                            this.index = nioIface?.index ?: -1
                            this.mtu = try { nioIface?.mtu ?: 1500 } catch (e: Exception) { 1500 }
                            // flags is 1 when the interface is up or cannot be looked up, and 0
                            // only when it is known to be down.
                            this.flags = try { if (nioIface == null || nioIface.isUp) 1 else 0 } catch (e: Exception) { 1 }
                            this.addresses = StringIteratorAdapter(
                                lp.linkAddresses.mapNotNull { la ->
                                    la.address?.hostAddress?.let { "$it/${la.prefixLength}" }
                                },
                            )
                        }
                    }.onFailure { e ->
                        CrashReporter.report("getInterfaces", "warn",
                            "iface $network skipped: ${e.message}")
                    }
                }
            }.onFailure { e ->
                CrashReporter.report("getInterfaces", "error", "fatal: ${e.message}")
            }
            CrashReporter.report("getInterfaces", "info", "END count=${ifaces.size}")
            return NetworkInterfaceIteratorAdapter(ifaces.iterator())
        }
        /**
         * Connection-owner lookup is not supported; every call throws.
         */
        override fun findConnectionOwner(
            ipProto: Int,
            srcIp: String,
            srcPort: Int,
            destIp: String,
            destPort: Int,
        ): Int = throw UnsupportedOperationException()
        /**
         * An unknown uid throws instead of returning an empty name.
         */
        override fun packageNameByUid(uid: Int): String =
            packageManager.getNameForUid(uid)
                ?: throw UnsupportedOperationException("unknown uid $uid")
        override fun uidByPackageName(packageName: String): Int = try {
            // Android 13 and later use the PackageInfoFlags overload, and older releases use the
            // deprecated int-flag one. A failed lookup is rethrown as
            // UnsupportedOperationException with its cause kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageUid(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageUid(packageName, 0)
            }
        } catch (e: Exception) {
            throw UnsupportedOperationException("uid lookup failed: $packageName", e)
        }
    }
}
