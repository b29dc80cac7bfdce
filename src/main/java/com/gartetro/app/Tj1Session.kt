/*
 * Keeps the school session id in the private tj1 preferences. load treats missing and blank values
 * alike as null, and save writes asynchronously through apply.
 */
package com.gartetro.app

import android.content.Context

/** 保存的学校会话 id（X-Token），后台同步用；存在 SharedPreferences。 */
object Tj1Session {
    private const val PREFS = "tj1"
    private const val KEY_SID = "sid"

    /** 没有或为空白时返回 null。 */
    fun load(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SID, null)?.takeIf { it.isNotBlank() }

    fun save(ctx: Context, sid: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SID, sid).apply()
    }
}
