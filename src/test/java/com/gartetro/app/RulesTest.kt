/*
 * Unit tests for the rules under the sync. They check how Tj1Timetable turns week text or arrays
 * into week lists and school rows into courses, how Store.importCourses removes duplicates and
 * keeps term meta, and when ReminderAlarms arms or cancels its alarm. Each calls those objects
 * directly, without starting the activity or the server.
 */
package com.gartetro.app

import android.app.AlarmManager
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 同步所依赖的规则：课表清洗、导入去重、提醒时间。 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds a JSONObject from pairs; a later pair with the same key overwrites an earlier one.
     */
    private fun slot(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    @Test
    fun weeksComeFromTheArrayOrTheText() {
        // 单 keeps the odd weeks of 1-16, giving eight weeks.
        assertEquals(listOf(1, 3, 5, 7, 9, 11, 13, 15), Tj1Timetable.weeksOf(null, "1-16周单"))
        // 双 keeps even weeks in both 2-8双周 and 12双, while the plain 10 stays.
        assertEquals(listOf(2, 4, 6, 8, 10, 12), Tj1Timetable.weeksOf(null, "2-8双周,10,12双"))
        // Weeks come out sorted whatever their order in the text.
        assertEquals(listOf(3, 4, 5, 8, 16), Tj1Timetable.weeksOf(null, "8,3-5,16周"))
        // When an array is given it is used instead of the text; it comes out sorted, without
        // duplicates and without week 0.
        assertEquals(listOf(2, 4), Tj1Timetable.weeksOf(JSONArray("[4,2,2,0]"), "1-16周"))
        // An empty array with blank text gives no weeks.
        assertEquals(emptyList<Int>(), Tj1Timetable.weeksOf(JSONArray(), " "))
    }

    @Test
    fun parseSkipsBadSlotsAndFallsBackToTheCourse() {
        // The key below shows the teacher list cleaned: the part in parentheses is dropped, and
        // the full-width comma becomes a comma.
        val course = slot("courseName" to "物理", "courseCode" to "P1", "teacherName" to "王五(副教授)，赵六",
            "classTime" to "1-2周", "roomLable" to "西楼", "timeTableList" to JSONArray()
                .put(slot("dayOfWeek" to 2, "timeStart" to 3, "timeEnd" to 2))
                .put(slot("dayOfWeek" to 8, "timeStart" to 1))
                .put(slot("dayOfWeek" to 1, "timeStart" to 1, "weekNum" to "无"))
                .put(slot("dayOfWeek" to 4, "timeStart" to 5, "timeEnd" to 6, "teacherName" to "钱七", "roomId" to "1234"))
                .put(slot("dayOfWeek" to 5, "timeStart" to 1, "roomLable" to "东楼", "roomIdI18n" to "东楼 A101")))
        val raw = JSONObject().put("data", JSONArray().put(course)
            .put(slot("courseName" to "空课", "timeTableList" to JSONArray()))
            .put(slot("courseName" to " ", "timeTableList" to JSONArray().put(slot("dayOfWeek" to 1, "timeStart" to 1)))))
        // Three courses come out of these slots, and three entries count as skipped.
        val parsed = Tj1Timetable.parse(raw.toString())
        assertEquals(3, parsed.skipped)
        assertEquals(3, parsed.courses.length())
        val first = parsed.courses.getJSONObject(0)
        // The key reads code|day|first section|teachers|weeks, with weeks 1,2 taken from the
        // course's classTime 1-2周.
        assertEquals("tj1:P1|2|3|王五,赵六|1,2", first.getString("key"))
        // timeEnd 2 below timeStart 3 keeps the slot but leaves only section 3.
        assertEquals("[3]", first.getJSONArray("sections").toString())
        // With no room on the slot, the location falls back to the course's roomLable.
        assertEquals("西楼", first.getString("location"))
        val second = parsed.courses.getJSONObject(1)
        assertEquals("钱七", second.getString("teacher"))
        // A slot's teacher replaces the course teacher, but a bare roomId does not replace the
        // course location.
        assertEquals("西楼", second.getString("location"))
        // roomIdI18n wins over the slot's own roomLable.
        assertEquals("东楼 A101", parsed.courses.getJSONObject(2).getString("location"))
    }

    @Test
    fun importAddsOnlyNewKeysAndKeepsTheTermMeta() {
        // The file's directory does not exist: settings read as {} until the first import creates
        // it through mkdirs.
        val store = Store(File(RuntimeEnvironment.getApplication().filesDir, "missing/db.json"))
        assertEquals("{}", store.settings().toString())
        val courses = JSONArray().put(slot("key" to "a", "title" to "A")).put(slot("key" to "b", "title" to "B"))
            .put(slot("key" to "a", "title" to "A again")).put(slot("title" to "no key")).put(slot("key" to "c"))
        val meta = slot("termWeeks" to 18, "termStart" to "2026-09-07", "source" to "tj1")
        // Adds a and b; skips the repeated a, the keyless course and the untitled c.
        assertEquals(Store.ImportResult(2, 3), store.importCourses(JSONObject().put("courses", courses).put("meta", meta)))
        // The same list again skips all five, because a and b are now stored; without meta the
        // settings stay as they were.
        assertEquals(Store.ImportResult(0, 5), store.importCourses(JSONObject().put("courses", courses)))
        assertEquals(18, store.settings().getInt("termWeeks"))
        assertEquals("2026-09-07", store.settings().getString("termStart"))
        // source is not one of the three copied meta names.
        assertEquals(false, store.settings().has("source"))
    }

    @Test
    fun reminderIsSetBeforeTheNextClass() {
        val app = RuntimeEnvironment.getApplication()
        val db = File(app.filesDir, "db.json")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        // The term began a week ago, so today falls in week 2.
        val termStart = LocalDate.now().minusDays(7)
        val times = JSONArray().put(slot("start" to "08:00")).put(slot("start" to "09:00")).put(slot("start" to "10:00"))
        // 早 is on week 1, Monday, which is already past. 下周 on week 3, Wednesday, starting at
        // section 3 (10:00), is the next class.
        val courses = JSONArray()
            .put(slot("title" to "早", "weeks" to JSONArray("[1]"), "dayOfWeek" to 1, "sections" to JSONArray("[1]")))
            .put(slot("title" to "下周", "weeks" to JSONArray("[1,3]"), "dayOfWeek" to 3, "sections" to JSONArray("[3,4]")))
        db.writeText(JSONObject().put("settings", slot("termStart" to "$termStart", "sectionTimes" to times)).put("courses", courses).toString())
        ReminderAlarms.reschedule(app)
        // 14 days for week 3 plus 2 for Wednesday, at sectionTimes[2] = 10:00.
        val expected = termStart.plusDays(16).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(expected - ReminderAlarms.LEAD_MS, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        ReminderAlarms.reschedule(app)
        // A second reschedule replaces the alarm instead of adding one.
        assertEquals(1, alarms.scheduledAlarms.size)

        // Dropping termStart makes nextCourse return null, so the armed alarm is cancelled.
        db.writeText(JSONObject().put("settings", slot("sectionTimes" to times)).put("courses", courses).toString())
        ReminderAlarms.reschedule(app)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
