/*
 * Forwards one HTTPS request described by a JSON object to a fixed set of hosts and returns the
 * outcome as JSON instead of throwing. fetch checks the body in a fixed order (non-empty, URL
 * scheme and port, host, method), picks the target URL, then sends headers and an optional POST
 * body. It packs status, headers, cookies and a base64 body into the result. Every failing exit
 * returns one of the small error builders carrying a code, and statusFor maps that code back to an
 * HTTP status. One wall-clock deadline, computed from the requested timeout, is checked before
 * sending, after the status arrives and on the error path.
 */
package com.gartetro.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tj1 拉取桥：网页自拼 https URL，本地服务代发一条 https 请求、回传状态/头/字节体（base64）。
 * 协议与域名走硬编码四域白名单；不接受 http，也不跟随重定向。
 *
 * 故障全走 JSON 码（不抛异常到调用方）：
 *   非 https、端口不是 443、无主机的 URL        → TJ1_BAD_URL（400）
 *   ⋯不在白名单                                  → TJ1_HOST_NOT_ALLOWED（400）
 *   ⋯请求体为空或 method 非 GET/POST            → TJ1_BAD_RESPONSE（400）
 *   ⋯超过总时限                                  → TJ1_TIMEOUT（504）
 *   ⋯连不上或其他异常                            → TJ1_UNREACHABLE（502）
 * response = { ok,status,headers,setCookie,bodyB64,contentType } / { ok:false,code,error }.
 */
object Tj1Proxy {

    /**
     * 四域白名单：硬编码（不校验字面 IP——IP 本就通不过域名集合）。
     */
    private val DOMAIN_WHITELIST = listOf(
        "1.tongji.edu.cn",
        "iam.tongji.edu.cn",
        "canvas.tongji.edu.cn",
        "portals.zhihuishu.com",
    )

    // 故障码（网页侧按码给人话提示）。
    const val TJ1_BAD_URL = "TJ1_BAD_URL"
    const val TJ1_HOST_NOT_ALLOWED = "TJ1_HOST_NOT_ALLOWED"
    const val TJ1_BAD_RESPONSE = "TJ1_BAD_RESPONSE"
    const val TJ1_TIMEOUT = "TJ1_TIMEOUT"
    const val TJ1_UNREACHABLE = "TJ1_UNREACHABLE"

    // 总时限：默认 30s，请求体里的 timeoutMs 钳入 [1s, 60s] 而不是拒绝；
    // 连接超时最多 5s，读取超时取总时限。
    const val TOTAL_TIMEOUT_MS = 30_000
    const val CONNECT_TIMEOUT_MS = 5_000
    const val MIN_TIMEOUT_MS = 1_000
    const val MAX_TIMEOUT_MS = 60_000

    /** 已知码 → HTTP 状态：超时 504、畸形 400，其余一律 502。 */
    fun statusFor(out: JSONObject): Int {
        // A successful result maps to 200 before its code is read. Otherwise, for example,
        // TJ1_BAD_RESPONSE gives 400, and a missing or unknown code gives 502.
        if (out.optBoolean("ok", false)) return 200
        return when (out.optString("code")) {
            TJ1_TIMEOUT -> 504
            TJ1_BAD_URL, TJ1_HOST_NOT_ALLOWED, TJ1_BAD_RESPONSE -> 400
            else -> 502
        }
    }

    /** localhost、::1 或 127.* 视为回环。 */
    private fun isLoopback(host: String?): Boolean {
        // A null host becomes an empty string, so it is never treated as loopback.
        val h = host?.lowercase(Locale.ROOT).orEmpty()
        // The bracketed form is checked because URL.host can keep the brackets of an IPv6 literal.
        return h == "localhost" || h == "[::1]" || h == "::1" || h.startsWith("127.")
    }

    /**
     * 测试入口：仅当显式设 TIMETABLE_TJ1_TEST=1 且 TIMETABLE_TJ1_TEST_TARGET 指向**回环地址**时，
     * 把四域代发重定向到该本地目标。目标非回环或解析不了 → 当作没设。
     */
    private fun testTarget(): URL? {
        // Only the exact value "1" enables the redirect. Values such as "true" leave it off.
        if (System.getenv("TIMETABLE_TJ1_TEST") != "1") return null
        val raw = System.getenv("TIMETABLE_TJ1_TEST_TARGET")?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return try {
            val u = URI(raw).toURL()
            if (isLoopback(u.host)) u else null
        } catch (e: Exception) {
            null
        }
    }

    /** 解析请求体 → 转发 → 构造响应 JSON（含故障 JSON）。 */
    fun fetch(body: JSONObject): JSONObject {
        // An empty object is rejected here, before any URL check.
        if (body.length() == 0) return badRequest()

        // url：必须是 https、端口缺省或 443、主机在硬编码白名单里（顺序：先协议再名单）。
        val uri = try {
            URI(body.optString("url", ""))
        } catch (e: Exception) {
            return badUrl()
        }
        if (!"https".equals(uri.scheme, ignoreCase = true)) return badUrl()
        if (uri.port != -1 && uri.port != 443) return badUrl()
        // The host is null for URIs without a parsable server authority, and it then fails the
        // emptiness check.
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (host.isEmpty()) return badUrl()
        // Membership is an exact string match, so subdomains of the listed names are rejected too.
        if (host !in DOMAIN_WHITELIST) return badHost()

        // A missing or blank method becomes GET, and " post" becomes POST.
        val method = body.optString("method", "GET").trim().uppercase(Locale.ROOT).ifEmpty { "GET" }
        if (method != "GET" && method != "POST") return badRequest()

        val url = try {
            // 测试重定向只换成本地目标的协议/主机/端口，原 path/query 照带。
            val local = testTarget()?.let {
                // The fragment is dropped. The test target's own scheme and port replace the
                // original ones, and the port is -1 when the target gave none.
                URI(it.protocol, null, it.host, it.port, uri.path, uri.query, null).toURL()
            }
            local ?: uri.toURL()
        } catch (e: Exception) {
            return badUrl()
        }

        // Strings are parsed as doubles and truncated, so "2500.7" gives 2500. Clamping turns 100
        // into 1000 and 90000 into 60000. An unparsable or absent value falls back to 30000.
        val totalMs = body.opt("timeoutMs").let { v ->
            when (v) {
                is Number -> v.toInt()
                is String -> v.trim().toDoubleOrNull()?.toInt()
                else -> null
            }
        }?.coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS) ?: TOTAL_TIMEOUT_MS
        val deadline = System.currentTimeMillis() + totalMs

        // The connection is declared outside try so the catch can still disconnect it.
        var connection: HttpURLConnection? = null
        return try {
            // 不跟随重定向：跳转交给网页侧自己判断。
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // With a total of 1000 ms, the connect timeout is 1000 rather than 5000.
                connectTimeout = minOf(CONNECT_TIMEOUT_MS, totalMs)
                readTimeout = totalMs
                // A 3xx answer is returned as its own status, with its Location header passed
                // through.
                instanceFollowRedirects = false
            }
            var hasUA = false
            body.optJSONObject("headers")?.let { headers ->
                val keys = headers.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = headers.opt(k)
                    // JSON nulls and, below, empty strings are skipped. Other values are sent as
                    // their text, so 3 becomes "3".
                    if (v == null || v === JSONObject.NULL) continue
                    val value = v.toString()
                    if (value.isEmpty()) continue
                    connection.setRequestProperty(k, value)
                    if (k.equals("User-Agent", ignoreCase = true)) hasUA = true
                }
            }
            // The default User-Agent is added only when the caller supplied none.
            if (!hasUA) connection.setRequestProperty("User-Agent", "timetable-android/tj-fetch")

            // 发送前已过时限就不发，直接回超时。
            if (System.currentTimeMillis() >= deadline) {
                disconnect(connection); return timeoutResult()
            }

            // The body text is sent only for POST. It is ignored for GET.
            val rawBody = body.optString("body", "")
            if (method == "POST") {
                // doOutput must be set before outputStream is requested.
                connection.doOutput = true
                connection.outputStream.use { out ->
                    out.write(rawBody.toByteArray(Charsets.UTF_8))
                }
            }

            // Reading responseCode is what actually performs the exchange.
            val status = connection.responseCode
            if (System.currentTimeMillis() >= deadline) {
                disconnect(connection); return timeoutResult()
            }
            // For status 400 and above the body comes from errorStream, which may be null and
            // then yields an empty body. A read that fails part way goes to the catch below.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val bytes = if (stream != null) readAll(stream) else ByteArray(0)
            val bodyB64 = Base64.getEncoder().encodeToString(bytes)

            // 回传头：Set-Cookie 的全部条目单独放进 setCookie，
            // 其余每个头按小写键只取首个非空值。
            val setCookies = mutableListOf<String>()
            val headersOut = JSONObject()
            for ((k, vs) in connection.headerFields) {
                if (k == null) continue
                val key = k.lowercase(Locale.ROOT)
                if (key == "set-cookie") {
                    vs?.forEach { v -> if (v != null) setCookies.add(v) }
                    continue
                }
                // With two Cache-Control values, only the first non-null one is kept.
                val first = vs?.firstOrNull { it != null }
                if (first != null) headersOut.put(key, first)
            }

            // contentType is read from the lowercased header map, so it is "" when the response
            // has no Content-Type.
            JSONObject()
                .put("ok", true)
                .put("status", status)
                .put("headers", headersOut)
                .put("setCookie", JSONArray(setCookies))
                .put("bodyB64", bodyB64)
                .put("contentType", headersOut.optString("content-type", ""))
                .also { disconnect(connection) }
        } catch (e: Exception) {
            // Any failure after validation, including a failed read, lands here and is classified
            // by the deadline.
            disconnect(connection)
            // 出错时已过时限就归超时，否则归连不上。
            if (System.currentTimeMillis() >= deadline) timeoutResult()
            else JSONObject()
                .put("ok", false)
                .put("code", TJ1_UNREACHABLE)
                .put("error", "连不上这个校内地址（检查网络，或换个网络再试）")
                .put("detail", e.javaClass.simpleName)
        }
    }

    private fun disconnect(connection: HttpURLConnection?) {
        // A failure while disconnecting is ignored, so cleanup never replaces the result being
        // returned.
        try { connection?.disconnect() } catch (e: Exception) {}
    }

    private fun badUrl() = JSONObject()
        .put("ok", false).put("code", TJ1_BAD_URL)
        .put("error", "这条通道只发 https 请求（校内站点只走 https）")

    private fun badHost() = JSONObject()
        .put("ok", false).put("code", TJ1_HOST_NOT_ALLOWED)
        .put("error", "这个域名不在允许名单里，本机服务不替网页访问它")

    /**
     * Also returned for an unsupported method, not only for an empty body.
     */
    private fun badRequest() = JSONObject()
        .put("ok", false).put("code", TJ1_BAD_RESPONSE)
        .put("error", "请求体不是能认的 JSON（网页侧应当发 url/method/headers/body/timeoutMs）")

    private fun timeoutResult() = JSONObject()
        .put("ok", false).put("code", TJ1_TIMEOUT)
        .put("error", "这一跳等太久了没回应（网络慢或对面不响应），稍后再试")

    private fun readAll(input: InputStream): ByteArray {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            // read returns -1 at end of stream. Each chunk of up to 8192 bytes is appended until
            // then.
            val n = input.read(chunk)
            if (n < 0) break
            buf.write(chunk, 0, n)
        }
        return buf.toByteArray()
    }
}
