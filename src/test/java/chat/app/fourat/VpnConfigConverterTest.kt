package chat.app.fourat

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnConfigConverterTest {
    private fun canonical(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { canonical(value.get(it)) }.toSortedMap()
        is JSONArray -> (0 until value.length()).map { canonical(value.get(it)) }
        else -> value
    }

    private fun assertProxy(expected: String, raw: String, protocol: String) {
        val outbound = JSONObject(VpnConfigConverter.toSingBoxJson(raw, protocol)).getJSONArray("outbounds").getJSONObject(0)
        assertEquals(canonical(JSONObject(expected).put("tag", "proxy")), canonical(outbound))
    }

    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun vlessLinksWithTlsRealityAndTransports() {
        val config = JSONObject(VpnConfigConverter.toSingBoxJson("vless://id-1@1.2.3.4:443#x", "vless"))
        val tun = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun", tun.getString("type"))
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), canonical(tun.getJSONArray("address")))
        assertTrue(tun.getBoolean("auto_route"))
        assertEquals("direct", config.getJSONArray("outbounds").getJSONObject(1).getString("type"))
        assertTrue(config.getJSONObject("route").getBoolean("auto_detect_interface"))
        assertEquals("proxy", config.getJSONObject("route").getString("final"))
        assertEquals("remote", config.getJSONObject("dns").getString("final"))

        assertProxy(
            """{"type":"vless","server":"1.2.3.4","server_port":443,"uuid":"id-1"}""",
            "vless://id-1@1.2.3.4:443#x", "vless",
        )
        assertProxy(
            """{"type":"vless","server":"r.test","server_port":8443,"uuid":"id-2","flow":"xtls-rprx-vision",
               "tls":{"enabled":true,"server_name":"www.test","insecure":false,"utls":{"enabled":true,"fingerprint":"chrome"},
                      "reality":{"enabled":true,"public_key":"pk","short_id":"ab"}},
               "transport":{"type":"grpc","service_name":"svc"}}""",
            "vless://id-2@r.test:8443?security=reality&sni=www.test&fp=chrome&pbk=pk&sid=ab&flow=xtls-rprx-vision" +
                "&type=grpc&serviceName=svc#name", "vless",
        )
        assertProxy(
            """{"type":"vless","server":"::1","server_port":443,"uuid":"id-3",
               "tls":{"enabled":true,"server_name":"::1","insecure":true,"alpn":["h2","http/1.1"]},
               "transport":{"type":"ws","path":"/ws?ed=2048","headers":{"Host":"cdn.test"}}}""",
            "vless://id-3@[::1]:443/?security=tls&alpn=h2%2Chttp%2F1.1&allowInsecure=1&type=ws&path=%2Fws%3Fed%3D2048&host=cdn.test",
            "vless",
        )
    }

    @Test
    fun vmessLinkIsBase64Json() {
        val json = """{"add":"m.test","port":"443","id":"id-4","aid":"0","scy":"","net":"http","host":"a.test,b.test",
            "path":"/p","tls":"tls","sni":"s.test","alpn":"h2","fp":"firefox"}"""
        assertProxy(
            """{"type":"vmess","server":"m.test","server_port":443,"uuid":"id-4","security":"auto","alter_id":0,
               "tls":{"enabled":true,"server_name":"s.test","insecure":false,"alpn":["h2"],"utls":{"enabled":true,"fingerprint":"firefox"}},
               "transport":{"type":"http","path":"/p","host":["a.test","b.test"]}}""",
            "vmess://" + base64(json), "vmess",
        )
    }

    @Test
    fun trojanLinksUseTlsUnlessTurnedOff() {
        assertProxy(
            """{"type":"trojan","server":"t.test","server_port":443,"password":"p@ss+1",
               "tls":{"enabled":true,"server_name":"t.test","insecure":false}}""",
            "trojan://p%40ss+1@t.test:443#t", "trojan",
        )
        assertProxy(
            """{"type":"trojan","server":"t.test","server_port":80,"password":"pw"}""",
            "trojan://pw@t.test:80?security=none", "trojan",
        )
    }

    @Test
    fun shadowsocksLinksInAllThreeForms() {
        val expected = """{"type":"shadowsocks","server":"s.test","server_port":8388,"method":"aes-256-gcm","password":"pw:1"}"""
        assertProxy(expected, "ss://" + base64("aes-256-gcm:pw:1").trimEnd('=') + "@s.test:8388#s", "shadowsocks")
        assertProxy(expected, "ss://aes-256-gcm%3Apw%3A1@s.test:8388", "shadowsocks")
        assertProxy(expected, "ss://" + base64("aes-256-gcm:pw:1@s.test:8388") + "#old", "shadowsocks")
    }

    @Test
    fun socksAndHttpLinks() {
        assertProxy(
            """{"type":"socks","server":"k.test","server_port":1080,"version":"5","username":"u","password":"p"}""",
            "socks://" + base64("u:p") + "@k.test:1080", "socks",
        )
        assertProxy(
            """{"type":"socks","server":"k.test","server_port":1080,"version":"5","username":"u","password":"p w"}""",
            "socks5://u:p%20w@k.test:1080", "socks",
        )
        assertProxy("""{"type":"socks","server":"k.test","server_port":1080,"version":"5"}""", "socks5://k.test:1080", "socks")
        assertProxy(
            """{"type":"http","server":"h.test","server_port":8443,"username":"u","password":"p",
               "tls":{"enabled":true,"server_name":"h.test","insecure":false}}""",
            "https://u:p@h.test:8443", "http",
        )
        assertProxy("""{"type":"http","server":"h.test","server_port":3128}""", "http://h.test:3128", "http")
    }

    @Test
    fun unreadableLinksAreRejected() {
        fun message(raw: String, protocol: String) =
            assertThrows(IllegalArgumentException::class.java) { VpnConfigConverter.toSingBoxJson(raw, protocol) }.message
        assertEquals("not a vless link: 'trojan://pw@t.te'", message("trojan://pw@t.test:443", "vless"))
        assertEquals("vless link has no host", message("vless://id@:443", "vless"))
        assertEquals("trojan link has no valid port", message("trojan://pw@t.test", "trojan"))
        assertEquals("vmess link is not valid base64", message("vmess://*not base64*", "vmess"))
        assertEquals("vmess link is not a JSON object", message("vmess://" + base64("[1]"), "vmess"))
        assertEquals("ss link has no method and password", message("ss://" + base64("s.test:8388"), "shadowsocks"))

        ShadowVpnService.setPrepareResult(null)
        val web = TestHost.startApp()
        val start = web.send("FourAtVpn", "start", options("protocol" to "vless", "profileId" to "p", "raw" to "vless://id@host.test"))
        assertEquals("singbox_start_failed: vless link has no valid port", web.answer(start).error())
    }
}
