/*
 * Writes the repository's CSV export as UTF-8 to a document URI, then reports success or failure
 * to the callback on the main dispatcher.
 */
package tw.quaverio.telecom

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportDatabase(
    contentResolver: ContentResolver,
    destination: Uri,
    model: MainViewModel,
    onComplete: (Boolean) -> Unit,
) {
    // Any exception, including a destination that can't be opened, becomes false instead of
    // propagating.
    val success = runCatching {
        val stream = contentResolver.openOutputStream(destination)
            ?: error("Unable to open destination")
        stream.bufferedWriter(Charsets.UTF_8)
            .use { writer ->
                writer.write(model.stationDatabaseRepository.exportCsv())
            }
    }.isSuccess
    withContext(Dispatchers.Main) {
        onComplete(success)
    }
}
