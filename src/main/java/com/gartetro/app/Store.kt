/*
 * Reads and rewrites db.json as a whole. Every call parses the file again and nothing is cached.
 * importCourses loads the current object, appends courses with unseen keys, copies three term
 * settings from meta, and writes the whole object back.
 */
package com.gartetro.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地数据 db.json：{"settings":{...},"courses":[...]}。
 * 文件不存在或读不懂时当作空库。
 */
class Store(private val file: File) {

    data class ImportResult(val added: Int, val skipped: Int)

    /** 整个库；读不到返回空对象。 */
    fun data(): JSONObject =
        try { JSONObject(file.readText(Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }

    /** 设置对象，没有时为 {}。 */
    fun settings(): JSONObject = data().optJSONObject("settings") ?: JSONObject()

    /**
     * 追加 key 尚未存过的课；key 已存在、无 key 或无标题的计入 skipped。
     * meta 里的 termWeeks/termStart/sectionTimes 写进设置，然后存盘。
     */
    fun importCourses(payload: JSONObject): ImportResult {
        val db = data()
        val courses = db.optJSONArray("courses") ?: JSONArray()
        val keys = HashSet<String>()
        // Collects the keys already stored, so an import never appends a second course with a
        // known key.
        for (i in 0 until courses.length()) courses.optJSONObject(i)?.optString("key")?.let { keys.add(it) }
        var added = 0
        var skipped = 0
        val incoming = payload.optJSONArray("courses") ?: JSONArray()
        for (i in 0 until incoming.length()) {
            val c = incoming.optJSONObject(i)
            val key = c?.optString("key", "").orEmpty()
            // keys.add returns false for a key seen before, so repeats within the same payload are
            // caught too. In RulesTest's five courses, the second a, the keyless one and the
            // untitled c give skipped = 3.
            if (c == null || key.isBlank() || c.optString("title", "").isBlank() || !keys.add(key)) {
                skipped++
                continue
            }
            // The incoming object is appended as is, with all its fields.
            courses.put(c)
            added++
        }
        val settings = db.optJSONObject("settings") ?: JSONObject()
        // Only these three names are copied, so meta fields such as source are dropped; an
        // existing setting changes only when meta has that name.
        payload.optJSONObject("meta")?.let { meta ->
            for (name in listOf("termWeeks", "termStart", "sectionTimes")) {
                if (meta.has(name)) settings.put(name, meta.get(name))
            }
        }
        db.put("settings", settings).put("courses", courses)
        file.parentFile?.mkdirs()
        // The whole object is rewritten; a file that could not be parsed was read as {} above, so
        // after this it holds only what this import built.
        file.writeText(db.toString(), Charsets.UTF_8)
        return ImportResult(added, skipped)
    }
}
