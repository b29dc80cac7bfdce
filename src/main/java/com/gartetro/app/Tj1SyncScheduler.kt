/*
 * Registers one persisted periodic job that runs Tj1SyncJobService every 15 minutes whenever any
 * network is available.
 */
package com.gartetro.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object Tj1SyncScheduler {
  private const val JOB_ID = 9101

  fun schedule(ctx: Context) {
    val js = ctx.getSystemService(JobScheduler::class.java) ?: return
    // If the job is already pending, the call returns early, so repeated calls never replace the
    // existing schedule.
    if (js.getPendingJob(JOB_ID) != null) return
    val info = JobInfo.Builder(JOB_ID, ComponentName(ctx, Tj1SyncJobService::class.java))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPersisted(true)
      .setPeriodic(15 * 60 * 1000L)
      .build()
    // A scheduling failure is ignored, leaving no job.
    try {
      js.schedule(info)
    } catch (_: Exception) {
    }
  }
}
