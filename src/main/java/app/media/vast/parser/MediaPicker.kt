package app.media.vast.parser

import app.media.vast.model.MediaFile

/**
 * Chooses which of a Linear's media files to play.
 *
 * Among MP4 files (type video/mp4, or no type given) it takes the largest whose area
 * (width × height) is at most that of 1920×1080, or else the smallest one. With no MP4 file it
 * takes the first file of any type, and with no file at all it returns null.
 */
class MediaPicker {

    fun pick(mediaFiles: List<MediaFile>): MediaFile? {
        val mp4 = mediaFiles.filter { isMp4(it.type) }
        if (mp4.isEmpty()) return mediaFiles.firstOrNull()
        return mp4.filter { area(it) <= MAX_AREA }.maxByOrNull(::area)
            ?: mp4.minByOrNull(::area)
    }

    private fun isMp4(type: String?): Boolean =
        type.isNullOrBlank() || type.trim().equals(MP4, ignoreCase = true)

    private fun area(file: MediaFile): Long =
        file.width.coerceAtLeast(0).toLong() * file.height.coerceAtLeast(0).toLong()

    private companion object {
        const val MP4 = "video/mp4"
        const val MAX_AREA = 1920L * 1080L
    }
}
