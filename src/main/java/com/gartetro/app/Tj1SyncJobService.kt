/*
 * Runs Tj1Sync on a fresh thread for each job, ignores every error, and always reports the job
 * finished without asking for a retry.
 */
package com.gartetro.app

import android.app.job.JobParameters
import android.app.job.JobService

class Tj1SyncJobService : JobService() {
  override fun onStartJob(params: JobParameters): Boolean {
    val ctx = applicationContext
    Thread {
      try {
        Tj1Sync.run(ctx)
      } catch (_: Throwable) {
      }
      jobFinished(params, false)
    }.start()
    // Returning true keeps the job alive until jobFinished is called.
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean = false
}
