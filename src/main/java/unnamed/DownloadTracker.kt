/*
 * Waits for the app-update download: asks DownloadManager about the download with the given id
 * until it ends, and gives whether it succeeded.
 */
package unnamed

import android.app.DownloadManager
import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay

class DownloadTracker {
    fun awaitDownload(manager: DownloadManager, id: Long, cont: Continuation<Any?>): Any? =
        CoroutineHelpers.suspendCall(cont) { await(manager, id) }

    suspend fun await(manager: DownloadManager, id: Long): Boolean {
        while (true) {
            // A download that is no longer listed counts as failed.
            val status = manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                else DownloadManager.STATUS_FAILED
            }
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> return true
                DownloadManager.STATUS_FAILED -> return false
            }
            delay(POLL_MILLIS)
        }
    }

    companion object {
        const val POLL_MILLIS = 500L
        @JvmField val shared = DownloadTracker()
    }
}
