/*
 * Converts project JSON to GZIP-compressed UTF-8 bytes and back, and recognises archived bytes by
 * the two-byte GZIP header.
 */
package tw.quaverio.telecom

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object ReplayProjectArchive {
    const val mimeType = "application/vnd.telezhen.replay+zlog"

    // Checks for the GZIP magic header.
    fun isArchived(bytes: ByteArray): Boolean {
        // Inputs shorter than two bytes are never treated as archives.
        return bytes.size >= 2 &&
            bytes[0] == 0x1F.toByte() &&
            bytes[1] == 0x8B.toByte()
    }

    fun encode(projectJson: String): ByteArray {
        return ByteArrayOutputStream().use { output ->
            OutputStreamWriter(GZIPOutputStream(output), Charsets.UTF_8).buffered().use { writer ->
                writer.write(projectJson)
            }
            // Read only after the writer's use block has closed the GZIP stream, which writes its
            // trailer; reading earlier would give an incomplete archive.
            output.toByteArray()
        }
    }

    fun decode(bytes: ByteArray): String {
        return InputStreamReader(
            GZIPInputStream(ByteArrayInputStream(bytes)),
            Charsets.UTF_8,
        ).buffered().use { reader -> reader.readText() }
    }
}
