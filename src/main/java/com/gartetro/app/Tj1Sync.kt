/*
 * Runs one blocking sync with the school on the calling thread. It loads the saved session id,
 * fetches the current term calendar id, fetches the timetable for that id, and passes the cleaned
 * course array plus term metadata to Store.importCourses, then reschedules reminders. Both
 * requests go through the private get helper, which turns each failure into a Tj1SyncError. Only
 * that error's short text reaches Result.message; any other exception becomes one generic failure
 * message.
 */
package com.gartetro.app

import android.content.Context
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * 1.tongji 学校直连同步。拉当前学期校历 id → 拉“我的课表” →
 * Tj1Timetable 清洗成 importCourses 的课程数组（带 key/eventKey）→
 * Store.importCourses 落库。
 */
object Tj1Sync {
  /**
   * run() shows only this type's message to the user verbatim, so throw it for failures that need
   * a specific explanation.
   */
  private class Tj1SyncError(val short: String) : Exception(short)
  private const val SITE = "https://1.tongji.edu.cn"

  /**
   * On success, skipped is the parser's skip count plus the store's skip count.
   */
  data class Result(val ok: Boolean, val added: Int, val skipped: Int, val message: String)

  fun run(ctx: Context): Result {
    /**
     * Without a saved session no request is made and all counts are zero.
     */
    val sid = Tj1Session.load(ctx) ?: return Result(false, 0, 0, "没有保存的学校会话")
    return try {
      val calendarId = currentCalendar(sid)
      val rawJson = timetable(sid, calendarId)
      val parsed = Tj1Timetable.parse(rawJson)
      // An empty parse is reported as a failure and the store is never opened, so existing data
      // stays as it was.
      if (parsed.courses.length() == 0) {
        return Result(false, 0, parsed.skipped, "课表里没有可导入的课")
      }

      val file = File(ctx.filesDir, "db.json")
      val store = Store(file)
      val settings = store.settings()
      // meta echoes the current settings back into the import: termWeeks defaults to 20, termStart
      // is added only when non-blank, and sectionTimes only when it is a non-empty array.
      val meta = JSONObject()
        .put("source", "tj1")
        .put("termWeeks", settings.optInt("termWeeks", 20))
      settings.optString("termStart", "").takeIf { it.isNotBlank() }?.let { meta.put("termStart", it) }
      settings.optJSONArray("sectionTimes")?.takeIf { it.length() > 0 }?.let { meta.put("sectionTimes", it) }
      val payload = JSONObject()
        .put("courses", parsed.courses)
        .put("meta", meta)
      val res = store.importCourses(payload)
      // Alarms are rescheduled only after a successful import, so they follow the new courses.
      ReminderAlarms.reschedule(ctx)
      Result(true, res.added, res.skipped + parsed.skipped, "已同步")
    } catch (error: Exception) {
      // An IllegalArgumentException from Tj1Timetable.parse also lands here and gets the generic
      // network message. Skip counts are dropped on any failure.
      val msg = if (error is Tj1SyncError) error.short else "同步失败（网络或学校接口暂时不可用）"
      Result(false, 0, 0, msg)
    }
  }

  private fun currentCalendar(sid: String): Int {
    val url = "$SITE/api/baseresservice/schoolCalendar/currentTermCalendar?_t=${System.currentTimeMillis()}"
    val body = get(sid, url)
    val json = try { JSONObject(body) } catch (e: Exception) { throw Tj1SyncError("校历返回的不是 JSON") }
    val data = json.optJSONObject("data")
    val cal = data?.optJSONObject("schoolCalendar")
    // A missing calendar, a non-numeric id or an id of 0 all become 0 and stop the sync.
    val id = cal?.optInt("id", 0) ?: 0
    if (id <= 0) throw Tj1SyncError("拿不到当前学期")
    return id
  }

  private fun timetable(sid: String, calendarId: Int): String {
    val url = "$SITE/api/electionservice/reportManagement/findStudentTimetab?calendarId=$calendarId&_t=${System.currentTimeMillis()}"
    return get(sid, url)
  }

  private fun get(sid: String, url: String): String {
    val headers = JSONObject()
      .put("X-Token", sid)
      .put("accept", "application/json, text/plain, */*")
      .put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36 Edg/141.0.0.0")
    // The request is a JSON description for Tj1Proxy with a 20000 ms timeout. Its reply is read
    // for ok, code, status and bodyB64.
    val payload = JSONObject().put("url", url).put("method", "GET").put("headers", headers).put("timeoutMs", 20000)
    val r = Tj1Proxy.fetch(payload)
    // The checks run in order: proxy failure, then non-200 status, then empty body, then
    // undecodable base64. The first one that fails decides the message.
    if (!r.optBoolean("ok", false)) throw Tj1SyncError("学校接口没通（${r.optString("code", "unknown")}）")
    val status = r.optInt("status", 0)
    if (status != 200) throw Tj1SyncError("学校接口回了 $status")
    val b64 = r.optString("bodyB64", "")
    if (b64.isEmpty()) throw Tj1SyncError("学校接口回了空内容")
    return try {
      String(Base64.getDecoder().decode(b64), Charsets.UTF_8)
    } catch (e: Exception) {
      throw Tj1SyncError("学校接口内容读不出来")
    }
  }
}
