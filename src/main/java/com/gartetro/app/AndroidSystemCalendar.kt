/*
 * Reads events from the Android calendar provider and returns them as JSON strings for
 * SystemCalendarSource callers. Each public method first checks READ_CALENDAR through the Context.
 * statusJson reports whether access is granted, whether a prompt can still be shown, and a
 * calendar count. eventsJson queries Instances over a time range, looks up calendar display names
 * through a per-call cache, drops duplicate instances, caps the list and sorts it. requestAccess
 * does not ask for the permission itself: it posts to the UI thread and hands off to the Activity
 * when that Activity implements CalendarShell. Failures come back as {"ok":false,"error":code}
 * rather than as exceptions.
 */
package com.gartetro.app

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.util.Log
import androidx.core.content.ContextCompat
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android 系统日历读取源（只读，走 ContentResolver + READ_CALENDAR）。
 *
 * 只发起 Instances / Calendars 查询，**绝不写入任何日历、绝不改动系统数据**。
 * Activity 已结束或销毁时不再弹权限框。
 */
class AndroidSystemCalendar(
    private val context: Context,
    private val activity: Activity,
) : SystemCalendarSource {

    /** 当前读权限是否已授予（Context 侧判断，不依赖 Activity）。 */
    private val isGranted: Boolean
        get() = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /** SystemCalendarSource 实门控：未授权不读事件。 */
    override fun authorized(): Boolean = isGranted

    /** 当前授权状态。顺带给日历数，未授权=0。 */
    override fun statusJson(): String {
        // The permission is read once, so the authorized flag and the decision to count calendars
        // agree within one status object.
        val g = isGranted
        return JSONObject().apply {
            put("known", true)
            put("platform", "android")
            put("authorized", g)
            put("canAsk", canAsk())
            // The Calendars query runs only when access is granted; without the permission the
            // count is reported as 0 and no query is attempted.
            put("calendarCount", if (g) visibleCalendarCount() else 0)
        }.toString()
    }

    /**
     * This is false once access is granted, since there is nothing left to ask for, and false
     * while the Activity is finishing or destroyed, matching the checks requestAccess makes before
     * prompting.
     */
    private fun canAsk(): Boolean {
        if (isGranted) return false
        return !activity.isFinishing && !activity.isDestroyed
    }

    /** 读 [fromMs, toMs] 内的系统日程；未授权 → denied。 */
    override fun eventsJson(fromMs: Long, toMs: Long): String {
        // The range check runs before the permission check, so a call without from and to (both 0)
        // reports badRange even when access is denied; a range where from equals to is rejected
        // the same way.
        if (fromMs >= toMs) return err("badRange")
        if (!isGranted) return err("denied")
        return try {
            loadEvents(fromMs, toMs)
        } catch (e: SecurityException) {
            // A SecurityException means the provider refused the query even though the earlier
            // check passed, and it is reported as denied rather than failed.
            err("denied")
        } catch (e: Exception) {
            // Any other failure is logged with only the exception class and message, and is
            // reported as failed.
            Log.w(TAG, "读系统日历失败: ${e.javaClass.simpleName}: ${e.message}")
            err("failed")
        }
    }

    private fun loadEvents(fromMs: Long, toMs: Long): String {
        val resolver: ContentResolver = context.contentResolver
        // The cursor indices used below follow this order: 0 event id, 1 title, 2 begin, 3 end, 4
        // all-day, 5 calendar id, 6 location.
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_LOCATION,
        )
        // Instances 展开重复日程；查询只读，绝不写入。
        val cursor = CalendarContract.Instances.query(resolver, projection, fromMs, toMs)
            ?: return err("unavailable")

        val events = JSONArray()
        var truncated = false
        val calendarNames = HashMap<Long, String>() // 日历 id → 显示名（一次拼装内缓存）
        val seen = HashSet<Pair<Long, Long>>()       // (eventId, begin) 去重

        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                val begin = cursor.getLong(2)
                if (!seen.add(eventId to begin)) continue // same source event + start time: only show once
                // The duplicate check runs before this cap, so repeated rows never count toward
                // MAX_EVENTS; with the cap at 500, the 501st distinct instance sets truncated and
                // stops the read, while exactly 500 instances leave truncated false.
                if (events.length() >= MAX_EVENTS) {
                    truncated = true
                    break
                }
                val calId = cursor.getLong(5)
                val obj = JSONObject().apply {
                    // A null title or location becomes an empty string, so every event object
                    // carries the same keys.
                    put("title", cursor.getString(1) ?: "")
                    put("start", instant(begin))
                    put("end", instant(cursor.getLong(3)))
                    // The provider stores all-day as an integer; any non-zero value becomes true.
                    put("allDay", cursor.getInt(4) != 0)
                    put("calendar", calendarName(calId, calendarNames))
                    put("location", cursor.getString(6) ?: "")
                }
                events.put(obj)
            }
        } finally {
            // The cursor is closed in finally, so an exception while reading a row still releases
            // it before eventsJson maps the exception to an error.
            cursor.close()
        }
        // Sorting happens after the cap, so it orders only the kept instances; the cursor order
        // decides which instances are kept.
        sortByStart(events)
        return JSONObject().apply {
            put("ok", true)
            put("events", events)
            put("truncated", truncated)
        }.toString()
    }

    /** 某日历的显示名（缓存于本次 eventsJson() 拼装内）。同一日历的事件会反复命中缓存，每个只查一次 ContentResolver。 */
    private fun calendarName(calId: Long, cache: MutableMap<Long, String>): String {
        // A cached empty name is returned as well, so a calendar whose lookup failed is not
        // queried again in the same call.
        cache[calId]?.let { return it }
        val name = try {
            // Looks up one Calendars row by id; a null cursor, a missing row or a null name all
            // give an empty string.
            context.contentResolver.query(
                ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calId),
                arrayOf(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME),
                null, null, null,
            )?.use { if (it.moveToFirst()) it.getString(0) ?: "" else "" } ?: ""
        } catch (e: Exception) {
            "" // 读不到就退化为空，不影响事件本身展示
        }
        cache[calId] = name
        return name
    }

    /** 日历数（给状态用）。 */
    private fun visibleCalendarCount(): Int {
        return try {
            // Counts every row the Calendars query returns, with no selection; a null cursor or
            // any exception gives 0.
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID),
                null, null, null,
            )?.use { it.count } ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /** 调起系统日历读权限框。 */
    override fun requestAccess() {
        if (isGranted) return // 已授予直接静默
        if (activity.isFinishing || activity.isDestroyed) return // Activity 已结束则不弹
        // The dialog is posted to the UI thread and this method returns at once. The grant result
        // is not reported here, so callers learn of it through a later status or events call. If
        // the Activity is not a CalendarShell, nothing is shown.
        activity.runOnUiThread {
            try {
                (activity as? CalendarShell)?.requestReadPermission()
            } catch (e: Exception) {
                Log.w(TAG, "弹日历权限框失败: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    companion object {
        /** 日历读权限的请求码。 */
        const val REQ_CALENDAR = 1002
        private const val TAG = "TimetableCalendar"
        private const val MAX_EVENTS = 500

        /**
         * Builds the shared error shape, e.g. err("denied") gives {"ok":false,"error":"denied"}.
         */
        private fun err(code: String): String =
            JSONObject().put("ok", false).put("error", code).toString()

        /**
         * Formats epoch milliseconds as an ISO-8601 UTC string through Instant.toString.
         */
        private fun instant(ms: Long): String = Instant.ofEpochMilli(ms).toString()

        /** 按开始时间、再按标题排序，原地写回。 */
        private fun sortByStart(arr: JSONArray) {
            // Copies the objects out, sorts them as plain text by the start string and then by
            // title, and writes them back by index, replacing each slot of the same array.
            val list = ArrayList<JSONObject>(arr.length())
            for (i in 0 until arr.length()) list.add(arr.getJSONObject(i))
            list.sortWith(compareBy<JSONObject>({ it.optString("start") }, { it.optString("title") }))
            for (i in list.indices) arr.put(i, list[i])
        }
    }
}
