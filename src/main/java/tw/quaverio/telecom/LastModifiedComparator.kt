/*
 * Orders files oldest first by lastModified milliseconds, and a missing file reports 0, so it
 * sorts first.
 */
package tw.quaverio.telecom

import java.io.File

private class LastModifiedComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int =
        compareValues(left.lastModified(), right.lastModified())
}
