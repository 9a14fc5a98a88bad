// STAND-IN for io.nekohasekai.libbox, the gomobile build of the sing-box core, which no registry
// here serves. It holds only the members that FourAtSingBoxService calls or overrides and does the
// core's part with the platform: it reads the config, asks for the interfaces, runs the
// default-interface monitor and opens the TUN from the config's tun inbound. No traffic is proxied.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
}

object Libbox {
    // The stand-in keeps no files under the setup paths and runs no memory limit.
    @JvmStatic fun setup(options: SetupOptions) {}

    @JvmStatic fun setMemoryLimit(enabled: Boolean) {}

    /** Reads the config as the core does; a config that it can't read throws. */
    @JvmStatic fun newService(configContent: String, platform: PlatformInterface): BoxService {
        val config = try {
            JSONObject(configContent)
        } catch (e: Exception) {
            throw Exception("decode config: ${e.message}")
        }
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.firstOrNull { it.optString("type") == "tun" }
        return BoxService(platform, tun?.let { TunOptions(it) })
    }
}

class BoxService internal constructor(
    private val platform: PlatformInterface,
    private val tun: TunOptions?,
) {
    private var monitoring = false
    private val listener = object : InterfaceUpdateListener {
        override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int) {
            platform.writeLog("default interface: $interfaceName ($interfaceIndex)")
        }
    }

    fun start() {
        if (platform.usePlatformInterfaceGetter()) {
            val names = mutableListOf<String>()
            val interfaces = platform.getInterfaces()
            while (interfaces.hasNext()) names += interfaces.next().name
            platform.writeLog("interfaces: $names")
        }
        if (platform.usePlatformDefaultInterfaceMonitor()) {
            platform.startDefaultInterfaceMonitor(listener)
            monitoring = true
        }
        if (tun != null) platform.writeLog("tun opened: fd=${platform.openTun(tun)}")
        platform.writeLog("sing-box started")
    }

    fun close() {
        if (monitoring) platform.closeDefaultInterfaceMonitor(listener)
        monitoring = false
    }
}

class TunOptions internal constructor(private val inbound: JSONObject) {
    private fun list(key: String): List<RoutePrefix> {
        val array = inbound.optJSONArray(key) ?: JSONArray()
        return (0 until array.length()).map {
            val cidr = array.getString(it)
            RoutePrefix(cidr.substringBefore('/'), cidr.substringAfter('/').toInt())
        }
    }
    private val addresses = list("address")
    private val routes = list("route_address")

    val mtu: Int = inbound.optInt("mtu", 9000)
    val autoRoute: Boolean = inbound.optBoolean("auto_route")

    fun getInet4Address() = RoutePrefixIterator(addresses.filter { ':' !in it.address() })
    fun getInet6Address() = RoutePrefixIterator(addresses.filter { ':' in it.address() })
    fun getInet4RouteAddress() = RoutePrefixIterator(routes.filter { ':' !in it.address() })
    fun getInet6RouteAddress() = RoutePrefixIterator(routes.filter { ':' in it.address() })

    /** The DNS server inside the TUN: the address after the inbound's first IPv4 address. */
    fun getDNSServerAddress(): StringBox {
        // With no IPv4 address this stub gives an empty StringBox and it ignores the prefix
        // length, unlike sing-box, which returns an error when there is no IPv4 address or the
        // first one is a /32.
        val first = getInet4Address().takeIf { it.hasNext() }?.next() ?: return StringBox("")
        val value = first.address().split('.').fold(0L) { acc, part -> acc * 256 + part.toInt() } + 1
        return StringBox((3 downTo 0).joinToString(".") { ((value shr (8 * it)) and 255).toString() })
    }
}

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

class RoutePrefixIterator internal constructor(list: List<RoutePrefix>) {
    private val it = list.iterator()
    fun hasNext(): Boolean = it.hasNext()
    fun next(): RoutePrefix = it.next()
}

class StringBox(val value: String)

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

class NetworkInterface {
    var name: String = ""
    var index: Int = 0
    var mtu: Int = 0
    var flags: Int = 0
    var addresses: StringIterator? = null
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int)
}

class WIFIState

class Notification

interface PlatformInterface {
    fun openTun(opts: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun writeLog(message: String)
    fun clearDNSCache()
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun sendNotification(notification: Notification)
    fun underNetworkExtension(): Boolean
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun usePlatformDefaultInterfaceMonitor(): Boolean
    fun usePlatformInterfaceGetter(): Boolean
    fun useProcFS(): Boolean
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun findConnectionOwner(ipProto: Int, srcIp: String, srcPort: Int, destIp: String, destPort: Int): Int
    fun packageNameByUid(uid: Int): String
    fun uidByPackageName(packageName: String): Int
}
