/*
 * Forwards a chat request to an OpenAI-compatible chat completions endpoint and always answers
 * with a JSON object whose ok flag selects between {text, model} and {code, error}. chat first
 * resolves the configuration from the request body, falling back to the stored config. It then
 * builds the messages payload, posts it over HttpURLConnection and maps the HTTP status,
 * unparseable bodies and exceptions onto the fixed error codes. statusFor converts any such result
 * into an HTTP status for the caller. Timeouts are the two constants unless test mode enables
 * overrides from environment variables.
 */
package com.gartetro.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI 兼容的 /chat/completions 代理；错误码固定为
 * AI_NOT_CONFIGURED/AI_TIMEOUT/AI_BAD_KEY/AI_RATE_LIMITED/AI_UPSTREAM_ERROR/AI_BAD_ENDPOINT/
 * AI_UPSTREAM/AI_BAD_RESPONSE/AI_UNREACHABLE。
 *
 * 阻塞调用，需在后台线程里调。
 */
object AiProxy {
    const val AI_BAD_ENDPOINT = "AI_BAD_ENDPOINT"
    const val AI_BAD_KEY = "AI_BAD_KEY"
    const val AI_BAD_RESPONSE = "AI_BAD_RESPONSE"
    const val AI_NOT_CONFIGURED = "AI_NOT_CONFIGURED"
    const val AI_RATE_LIMITED = "AI_RATE_LIMITED"
    const val AI_TIMEOUT = "AI_TIMEOUT"
    const val AI_UNREACHABLE = "AI_UNREACHABLE"
    const val AI_UPSTREAM = "AI_UPSTREAM"
    const val AI_UPSTREAM_ERROR = "AI_UPSTREAM_ERROR"
    /**
     * Besides limiting the connect phase, this value decides in chat's catch block whether a
     * failure counts as unreachable or as a timeout.
     */
    const val CONNECT_TIMEOUT_MS = 3000
    const val TOTAL_TIMEOUT_MS = 20000

    // 测试钩子：TIMETABLE_AI_TEST=1 时才读环境变量覆盖超时，否则就是上面两个常量。
    private val TEST_MODE: Boolean =
        System.getenv("TIMETABLE_AI_TEST") == "1"

    /**
     * Takes effect only in test mode, and the variable must parse as a positive integer after
     * trimming; for example "0", "-5" or "abc" all give the fallback.
     */
    private fun envMs(name: String, fallback: Int): Int {
        if (!TEST_MODE) return fallback
        return System.getenv(name)?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: fallback
    }

    fun connectTimeoutMs(): Int = envMs("TIMETABLE_AI_CONNECT_TIMEOUT_MS", CONNECT_TIMEOUT_MS)
    fun totalTimeoutMs(): Int = envMs("TIMETABLE_AI_TOTAL_TIMEOUT_MS", TOTAL_TIMEOUT_MS)

    /** trim；非字符串一律空串。 */
    private fun str(v: Any?): String {
        // Numbers and other non-string values also become empty, so a numeric apiKey or model is
        // treated as missing.
        if (v == null || v === JSONObject.NULL) return ""
        return if (v is String) v.trim() else ""
    }

    /** baseUrl 去尾斜杠 + /chat/completions。 */
    fun endpointOf(baseUrl: String): String = str(baseUrl).trimEnd('/') + "/chat/completions"

    /**
     * ai 子对象优先、顶层回退；baseUrl 看 baseUrl|base_url，
     * apiKey 看 apiKey|api_key|key，model 看 model。
     */
    private fun cfgOf(source: JSONObject?): JSONObject {
        val obj = source ?: JSONObject()
        val ai = obj.optJSONObject("ai")
        return JSONObject().also {
            it.put("baseUrl", pick(ai, obj, "baseUrl", "base_url"))
            it.put("apiKey", pick(ai, obj, "apiKey", "api_key", "key"))
            it.put("model", pick(ai, obj, "model"))
        }
    }

    /**
     * Aliases are tried in order. If the ai object has a key, the top level is not consulted for
     * that alias even when ai's value is blank. A blank result moves on to the next alias.
     * Example: ai {baseUrl:""} with top-level baseUrl "u" yields "" for baseUrl, then base_url is
     * tried.
     */
    private fun pick(ai: JSONObject?, obj: JSONObject, vararg names: String): String {
        for (n in names) {
            // ai 里有这个键就取它的值，否则取顶层的。
            val v = if (ai != null && ai.has(n)) ai.opt(n) else obj.opt(n)
            val s = str(v)
            if (s.isNotEmpty()) return s
        }
        return ""
    }

    /**
     * A source is used only when it has both baseUrl and apiKey, and fields are never merged
     * across sources. If neither source is complete, the body is returned when it has either
     * field, otherwise the fallback. chat then rejects either one with AI_NOT_CONFIGURED.
     */
    private fun resolveConfig(body: JSONObject, fallback: JSONObject?): JSONObject {
        val fromBody = cfgOf(body)
        if (isConfigured(fromBody)) return fromBody
        val fromFallback = cfgOf(fallback)
        if (isConfigured(fromFallback)) return fromFallback
        // 都不全：把已有字段返回去，由后续 NOT_CONFIGURED 分支给出统一错误文案。
        return if (fromBody.optString("baseUrl").isNotEmpty() || fromBody.optString("apiKey").isNotEmpty())
            fromBody else fromFallback
    }

    /**
     * model is not required; chat supplies a default when it is empty.
     */
    fun isConfigured(cfg: JSONObject?): Boolean {
        cfg ?: return false
        return cfg.optString("baseUrl").isNotEmpty() && cfg.optString("apiKey").isNotEmpty()
    }

    /**
     * The message reports the total budget rounded to whole seconds, so 20000 ms reads as 20.
     */
    private fun timeoutResult(): JSONObject = JSONObject()
        .put("ok", false)
        .put("code", AI_TIMEOUT)
        .put("error", "AI 接口 ${Math.round(totalTimeoutMs() / 1000.0)} 秒没回应（接口太慢、地址不对或网络不通），稍后再试")

    /** HTTP >= 400 的状态码分支。 */
    private fun upstreamResult(status: Int): JSONObject {
        val code: String
        val error: String
        // The branches are checked in order, so 401/403 and 429 win before the >= 500 test. Any
        // other code such as 400 or 422 falls to AI_UPSTREAM.
        when {
            status == 401 || status == 403 -> { code = AI_BAD_KEY; error = "AI 接口说 Key 不对或已失效（检查设置里的 Key 有没有复制全、有没有过期）" }
            status == 429 -> { code = AI_RATE_LIMITED; error = "AI 接口请求太频繁或额度用完，等一会儿再试（也可以先换个模型）" }
            status >= 500 -> { code = AI_UPSTREAM_ERROR; error = "AI 上游服务出错（HTTP ${status}），这不是你这边的问题，稍后再试" }
            status == 404 -> { code = AI_BAD_ENDPOINT; error = "AI 接口地址不对（要在设置里填到 /v1 这一层，例如 https://api.deepseek.com/v1）" }
            else -> { code = AI_UPSTREAM; error = "AI 接口返回了 HTTP ${status}，检查一下设置的接口地址和模型名" }
        }
        return JSONObject().put("ok", false).put("code", code).put("error", error)
    }

    /**
     * Only the exception's class name is exposed, not its message.
     */
    private fun networkResult(e: Exception): JSONObject = JSONObject()
        .put("ok", false)
        .put("code", AI_UNREACHABLE)
        .put("error", "连不上这个接口地址（检查地址、网络或代理）")
        .put("detail", e.javaClass.simpleName)

    /** 结果对应的 HTTP 状态：成功 200，未配置 400，超时 504，其余 502。 */
    fun statusFor(out: JSONObject): Int {
        // For example {ok:false, code:AI_TIMEOUT} maps to 504, and an unknown or missing code maps
        // to 502.
        if (out.optBoolean("ok", false)) return 200
        return when (out.optString("code")) {
            AI_NOT_CONFIGURED -> 400
            AI_TIMEOUT -> 504
            else -> 502
        }
    }

    /**
     * 返回 {ok:true, text, model} 或 {ok:false, code, error}。
     */
    fun chat(body: JSONObject, storeCfg: JSONObject?): JSONObject {
        val cfg = resolveConfig(body, storeCfg)
        if (!isConfigured(cfg)) {
            return JSONObject().put("ok", false).put("code", AI_NOT_CONFIGURED)
                .put("error", NOT_CONFIGURED_MESSAGE)
        }

        val messages = JSONArray()
        // The system message is sent only when it is non-blank, while the user message is always
        // sent, even as an empty string.
        val system = str(body.opt("system"))
        if (system.isNotEmpty()) {
            messages.put(JSONObject().put("role", "system").put("content", system))
        }
        messages.put(JSONObject().put("role", "user").put("content", str(body.opt("user"))))

        // 模型取配置里的，未配置时回退 deepseek-chat。
        val model = cfg.optString("model").ifEmpty { "deepseek-chat" }
        val payload = JSONObject().put("model", model).put("messages", messages)

        // Numbers and numeric strings are accepted. "12.7" becomes max_tokens 12, while 0,
        // negatives, NaN, infinities and JSONObject.NULL leave the field out.
        val maxTokens = body.opt("maxTokens")
        if (maxTokens != null) {
            val n = when (maxTokens) {
                is Number -> maxTokens.toDouble()
                is String -> maxTokens.trim().toDoubleOrNull() ?: Double.NaN
                else -> Double.NaN
            }
            // 只写有限的正数，向下取整。
            if (!n.isNaN() && !n.isInfinite() && n > 0) payload.put("max_tokens", floor(n).toLong())
        }
        val temperature = body.opt("temperature")
        if (temperature != null) {
            val n = when (temperature) {
                is Number -> temperature.toDouble()
                is String -> temperature.trim().toDoubleOrNull() ?: Double.NaN
                else -> Double.NaN
            }
            // Unlike maxTokens, any finite temperature is forwarded, including zero and negative
            // values.
            if (!n.isNaN() && !n.isInfinite()) payload.put("temperature", n)
        }

        // Any parse or conversion failure of the built endpoint is reported with the same code and
        // text as an HTTP 404.
        val url: URL = try {
            URI(endpointOf(cfg.optString("baseUrl"))).toURL()
        } catch (e: Exception) {
            return JSONObject().put("ok", false).put("code", AI_BAD_ENDPOINT)
                .put("error", "AI 接口地址不对（要在设置里填到 /v1 这一层，例如 https://api.deepseek.com/v1）")
        }

        val totalTimeoutMs = totalTimeoutMs()
        val started = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        var timedOut = false
        try {
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = connectTimeoutMs()
            // read 超时用整个总预算。
            conn.readTimeout = totalTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer " + cfg.optString("apiKey"))
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "timetable-android/ai-proxy")

            // 写 body 前检查是否已超总预算。
            if (System.currentTimeMillis() - started >= totalTimeoutMs) {
                timedOut = true
                return timeoutResult()
            }

            // Writing the body is where connection failures surface as exceptions, which the catch
            // block below classifies.
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode

            // The error stream is read for 4xx/5xx responses, and a missing stream is treated as
            // an empty body.
            val raw = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() } }
                ?: ""

            var data: JSONObject? = null
            try {
                data = JSONObject(raw)
            } catch (_: Exception) {
                // 不是 JSON：data 保持 null，下面按响应看不懂处理。
            }

            // The status check comes before the parse result, so any error status is classified by
            // code alone, whatever the body contains.
            if (status >= 400) return upstreamResult(status)
            if (data == null) {
                return JSONObject().put("ok", false).put("code", AI_BAD_RESPONSE)
                    .put("error", "AI 接口的响应看不懂（可能地址指到了网页而不是接口，检查设置里的接口地址）")
            }
            // The text is taken from choices[0].message.content, and a missing level anywhere
            // along that path yields null.
            val content = data.optJSONArray("choices")?.optJSONObject(0)
                ?.optJSONObject("message")?.opt("content")
            if (content == null || content === JSONObject.NULL || str(content).isEmpty()) {
                return JSONObject().put("ok", false).put("code", AI_BAD_RESPONSE)
                    .put("error", "AI 没有返回内容（可能模型名不对，或这条请求被上游拒了）")
            }
            // The model name reported by the upstream is preferred; otherwise the one that was
            // sent is returned.
            val rspModel = data.optString("model").ifEmpty { model }
            return JSONObject().put("ok", true).put("text", str(content)).put("model", rspModel)
        } catch (e: Exception) {
            // 已判定超时、或耗时不短于连接超时的归 timeout，其余归 network。
            val elapsed = System.currentTimeMillis() - started
            // Example: a refusal after 50 ms gives AI_UNREACHABLE with detail, while a read
            // timeout after 20 s gives AI_TIMEOUT. Any exception raised after the connect timeout
            // has elapsed is also reported as a timeout.
            return if (!timedOut && elapsed < connectTimeoutMs()) networkResult(e) else timeoutResult()
        } finally {
            try {
                // This runs on every return path, including the early ones, and errors thrown
                // while disconnecting are swallowed.
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returned by chat whenever neither source supplies both baseUrl and apiKey.
     */
    const val NOT_CONFIGURED_MESSAGE = "还没有配置 AI（在设置里填接口地址和 Key）"
}
