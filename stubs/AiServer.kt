/*
 * 替身：OpenAI 兼容的 AI 服务，只有 POST <base>/chat/completions。
 * Bearer key 不对回 401；回复由收到的消息算出：条数加上最后一条消息的内容倒过来写。
 */
package com.gartetro.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class AiServer(port: Int, private val key: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            val (status, body) = when {
                ex.requestMethod != "POST" || !ex.requestURI.path.endsWith("/chat/completions") -> 404 to JSONObject().put("error", "not found")
                ex.requestHeaders.getFirst("Authorization") != "Bearer $key" -> 401 to JSONObject().put("error", "invalid api key")
                else -> {
                    val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                    val messages = req.optJSONArray("messages") ?: JSONArray()
                    val last = messages.optJSONObject(messages.length() - 1)?.optString("content").orEmpty()
                    // The reply is computed from the messages rather than generated by a model;
                    // the response carries only model and choices, without the id or usage fields
                    // a real service adds.
                    val content = "${messages.length()} 条消息；末条倒写：${last.reversed()}"
                    200 to JSONObject().put("model", req.optString("model"))
                        .put("choices", JSONArray().put(JSONObject().put("index", 0)
                            .put("message", JSONObject().put("role", "assistant").put("content", content))))
                }
            }
            ex.sendJson(status, body.toString())
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        /** 参数：端口 key。base 填 http://127.0.0.1:<端口>/v1。 */
        @JvmStatic
        fun main(args: Array<String>) {
            AiServer(args[0].toInt(), args[1])
            println("AI stand-in on http://127.0.0.1:${args[0]}/v1")
        }
    }
}
