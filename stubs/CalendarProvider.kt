/*
 * 替身：系统日历的 ContentProvider（authority com.android.calendar），只读。
 * 从一个 JSON 文件回答 CalendarContract.Instances（按 URI 里的 begin/end 过滤）和 Calendars 查询。
 * 文件的键就是列名：{"calendars":[{"_id":1,"calendar_displayName":"…"}],
 *   "instances":[{"event_id":1,"title":"…","begin":毫秒,"end":毫秒,"allDay":0,"calendar_id":1,"eventLocation":"…"}]}
 */
package com.gartetro.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric

class CalendarProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val data = JSONObject(source!!.readText(Charsets.UTF_8))
        val seg = uri.pathSegments
        val rows = data.optJSONArray(if (seg[0] == "instances") "instances" else "calendars")
        // Selection, args and sort are ignored here, unlike the system calendar provider, which
        // applies them; a null projection gives only _ID, whereas the system provider returns all
        // columns.
        val columns = projection ?: arrayOf(CalendarContract.Calendars._ID)
        val cursor = MatrixCursor(columns)
        for (i in 0 until (rows?.length() ?: 0)) {
            val row = rows!!.getJSONObject(i)
            val keep = when {
                seg[0] == "instances" -> row.optLong("begin") < seg[3].toLong() && row.optLong("end") > seg[2].toLong()
                seg.size > 1 -> row.optLong("_id") == seg[1].toLong()
                else -> true
            }
            if (keep) cursor.addRow(columns.map { row.opt(it) })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private var source: File? = null

        /** 在 Robolectric 里注册到 com.android.calendar，读 file。 */
        fun register(file: File) {
            source = file
            Robolectric.buildContentProvider(CalendarProvider::class.java).create(CalendarContract.AUTHORITY)
        }
    }
}
