/*
 * Keeps exactly one reminder alarm armed for the next class. reschedule reads db.json through
 * Store, and nextCourse scans every week of every course for the earliest start whose reminder
 * time is still ahead. The chosen start goes into a broadcast PendingIntent. When it fires,
 * ReminderReceiver posts the notification and calls reschedule again, so each delivery arms the
 * class after it.
 */
package com.gartetro.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONObject

/**
 * 上课提醒：按 db.json 的 termStart（第 1 周周一，yyyy-MM-dd）、sectionTimes（第 i 个元素是第 i+1 节）
 * 和每门课的 weeks/dayOfWeek/sections 首节，算出下一节课的开始时间，提前 [LEAD_MS] 挂一个闹钟。
 * 始终只有一个闹钟，新的替换旧的；没有可提醒的课就取消。
 */
object ReminderAlarms {
    const val LEAD_MS = 15 * 60 * 1000L
    /**
     * A fixed request code and target make getBroadcast return the same PendingIntent on every
     * call, so set replaces the earlier alarm and cancel can find it.
     */
    private const val REQUEST = 1
    const val EXTRA_TITLE = "title"
    const val EXTRA_START = "start"
    const val EXTRA_LOCATION = "location"

    fun reschedule(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val next = nextCourse(Store(File(ctx.filesDir, "db.json")).data(), System.currentTimeMillis())
        // The intent is built even when there is no next class, because cancel needs a matching
        // PendingIntent; extras take no part in that match.
        val intent = Intent(ctx, ReminderReceiver::class.java)
        next?.let { (startMs, course) ->
            intent.putExtra(EXTRA_TITLE, course.optString("title"))
                .putExtra(EXTRA_START, startMs)
                .putExtra(EXTRA_LOCATION, course.optString("location"))
        }
        // FLAG_UPDATE_CURRENT writes the new extras into the existing PendingIntent instead of
        // keeping the old title and start.
        val pi = PendingIntent.getBroadcast(ctx, REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (next == null) am.cancel(pi) else am.set(AlarmManager.RTC_WAKEUP, next.first - LEAD_MS, pi)
    }

    /** 提醒时刻仍在 now 之后的最早一节课：(开始毫秒, 课程)；缺 termStart/sectionTimes 时为 null。 */
    private fun nextCourse(db: JSONObject, now: Long): Pair<Long, JSONObject>? {
        val settings = db.optJSONObject("settings") ?: return null
        // A missing or unparsable termStart ends the search with null, which cancels any armed
        // alarm.
        val termStart = try { LocalDate.parse(settings.optString("termStart")) } catch (_: Exception) { return null }
        val times = settings.optJSONArray("sectionTimes") ?: return null
        val courses = db.optJSONArray("courses") ?: return null
        val zone = ZoneId.systemDefault()
        var best: Pair<Long, JSONObject>? = null
        for (i in 0 until courses.length()) {
            val c = courses.optJSONObject(i) ?: continue
            val day = c.optInt("dayOfWeek", 0)
            // Only a course's first section sets its start time: sections [3,4] read
            // sectionTimes[2]. A course without sections gets 0, index -1 finds no object, parse
            // fails, and the course is skipped.
            val section = c.optJSONArray("sections")?.optInt(0, 0) ?: 0
            val start = try {
                LocalTime.parse(times.optJSONObject(section - 1)?.optString("start"))
            } catch (_: Exception) { continue }
            val weeks = c.optJSONArray("weeks") ?: continue
            for (k in 0 until weeks.length()) {
                val w = weeks.optInt(k, 0)
                // Week w and day d (1 is Monday) fall (w-1)*7 + (d-1) days after termStart; for
                // example, week 3 on day 3 is 14 + 2 = 16 days later, as RulesTest expects.
                val at = termStart.plusDays((w - 1) * 7L + (day - 1)).atTime(start).atZone(zone).toInstant().toEpochMilli()
                // The test is on the reminder time, not the start, so a class starting within 15
                // minutes is passed over; the strict < keeps the earlier course on ties.
                if (at - LEAD_MS > now && (best == null || at < best.first)) best = at to c
            }
        }
        return best
    }
}

/** 闹钟到点：发一条上课通知（标题、开始时间、地点），再挂下一节。 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Runs on every delivery so the channel exists before notify; creating a channel with an
        // id that already exists does not add a second one.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "上课提醒", NotificationManager.IMPORTANCE_HIGH))
        // The start is shown in the device's zone; LocalTime prints 08:00 when seconds are zero,
        // giving text such as 08:00 上课 · 南楼101.
        val start = LocalTime.ofInstant(Instant.ofEpochMilli(intent.getLongExtra(ReminderAlarms.EXTRA_START, 0)), ZoneId.systemDefault())
        val where = intent.getStringExtra(ReminderAlarms.EXTRA_LOCATION).orEmpty()
        val text = if (where.isEmpty()) "$start 上课" else "$start 上课 · $where"
        val n = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(intent.getStringExtra(ReminderAlarms.EXTRA_TITLE))
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // A fixed id makes each reminder replace the previous notification instead of stacking.
        nm.notify(NOTIFY_ID, n)
        // Arms the following class; the one just shown drops out because its reminder time is no
        // longer after now.
        ReminderAlarms.reschedule(context)
    }

    private companion object {
        const val CHANNEL = "class_reminders"
        const val NOTIFY_ID = 1
    }
}
