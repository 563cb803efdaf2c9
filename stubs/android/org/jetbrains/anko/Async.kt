// Stand-in for the two anko calls this SDK makes (doAsync and Context.runOnUiThread): no registry
// here serves anko. doAsync runs its task on a shared background thread pool; runOnUiThread runs
// the block on the main thread (at once when already there).
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: T.() -> Unit): Future<*> = backgroundExecutor.submit { task() }

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
