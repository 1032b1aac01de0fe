/*
 * Reads a replay project from a content URI, decodes it and starts it in the view model, then
 * reports the result on the main thread.
 */
package tw.quaverio.telecom

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runReplayImport(
    contentResolver: ContentResolver,
    source: Uri,
    model: MainViewModel,
    sourceName: String,
    onComplete: (Boolean) -> Unit,
) {
    val imported = try {
        val bytes = contentResolver.openInputStream(source)?.use { it.readBytes() } ?: error("Unable to open source")
        // Archived bytes are unpacked by ReplayProjectArchive; other bytes are read as UTF-8 text.
        val project = ReplayProjectCodec.decodeProject(if (ReplayProjectArchive.isArchived(bytes)) ReplayProjectArchive.decode(bytes) else bytes.toString(Charsets.UTF_8))
        model.startImportedReplay(project, sourceName)
    } catch (e: Throwable) {
        // Any failure, including an unopenable source, reports false.
        false
    }
    withContext(Dispatchers.Main) { onComplete(imported) }
}
