package com.gartetro.app

/**
 * 系统日历只读源：本地服务的 /api/calendar/ 路由经它回 JSON 字符串。
 */
interface SystemCalendarSource {
    /** 读权限是否已授予。 */
    fun authorized(): Boolean

    /** 授权状态 JSON。 */
    fun statusJson(): String

    /** [fromMs, toMs] 内的日程 JSON。 */
    fun eventsJson(fromMs: Long, toMs: Long): String

    /** 请求读权限（弹系统框）。 */
    fun requestAccess()
}
