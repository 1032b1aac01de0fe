/*
 * Reads a UTF-8 CSV from a document URI into the repository and reports the outcome to the
 * callback on the main dispatcher.
 */
package tw.quaverio.telecom

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importDatabase(
    contentResolver: ContentResolver,
    source: Uri,
    model: MainViewModel,
    onComplete: (Boolean) -> Unit,
) {
    val success = runCatching {
        val csv = contentResolver.openInputStream(source)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { reader -> reader.readText() }
            ?: error("Unable to open source")
        // Success requires importCsv to return more than zero, and any exception also yields
        // false.
        model.stationDatabaseRepository.importCsv(csv) > 0
    }.getOrDefault(false)
    withContext(Dispatchers.Main) {
        onComplete(success)
    }
}
