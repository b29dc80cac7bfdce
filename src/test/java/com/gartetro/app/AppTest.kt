/*
 * End-to-end tests that start MainActivity under Robolectric and drive it through HTTP calls to
 * the local server via Phone. Robolectric shadows are used to inspect the WebView, JobScheduler,
 * AlarmManager, notifications and permission requests. Each test starts its own activity, and stop
 * tears it down afterwards, which stops the server through onDestroy. Tests needing the school
 * side wrap their body in withSchool, which runs SchoolServer on schoolPort and stops it even when
 * the block throws.
 */
package com.gartetro.app

import android.Manifest
import android.app.AlarmManager
import android.app.job.JobScheduler
import android.webkit.WebView
import com.gartetro.stubs.AiServer
import com.gartetro.stubs.CalendarProvider
import com.gartetro.stubs.SchoolServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** 每个任务从 MainActivity 启动起，经本地服务走一遍。 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = File(app.filesDir, "db.json")
    /**
     * Stays null until start runs, so stop does nothing for a test that failed before starting the
     * activity.
     */
    private var controller: ActivityController<MainActivity>? = null

    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
    }

    /** Tj1Proxy 测试开关指向的端口（pom 里的 tj1.test.target）。 */
    private val schoolPort = 18443

    /** 学校替身开在 [schoolPort]。 */
    private fun withSchool(block: () -> Unit) {
        // sid-1 is the token the fetch tests expect to get a 200 with, and 42 is the school
        // calendar id they expect in the body.
        val school = SchoolServer(schoolPort, "sid-1", 42, File("src/test/resources/timetable.json"))
        try { block() } finally { school.stop() }
    }

    @Test
    fun startServesThePageAndSchedulesTheSync() {
        val activity = start()
        val (status, page) = Phone.http("/")
        assertEquals(200, status)
        assertTrue(page.contains("<title>课表</title>"))
        // The WebView must be the only child of the content frame and must have loaded the
        // server's URL.
        assertEquals(LocalServer.URL, shadowOf(activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl)
        // The sync job has to be pending right after startup, under id 9101.
        assertTrue(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(9101) != null)
        // Unknown paths answer 404 instead of falling back to the page.
        assertEquals(404, Phone.http("/no-such.js").first)
    }

    @Test
    fun installedModuleApkIsListedAndServed() {
        val apk = File.createTempFile("demo", ".apk")
        // Builds a real APK with aapt from the test manifest and assets, so aapt and the framework
        // resources must exist at these paths.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "src/test/resources/module/AndroidManifest.xml",
            "-A", "src/test/resources/module/assets", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
            .inheritIO().start()
        assertEquals(0, aapt.waitFor())
        // Installed before start so the sync launched in onCreate finds it.
        Phone.install(app, apk)
        start()
        var index = ""
        // The sync is asynchronous, so the index is polled up to 100 times, 50 ms apart (about 5
        // s), until demo appears.
        for (i in 1..100) {
            index = Phone.http("/module-apks/index.json").second
            if (index.contains("demo")) break
            Phone.idle(50)
        }
        val module = JSONObject(index).getJSONArray("modules").getJSONObject(0)
        assertEquals("demo", module.getString("id"))
        assertEquals("示例模块", module.getString("name"))
        // The apk field holds the package name, not a file path.
        assertEquals("com.gartetro.module.demo", module.getString("apk"))
        assertTrue(Phone.http("/module-apks/demo/view.js").second.contains("export default"))
        // A module id that is not installed gets 404.
        assertEquals(404, Phone.http("/module-apks/other/view.js").first)
    }

    @Test
    fun calendarRoutesFollowThePermission() {
        CalendarProvider.register(File("src/test/resources/calendar.json"))
        val activity = start()
        // The bounds are epoch milliseconds, passed through as from and to.
        val range = "/api/calendar/events?from=1798000000000&to=1798500000000"
        // Without the permission, the events route answers with error denied rather than an empty
        // list.
        assertEquals("denied", JSONObject(Phone.http(range).second).getString("error"))
        // Passing a body, even an empty one, turns the call into a POST.
        assertEquals(200, Phone.http("/api/calendar/request", "").first)
        // Drains the main looper so the permission request has been made before it is inspected.
        Phone.idle(0)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(AndroidSystemCalendar.REQ_CALENDAR, asked.requestCode)
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), asked.requestedPermissions.toList())
        // The same range then returns the single event from calendar.json, with the calendar's
        // display name attached.
        Phone.grant(activity)
        val events = JSONObject(Phone.http(range).second).getJSONArray("events")
        assertEquals(1, events.length())
        assertEquals("社团例会", events.getJSONObject(0).getString("title"))
        assertEquals("个人", events.getJSONObject(0).getString("calendar"))
        assertEquals(1, JSONObject(Phone.http("/api/calendar/status").second).getInt("calendarCount"))
    }

    @Test
    fun sessionRouteSavesTheSid() {
        start()
        // A valid sid is saved and readable through Tj1Session; a blank sid and a non-JSON body
        // are both rejected with 400.
        assertEquals(200, Phone.http("/api/tj1/session", """{"sid":"abc"}""").first)
        assertEquals("abc", Tj1Session.load(app))
        assertEquals(400, Phone.http("/api/tj1/session", """{"sid":"  "}""").first)
        assertEquals(400, Phone.http("/api/tj1/session", "not json").first)
    }

    @Test
    fun aiChatGoesThroughTheProxy() {
        // Port 0 lets the AI server bind any free port, read back through ai.port.
        val ai = AiServer(0, "sk-test")
        try {
            start()
            val base = "http://127.0.0.1:${ai.port}/v1"
            val ok = Phone.http("/api/ai/chat", """{"user":"课表","ai":{"baseUrl":"$base","apiKey":"sk-test","model":"m1"}}""")
            assertEquals(200, ok.first)
            // The reply counts the messages and reverses the last one, so a lone user message 课表
            // yields 表课.
            assertEquals("1 条消息；末条倒写：表课", JSONObject(ok.second).getString("text"))
            assertEquals("m1", JSONObject(ok.second).getString("model"))
            val badKey = Phone.http("/api/ai/chat", """{"user":"x","ai":{"baseUrl":"$base","apiKey":"wrong"}}""")
            // A 401 from the AI server comes back as 502 with AI_BAD_KEY.
            assertEquals(502 to AiProxy.AI_BAD_KEY, badKey.first to JSONObject(badKey.second).getString("code"))
            val none = Phone.http("/api/ai/chat", """{"user":"x"}""")
            // With no ai block and no ai settings in db.json, the route answers 400
            // AI_NOT_CONFIGURED.
            assertEquals(400 to AiProxy.AI_NOT_CONFIGURED, none.first to JSONObject(none.second).getString("code"))
            // With settings.ai in db.json the request needs no ai block; the system message makes
            // two messages, and ab reverses to ba.
            db.writeText("""{"settings":{"ai":{"baseUrl":"$base","apiKey":"sk-test"}}}""")
            val fromSettings = JSONObject(Phone.http("/api/ai/chat", """{"system":"s","user":"ab"}""").second)
            assertEquals("2 条消息；末条倒写：ba", fromSettings.getString("text"))
        } finally {
            ai.stop()
        }
    }

    @Test
    fun schoolFetchBridgeKeepsToHttpsAndTheWhitelist() {
        start()
        val url = "https://1.tongji.edu.cn/api/baseresservice/schoolCalendar/currentTermCalendar"
        // 响应体读到一半连接断了：不能当成功回空体。
        ServerSocket(schoolPort, 1, InetAddress.getByName("127.0.0.1")).use { cut ->
            thread {
                cut.accept().use {
                    // Reads the request once without parsing it, only so the reply follows it.
                    it.getInputStream().read(ByteArray(4096))
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\n{\"code\"\r\n".toByteArray())
                }
            }
            val broken = Phone.http("/api/tj1/fetch", """{"url":"$url"}""")
            // The truncated body must surface as 502 with TJ1_UNREACHABLE.
            assertEquals(502 to Tj1Proxy.TJ1_UNREACHABLE, broken.first to JSONObject(broken.second).optString("code"))
        }
        // The port is free again here because use closed the raw socket.
        withSchool {
            val ok = JSONObject(Phone.http("/api/tj1/fetch", """{"url":"$url","headers":{"X-Token":"sid-1"}}""").second)
            // The bridge wraps the school response: its status, a setCookie list and the body in
            // base64.
            assertEquals(200, ok.getInt("status"))
            assertEquals(0, ok.getJSONArray("setCookie").length())
            val body = JSONObject(String(Base64.getDecoder().decode(ok.getString("bodyB64"))))
            assertEquals(42, body.getJSONObject("data").getJSONObject("schoolCalendar").getInt("id"))
            val refused = Phone.http("/api/tj1/fetch", """{"url":"$url","headers":{"X-Token":"bad"}}""")
            // A rejected token is not a bridge error: the call itself is 200, and the school's 401
            // sits in the status field.
            assertEquals(200 to 401, refused.first to JSONObject(refused.second).getInt("status"))
            val http = Phone.http("/api/tj1/fetch", """{"url":"http://1.tongji.edu.cn/"}""")
            // Plain http is refused with TJ1_BAD_URL before any request is made.
            assertEquals(400 to Tj1Proxy.TJ1_BAD_URL, http.first to JSONObject(http.second).getString("code"))
            val other = Phone.http("/api/tj1/fetch", """{"url":"https://example.com/"}""")
            // An https host outside the whitelist is refused with TJ1_HOST_NOT_ALLOWED.
            assertEquals(400 to Tj1Proxy.TJ1_HOST_NOT_ALLOWED, other.first to JSONObject(other.second).getString("code"))
        }
    }

    @Test
    fun syncJobImportsCoursesAndArmsTheReminder() = withSchool {
        // termStart is tomorrow, so a class at 08:00 on week 1, day 1 has its reminder still
        // ahead.
        val termStart = LocalDate.now().plusDays(1)
        db.writeText("""{"settings":{"termStart":"$termStart","sectionTimes":[{"start":"08:00","end":"08:45"}]}}""")
        start()
        // With a wrong sid the job must leave db.json byte-for-byte unchanged.
        Phone.http("/api/tj1/session", """{"sid":"wrong"}""")
        val before = db.readText()
        Phone.runSyncJob(app)
        assertEquals(before, db.readText())

        Phone.http("/api/tj1/session", """{"sid":"sid-1"}""")
        Phone.runSyncJob(app)
        val courses = JSONObject(db.readText()).getJSONArray("courses")
        // With the accepted sid, all three courses from timetable.json are imported.
        assertEquals(3, courses.length())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm()!!
        val classStart = termStart.atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The alarm sits LEAD_MS before 08:00 on termStart, set from the imported courses and the
        // sectionTimes written above.
        assertEquals(classStart - ReminderAlarms.LEAD_MS, alarm.triggerAtTime)
        // deliverAlarm joins the notification title and text with two spaces.
        assertEquals("高等数学  08:00 上课 · 南楼101", Phone.deliverAlarm(app))
    }
}
