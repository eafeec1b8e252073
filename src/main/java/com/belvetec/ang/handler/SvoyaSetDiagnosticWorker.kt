/*
 * Runs SvoyaSetDiagnostics.flush as a WorkManager job, reporting success when it returns true and
 * requesting a retry otherwise.
 */
package com.belvetec.ang.handler

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class SvoyaSetDiagnosticWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        return if (SvoyaSetDiagnostics.flush(applicationContext)) Result.success() else Result.retry()
    }
}
