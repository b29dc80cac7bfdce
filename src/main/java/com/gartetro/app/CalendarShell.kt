package com.gartetro.app

/**
 * 宿主 Activity 提供的日历读权限框钩子。
 *
 * 弹系统权限框必须由 Activity 执行，[AndroidSystemCalendar] 把"请求读权限"委托给
 * 实现此接口的宿主，这里就是这道委托面。
 */
interface CalendarShell {
    /** 弹出系统"读取日历"权限框。 */
    fun requestReadPermission()
}
