package app.media.vast.model

import app.adview.vast.tracking.AdData

/**
 * One `<MediaFile>` of a VAST Linear creative. [streamUrl] is set to [url] when the file's
 * `delivery` is "streaming", and is null otherwise. Unknown sizes are 0.
 */
data class MediaFile(
    val url: String,
    val streamUrl: String?,
    val type: String?,
    val width: Int,
    val height: Int,
)

/**
 * The Linear creative's `<VideoClicks>`: where a click leads and the URLs to ping on a click.
 */
data class ClickInfo(
    val clickThrough: String?,
    val clickTrackings: List<String>,
)

/**
 * A parsed VAST InLine ad.
 *
 * [duration] is in milliseconds (0 when unknown). [trackingUrls] maps upper-cased event names
 * (START, FIRSTQUARTILE, ..., and IMPRESSION for the ad's impressions) to their URLs in document
 * order. A null [mediaFile] means there is nothing to play.
 */
data class VastAd(
    val mediaFile: MediaFile?,
    val duration: Long,
    val trackingUrls: Map<String, List<String>>,
    val clickInfo: ClickInfo?,
    val companion: AdData?,
)
