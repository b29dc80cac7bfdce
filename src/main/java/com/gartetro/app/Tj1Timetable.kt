/*
 * Cleans the timetable response into import records, one per time-slot entry of each course.
 * Sections are the consecutive range timeStart..timeEnd and weeks come from weeksOf. Non-object
 * entries and untitled courses are dropped without counting. A course with no slots, or a slot
 * with a bad day, start or empty weeks, adds one to skipped. Teacher, week text and room fall back
 * from the slot to the course entry.
 */
package com.gartetro.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * 把学校 findStudentTimetab 的原始 JSON 清洗成能直接喂给 Store.importCourses 的课程数组
 * （含 key/eventKey）。
 */
object Tj1Timetable {

  data class Parsed(val courses: JSONArray, val skipped: Int)

  /** 输入：学校接口原始 JSON（含 data/list 数组）；输出：导入格式的课次数组 + 跳过数。 */
  fun parse(raw: String): Parsed {
    /**
     * Malformed input throws IllegalArgumentException rather than returning an empty result.
     */
    val root = try { JSONObject(raw) } catch (e: Exception) { throw IllegalArgumentException("课表不是 JSON") }
    val list = when {
      // When both data and list are arrays, data is used.
      root.optJSONArray("data") != null -> root.getJSONArray("data")
      root.optJSONArray("list") != null -> root.getJSONArray("list")
      else -> throw IllegalArgumentException("课表里没有 data/list")
    }
    val out = JSONArray()
    var skipped = 0
    for (i in 0 until list.length()) {
      val c = list.optJSONObject(i) ?: continue
      val title = c.optString("courseName", "").trim()
      if (title.isEmpty()) continue
      // If both codes are blank the code is empty, and the key begins with "tj1:|".
      val code = c.optString("newCourseCode", "").ifBlank { c.optString("courseCode", "") }
      val times = c.optJSONArray("timeTableList") ?: JSONArray()
      if (times.length() == 0) { skipped++; continue }
      for (j in 0 until times.length()) {
        val m = times.optJSONObject(j) ?: continue
        val day = m.optInt("dayOfWeek", 0)
        val start = m.optInt("timeStart", 0)
        if (day < 1 || day > 7 || start < 1) { skipped++; continue }
        // A timeEnd below the start collapses to one section: start 3 with end 2 gives [3].
        val end = maxOf(start, m.optInt("timeEnd", start))
        // 节次区间 start..end（连续节次）
        val sections = JSONArray()
        for (s in start..end) sections.put(s)
        val weeksRaw = m.optJSONArray("weeks")
        val weekText = m.optString("weekNum", "").ifBlank { c.optString("classTime", "") }
        val weeks = weeksOf(weeksRaw, weekText)
        if (weeks.isEmpty()) { skipped++; continue }
        val teacherRaw = m.optString("teacherName", "").ifBlank { c.optString("teacherName", "") }
        val teacher = cleanTeacher(teacherRaw)
        val location = roomOf(m, c)
        // Example: code X, day 2, sections 3..4, teacher A and weeks 1,3 give "tj1:X|2|3,4|A|1,3".
        // eventKey appends the day and sections again after this key.
        val key = "tj1:$code|$day|${(start..end).joinToString(",")}|$teacher|${weeks.joinToString(",")}"
        out.put(
          JSONObject()
            .put("key", key)
            .put("title", title)
            .put("teacher", teacher)
            .put("location", location)
            .put("dayOfWeek", day)
            .put("sections", sections)
            .put("weeks", JSONArray(weeks))
            .put("eventKey", "course:$key|$day|${(start..end).joinToString(",")}"),
        )
      }
    }
    return Parsed(out, skipped)
  }

  /** 优先用结构化 weeks 数组；否则从文本解析（如 "1-16周"，含“单”/“双”时只留单/双周）。 */
  fun weeksOf(arr: JSONArray?, text: String): List<Int> {
    // The structured array wins even when week text exists. Here non-positive values are dropped,
    // duplicates are removed and the result is sorted, and no odd/even filter applies.
    if (arr != null && arr.length() > 0) {
      val nums = mutableListOf<Int>()
      for (k in 0 until arr.length()) {
        val n = arr.optInt(k, 0)
        if (n > 0) nums.add(n)
      }
      return nums.distinct().sorted()
    }
    val s = text.trim()
    if (s.isEmpty()) return emptyList()
    val odd = s.contains("单")
    val even = s.contains("双")
    val set = LinkedHashSet<Int>()
    // 捕获区间并从原文剥除，避免后续裸数字扫描把 16-18 的端点 16/18 误当孤立周。
    val stripped = Regex("""(\d+)\s*[-–~]\s*(\d+)""").replace(s) { mr ->
      val a = mr.groupValues[1].toIntOrNull() ?: 0
      val b = mr.groupValues[2].toIntOrNull() ?: 0
      // Example: "1-16周单" covers 1..16 and keeps only odd weeks 1,3,…,15. A reversed range such as
      // 8-4 still covers 4..8. Each match becomes a space in the stripped text.
      if (a > 0 && b > 0) {
        for (w in minOf(a, b)..maxOf(a, b)) {
          if ((!odd || w % 2 == 1) && (!even || w % 2 == 0)) set.add(w)
        }
      }
      " "
    }
    // Leftover bare numbers, as in "3,5周", add 3 and 5 under the same parity filter. The set
    // removes duplicates and the result is sorted at the end.
    for (m in Regex("""\d+""").findAll(stripped)) {
      val n = m.value.toIntOrNull() ?: continue
      if (n > 0 && (!odd || n % 2 == 1) && (!even || n % 2 == 0)) set.add(n)
    }
    return set.sorted()
  }

  /**
   * Splits on ASCII and full-width commas, strips parenthesised parts and blanks, then joins with
   * ",". For example "A(x)，B" gives "A,B".
   */
  private fun cleanTeacher(s: String): String =
    s.split(',', '，').map { it.replace(Regex("""\([^)]*\)"""), "").trim() }
      .filter { it.isNotEmpty() }
      .joinToString(",")

  /**
   * Picks the first non-blank value from slot roomIdI18n, slot roomLable, then course roomLable.
   * As a last resort it uses the raw roomId, unless that is "0" or exactly four digits, and
   * otherwise returns an empty string.
   */
  private fun roomOf(m: JSONObject, c: JSONObject): String {
    val a = m.optString("roomIdI18n", "").trim()
    if (a.isNotEmpty()) return a
    val b = m.optString("roomLable", "").trim()
    if (b.isNotEmpty()) return b
    val d = c.optString("roomLable", "").trim()
    if (d.isNotEmpty()) return d
    val id = m.optString("roomId", "").trim()
    if (id.isNotEmpty() && id != "0" && !Regex("""^\d{4}$""").matches(id)) return id
    return ""
  }
}
