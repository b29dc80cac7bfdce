/*
 * Test helpers that act for the device. Each one pushes a Robolectric shadow or service into the
 * state the real system would produce, then idles the main looper where the effect is posted
 * there. http talks to the local server over a real socket with HttpURLConnection.
 */
package com.gartetro.app

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * 测试和启动命令共用：替手机做它本来会做的事（装模块 apk、跑 JobScheduler 的任务、
 * 送达闹钟、点“允许”），以及对本地服务发 HTTP 请求。
 */
object Phone {
    /** 像安装一样装上一个模块 apk；Robolectric 从 sourceDir 读它的 assets。 */
    fun install(app: Application, apk: File) {
        val info = app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_META_DATA)!!
        info.applicationInfo!!.sourceDir = apk.path
        info.applicationInfo!!.publicSourceDir = apk.path
        // Registers the parsed package with the shadow PackageManager so lookups by package name
        // find it.
        shadowOf(app.packageManager).installPackage(info)
    }

    /** 像 JobScheduler 那样跑挂着的同步任务，等它结束。 */
    fun runSyncJob(app: Application) {
        // single() throws unless exactly one job is pending.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        // JobParameters is built through its widest declared constructor, filled by type: each int
        // gets the job id, each boolean false, and everything else null.
        val ctor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val args = ctor.parameterTypes.map<Class<*>, Any?> {
            when (it) {
                Int::class.java -> job.id
                Boolean::class.java -> false
                else -> null
            }
        }
        // A fresh service per run, created through Robolectric so its shadow can report
        // isJobFinished.
        val service = Robolectric.buildService(Tj1SyncJobService::class.java).create().get()
        service.onStartJob(ctor.newInstance(*args.toTypedArray()) as JobParameters)
        val deadline = System.currentTimeMillis() + 30_000
        // Polls for up to 30 s, idling every 50 ms, until jobFinished is called; on timeout it
        // returns without failing.
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) idle(50)
    }

    /** 像 AlarmManager 那样送达下一个闹钟；返回随后发出的通知（标题 + 正文），没有闹钟时为 null。 */
    fun deliverAlarm(app: Application): String? {
        // nextScheduledAlarm takes the alarm out of the shadow's queue, unlike
        // peekNextScheduledAlarm, so each alarm is delivered once.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)!!).nextScheduledAlarm ?: return null
        alarm.operation!!.send()
        // Lets the broadcast reach ReminderReceiver before notifications are read.
        idle(0)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.lastOrNull() ?: return null
        // android.title and android.text are the extras behind Notification.EXTRA_TITLE and
        // EXTRA_TEXT.
        return "${n.extras.getString("android.title")}  ${n.extras.getString("android.text")}"
    }

    /** 在权限框上点“允许”。 */
    fun grant(activity: Activity) {
        // Does nothing if no permission has been requested.
        val asked = shadowOf(activity).lastRequestedPermission ?: return
        // The grant is applied to the application first, so a permission check already passes when
        // the callback runs.
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    fun idle(ms: Long) {
        // With ms 0 this only drains queued main-looper tasks.
        if (ms > 0) Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** 对本地服务发请求：(状态码, 响应体)。 */
    fun http(path: String, body: String? = null): Pair<Int, String> {
        // The leading slash is trimmed because the path is appended directly to LocalServer.URL.
        val conn = URI(LocalServer.URL + path.trimStart('/')).toURL().openConnection() as HttpURLConnection
        // Any body, even an empty one, makes the request a POST; null means GET.
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val status = conn.responseCode
        // Status 400 and above is read from errorStream; if no stream is returned, the body is
        // empty.
        val text = (if (status >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        return status to text
    }
}
