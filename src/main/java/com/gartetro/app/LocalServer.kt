package com.gartetro.app

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.json.JSONObject

/** apk 模块的路径前缀（对应 filesDir/module-apks/）。 */
const val MODULE_APK_PREFIX = "module-apks/"

/**
 * 只绑 127.0.0.1 的本地服务：给 WebView 供网页资源、模块文件和 /api/ 调用。
 * 请求体按 UTF-8 JSON 读，不是 JSON 的当作 {}。
 */
class LocalServer(
    private val context: Context,
    private val calendar: SystemCalendarSource,
    private val assets: WebAssets,
) : NanoHTTPD(HOST, PORT) {

    override fun serve(session: IHTTPSession): Response {
        // Leading slashes are stripped so routes compare without them, e.g. /api/calendar/status
        // becomes api/calendar/status.
        val path = session.uri.trimStart('/')
        val post = session.method == Method.POST
        return when {
            !post && path == "api/calendar/status" -> json(200, calendar.statusJson())
            !post && path == "api/calendar/events" -> {
                // A missing or non-numeric from or to defaults to 0, which eventsJson rejects as
                // badRange when both are 0.
                val from = session.parameters["from"]?.firstOrNull()?.toLongOrNull() ?: 0L
                val to = session.parameters["to"]?.firstOrNull()?.toLongOrNull() ?: 0L
                json(200, calendar.eventsJson(from, to))
            }
            post && path == "api/calendar/request" -> {
                calendar.requestAccess()
                // The route always answers ok:true because requestAccess only posts the dialog and
                // does not report the grant.
                json(200, JSONObject().put("ok", true).toString())
            }
            post && path == "api/ai/chat" -> {
                // db.json under filesDir is opened on each chat request and its settings are
                // passed along with the body; the HTTP status comes from AiProxy.statusFor applied
                // to the result.
                val out = AiProxy.chat(body(session), Store(File(context.filesDir, "db.json")).settings())
                json(AiProxy.statusFor(out), out.toString())
            }
            post && path == "api/tj1/fetch" -> {
                val out = Tj1Proxy.fetch(body(session))
                json(Tj1Proxy.statusFor(out), out.toString())
            }
            post && path == "api/tj1/session" -> {
                val sid = body(session).optString("sid", "").trim()
                // A missing or blank sid gives 400 with TJ1_NO_SESSION; otherwise the sid is saved
                // already trimmed.
                if (sid.isEmpty()) {
                    json(400, JSONObject().put("ok", false).put("code", "TJ1_NO_SESSION").put("error", "会话 id 为空").toString())
                } else {
                    Tj1Session.save(context, sid)
                    json(200, JSONObject().put("ok", true).toString())
                }
            }
            // This branch sits before the file routes, so a POST never reads files or assets.
            post -> notFound()
            path.startsWith(MODULE_APK_PREFIX) -> {
                val file = File(context.filesDir, path)
                // Paths containing .. or naming something that is not a regular file get 404;
                // otherwise the whole file is read into memory.
                if (path.contains("..") || !file.isFile) notFound() else bytes(path, file.readBytes())
            }
            else -> {
                val name = path.ifEmpty { "index.html" }
                assets.read(name)?.let { bytes(name, it) } ?: notFound()
            }
        }
    }

    /** 读 UTF-8 请求体；不是 JSON 对象就给 {}。 */
    private fun body(session: IHTTPSession): JSONObject {
        // Reads exactly Content-Length bytes, looping because a single read may return fewer; a
        // missing header reads nothing, and an early end of stream keeps the bytes read so far.
        val length = session.headers["content-length"]?.toIntOrNull() ?: 0
        val raw = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = session.inputStream.read(raw, read, length - read)
            if (n < 0) break
            read += n
        }
        // An empty or non-object body fails to parse and becomes {}, so route handlers never see a
        // parse exception.
        return try { JSONObject(String(raw, 0, read, Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }
    }

    /** NanoHTTPD 的 Status 没有 502/504，这里按数字给。 */
    private fun json(status: Int, text: String): Response {
        // A custom IStatus lets any number be sent as the status, with the number itself as its
        // description.
        val code = object : Response.IStatus {
            override fun getRequestStatus() = status
            override fun getDescription() = "$status"
        }
        return newFixedLengthResponse(code, "application/json; charset=utf-8", text)
    }

    /** 按扩展名给类型；NanoHTTPD 自带的表里没有 json。 */
    private fun bytes(name: String, data: ByteArray): Response {
        val type = if (name.endsWith(".json")) "application/json" else getMimeTypeForFile(name)
        return newFixedLengthResponse(Response.Status.OK, type, data.inputStream(), data.size.toLong())
    }

    private fun notFound(): Response =
        newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json; charset=utf-8",
            JSONObject().put("ok", false).put("code", "NOT_FOUND").toString())

    companion object {
        const val HOST = "127.0.0.1"
        const val PORT = 18080
        const val URL = "http://$HOST:$PORT/"
    }
}
