package chat.app.fourat

import android.net.Uri
import android.util.Base64

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Превращает ссылку профиля (vless://, vmess://, trojan://, ss://, socks://, http://) в полный
 * конфиг sing-box 1.10: tun-inbound, прокси-outbound из ссылки, direct, dns и route.
 * Нечитаемая ссылка даёт IllegalArgumentException с описанием ошибки.
 */
object VpnConfigConverter {

    private const val PROXY_TAG = "proxy"

    fun toSingBoxJson(raw: String, protocol: String): String {
        val outbound = when (protocol) {
            "vless" -> vless(parseLink(raw, "vless"))
            "vmess" -> vmess(raw)
            "trojan" -> trojan(parseLink(raw, "trojan"))
            "shadowsocks" -> shadowsocks(raw)
            "socks" -> socks(raw)
            "http" -> http(parseLink(raw, "http", "https"))
            else -> throw IllegalArgumentException("unsupported protocol: $protocol")
        }
        return config(outbound.put("tag", PROXY_TAG)).toString()
    }

    private class Link(
        val scheme: String,
        val userInfo: String?,
        val host: String,
        val port: Int,
        val query: Map<String, String>,
    ) {
        fun param(key: String): String? = query[key]?.takeIf { it.isNotEmpty() }
    }

    /** scheme://[userinfo@]host:port[/][?query][#name]; the user info stays percent-encoded. */
    private fun parseLink(raw: String, vararg schemes: String): Link {
        val link = raw.trim()
        val scheme = link.substringBefore("://", "").lowercase()
        require(scheme in schemes) { "not a ${schemes.joinToString("/")} link: '${link.take(16)}'" }
        val rest = link.substringAfter("://").substringBefore('#')
        val authority = rest.substringBefore('?').substringBefore('/')
        val at = authority.lastIndexOf('@')
        val hostPort = authority.substring(at + 1)
        val host = if (hostPort.startsWith("[")) hostPort.substringBefore(']').drop(1) else hostPort.substringBeforeLast(':')
        require(host.isNotEmpty()) { "$scheme link has no host" }
        val port = hostPort.substringAfterLast(':').toIntOrNull()?.takeIf { it in 1..65535 }
            ?: throw IllegalArgumentException("$scheme link has no valid port")
        val query = rest.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=')) }
        return Link(scheme, if (at >= 0) authority.substring(0, at) else null, host, port, query)
    }

    private fun decodeBase64(value: String, what: String): String {
        val normalized = value.trim().replace('-', '+').replace('_', '/').trimEnd('=')
        val bytes = try {
            Base64.decode(normalized + "=".repeat((4 - normalized.length % 4) % 4), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("$what is not valid base64")
        }
        return String(bytes, Charsets.UTF_8)
    }

    private fun server(type: String, host: String, port: Int): JSONObject =
        JSONObject().put("type", type).put("server", host).put("server_port", port)

    private fun credentials(outbound: JSONObject, userInfo: String?): JSONObject {
        if (userInfo.isNullOrEmpty()) return outbound
        return outbound.put("username", userInfo.substringBefore(':'))
            .put("password", userInfo.substringAfter(':', ""))
    }

    private fun tls(serverName: String, insecure: Boolean, alpn: String?, fingerprint: String?): JSONObject {
        val tls = JSONObject().put("enabled", true).put("server_name", serverName).put("insecure", insecure)
        if (!alpn.isNullOrBlank()) tls.put("alpn", JSONArray(alpn.split(',').map { it.trim() }))
        if (!fingerprint.isNullOrBlank()) tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint))
        return tls
    }

    private fun transport(type: String?, path: String?, host: String?, serviceName: String?): JSONObject? =
        when (type) {
            "ws" -> JSONObject().put("type", "ws").apply {
                if (path != null) put("path", path)
                if (host != null) put("headers", JSONObject().put("Host", host))
            }
            "grpc" -> JSONObject().put("type", "grpc").apply {
                if (serviceName != null) put("service_name", serviceName)
            }
            "http", "h2" -> JSONObject().put("type", "http").apply {
                if (path != null) put("path", path)
                if (host != null) put("host", JSONArray(host.split(',').map { it.trim() }))
            }
            else -> null
        }

    /** TLS, reality and transport from the query keys that vless and trojan links share. */
    private fun withLinkOptions(outbound: JSONObject, link: Link, tlsByDefault: Boolean): JSONObject {
        val security = link.param("security") ?: if (tlsByDefault) "tls" else "none"
        if (security == "tls" || security == "reality") {
            val insecure = link.param("allowInsecure").let { it == "1" || it == "true" }
            val tls = tls(link.param("sni") ?: link.host, insecure, link.param("alpn"), link.param("fp"))
            if (security == "reality") {
                tls.put("reality", JSONObject().put("enabled", true).put("public_key", link.param("pbk") ?: "")
                    .put("short_id", link.param("sid") ?: ""))
            }
            outbound.put("tls", tls)
        }
        transport(link.param("type"), link.param("path"), link.param("host"), link.param("serviceName"))
            ?.let { outbound.put("transport", it) }
        return outbound
    }

    private fun vless(link: Link): JSONObject {
        val uuid = link.userInfo?.let { Uri.decode(it) }
        require(!uuid.isNullOrBlank()) { "vless link has no uuid" }
        val outbound = server("vless", link.host, link.port).put("uuid", uuid)
        link.param("flow")?.let { outbound.put("flow", it) }
        return withLinkOptions(outbound, link, tlsByDefault = false)
    }

    private fun trojan(link: Link): JSONObject {
        val password = link.userInfo?.let { Uri.decode(it) }
        require(!password.isNullOrEmpty()) { "trojan link has no password" }
        return withLinkOptions(server("trojan", link.host, link.port).put("password", password), link, tlsByDefault = true)
    }

    private fun vmess(raw: String): JSONObject {
        val link = raw.trim()
        require(link.startsWith("vmess://", ignoreCase = true)) { "not a vmess link: '${link.take(16)}'" }
        val json = try {
            JSONObject(decodeBase64(link.substring(8).substringBefore('#'), "vmess link"))
        } catch (e: JSONException) {
            throw IllegalArgumentException("vmess link is not a JSON object")
        }
        val host = json.optString("add")
        require(host.isNotEmpty()) { "vmess link has no host" }
        val port = json.optString("port").toIntOrNull()?.takeIf { it in 1..65535 }
            ?: throw IllegalArgumentException("vmess link has no valid port")
        val outbound = server("vmess", host, port).put("uuid", json.optString("id"))
            .put("security", json.optString("scy").ifEmpty { "auto" })
            .put("alter_id", json.optString("aid").toIntOrNull() ?: 0)
        fun field(key: String) = json.optString(key).takeIf { it.isNotEmpty() }
        if (json.optString("tls") == "tls") {
            outbound.put("tls", tls(field("sni") ?: field("host") ?: host, false, field("alpn"), field("fp")))
        }
        val net = field("net")
        val path = field("path")
        transport(net, path, field("host"), if (net == "grpc") path else null)?.let { outbound.put("transport", it) }
        return outbound
    }

    private fun shadowsocks(raw: String): JSONObject {
        val link = parseLinkOrLegacy(raw)
        val userInfo = link.userInfo ?: throw IllegalArgumentException("ss link has no method and password")
        val plain = Uri.decode(userInfo).takeIf { ':' in it } ?: decodeBase64(userInfo, "ss user info")
        require(':' in plain) { "ss link has no method and password" }
        return server("shadowsocks", link.host, link.port)
            .put("method", plain.substringBefore(':')).put("password", plain.substringAfter(':'))
    }

    /** ss://BASE64(METHOD:PASSWORD@HOST:PORT)#NAME is the older form, with no '@' before decoding. */
    private fun parseLinkOrLegacy(raw: String): Link {
        val body = raw.trim().substringAfter("://", "").substringBefore('#')
        if ('@' in body || !raw.trim().startsWith("ss://", ignoreCase = true)) return parseLink(raw, "ss")
        return parseLink("ss://" + decodeBase64(body, "ss link"), "ss")
    }

    private fun socks(raw: String): JSONObject {
        val link = parseLink(raw, "socks", "socks5")
        val userInfo = link.userInfo?.let {
            if (link.scheme == "socks" && ':' !in Uri.decode(it)) decodeBase64(it, "socks user info") else Uri.decode(it)
        }
        return credentials(server("socks", link.host, link.port).put("version", "5"), userInfo)
    }

    private fun http(link: Link): JSONObject {
        val outbound = credentials(server("http", link.host, link.port), link.userInfo?.let { Uri.decode(it) })
        if (link.scheme == "https") outbound.put("tls", tls(link.host, false, null, null))
        return outbound
    }

    private fun config(proxy: JSONObject): JSONObject = JSONObject()
        .put("log", JSONObject().put("level", "info"))
        .put("dns", JSONObject()
            .put("servers", JSONArray()
                .put(JSONObject().put("tag", "remote").put("address", "tls://1.1.1.1").put("detour", PROXY_TAG))
                .put(JSONObject().put("tag", "local").put("address", "local").put("detour", "direct")))
            .put("rules", JSONArray().put(JSONObject().put("outbound", "any").put("server", "local")))
            .put("final", "remote"))
        .put("inbounds", JSONArray().put(JSONObject()
            .put("type", "tun").put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
            .put("mtu", 9000).put("auto_route", true).put("strict_route", true).put("sniff", true)))
        .put("outbounds", JSONArray().put(proxy)
            .put(JSONObject().put("type", "direct").put("tag", "direct"))
            .put(JSONObject().put("type", "dns").put("tag", "dns-out")))
        .put("route", JSONObject()
            .put("rules", JSONArray().put(JSONObject().put("protocol", "dns").put("outbound", "dns-out")))
            .put("auto_detect_interface", true)
            .put("final", PROXY_TAG))
}
