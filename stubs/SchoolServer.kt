/*
 * 替身：学校站 1.tongji.edu.cn 上 Tj1Sync 调用的两个接口（当前学期校历、我的课表）。
 * 课表从给定的 JSON 文件读，校历 id 由参数给；X-Token 不对回 401，calendarId 不对回 404。
 * 用 Tj1Proxy 自带的测试开关把学校域名指过来：
 *   TIMETABLE_TJ1_TEST=1 TIMETABLE_TJ1_TEST_TARGET=http://127.0.0.1:<port>
 */
package com.gartetro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

class SchoolServer(port: Int, private val token: String, private val calendarId: Int, private val timetable: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&')
            val (status, body) = when {
                ex.requestHeaders.getFirst("X-Token") != token -> 401 to JSONObject().put("code", 401).put("msg", "token invalid").toString()
                ex.requestURI.path == "/api/baseresservice/schoolCalendar/currentTermCalendar" -> 200 to JSONObject().put("code", 200)
                    .put("data", JSONObject().put("schoolCalendar", JSONObject().put("id", calendarId))).toString()
                ex.requestURI.path == "/api/electionservice/reportManagement/findStudentTimetab" && "calendarId=$calendarId" in query ->
                    200 to timetable.readText(Charsets.UTF_8)
                else -> 404 to JSONObject().put("code", 404).put("msg", "not found").toString()
            }
            ex.sendJson(status, body)
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        /** 参数：端口 X-Token 校历id 课表文件。 */
        @JvmStatic
        fun main(args: Array<String>) {
            SchoolServer(args[0].toInt(), args[1], args[2].toInt(), File(args[3]))
            println("school stand-in on http://127.0.0.1:${args[0]}")
        }
    }
}

/** 两个替身共用：回一段 UTF-8 JSON。 */
internal fun HttpExchange.sendJson(status: Int, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    responseHeaders.add("Content-Type", "application/json;charset=UTF-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
