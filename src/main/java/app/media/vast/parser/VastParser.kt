/*
 * Turns VAST XML into a VastAd in two passes. First readTree builds a small Node tree of the whole
 * document. Then parse walks it from the root's first Ad to its InLine and the first Creative
 * holding a Linear, reading media files, duration, tracking URLs, video clicks and the first
 * usable companion. Namespaces are processed, so lookups match local names. Any missing step
 * returns the shared EMPTY result.
 */
package app.media.vast.parser

import android.util.Xml
import app.adview.vast.tracking.AdData
import app.media.vast.model.ClickInfo
import app.media.vast.model.MediaFile
import app.media.vast.model.VastAd
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.StringReader
import java.util.Locale

/**
 * Parses the first `<Ad>` of a VAST 2, 3 or 4 document into a [VastAd].
 *
 * Only InLine ads are read; a Wrapper ad, a document without an InLine Linear or malformed XML
 * gives an empty [VastAd] (null media file), never an exception. The file to play is chosen by
 * [mediaPicker] among all of the Linear's media files.
 */
class VastParser(private val mediaPicker: MediaPicker) {

    fun parse(xml: String): VastAd {
        // Only XmlPullParserException and IOException become null here; readTree also returns null
        // for a document with no element, and the elvis sends both to EMPTY.
        val root = try {
            readTree(xml)
        } catch (e: XmlPullParserException) {
            null
        } catch (e: IOException) {
            null
        } ?: return EMPTY

        // child takes the first match, so only the first Ad is read; an Ad holding a Wrapper has
        // no InLine child and ends here.
        val inLine = root.child("Ad")?.child("InLine") ?: return EMPTY
        val creatives = inLine.child("Creatives")?.children("Creative").orEmpty()
        // The Linear may sit in any Creative, and the first Creative that has one wins, while
        // companions are searched across all creatives.
        val linear = creatives.firstNotNullOfOrNull { it.child("Linear") } ?: return EMPTY

        val mediaFiles = linear.child("MediaFiles")?.children("MediaFile").orEmpty()
            .mapNotNull(::toMediaFile)

        return VastAd(
            mediaFile = mediaPicker.pick(mediaFiles),
            duration = parseDuration(linear.child("Duration")?.text),
            trackingUrls = trackingUrls(inLine, linear),
            clickInfo = clickInfo(linear),
            companion = companion(creatives),
        )
    }

    private fun toMediaFile(node: Node): MediaFile? {
        val url = node.text
        // A MediaFile with empty or whitespace-only text is dropped; a size that is missing or not
        // an integer becomes 0, e.g. width="1280" height="abc" gives 1280×0.
        if (url.isEmpty()) return null
        val streaming = node.attr("delivery").equals("streaming", ignoreCase = true)
        return MediaFile(
            url = url,
            streamUrl = if (streaming) url else null,
            type = node.attr("type"),
            width = node.attr("width")?.toIntOrNull() ?: 0,
            height = node.attr("height")?.toIntOrNull() ?: 0,
        )
    }

    /**
     * Impression URLs go under IMPRESSION first, then each Tracking under its upper-cased event,
     * e.g. event="firstQuartile" lands under FIRSTQUARTILE. Keys keep first-seen order and lists
     * keep document order, repeats included. Empty URLs and blank events are skipped, so an event
     * with only empty URLs gets no key.
     */
    private fun trackingUrls(inLine: Node, linear: Node): Map<String, List<String>> {
        val urls = LinkedHashMap<String, MutableList<String>>()
        fun add(event: String, url: String) {
            if (url.isNotEmpty()) urls.getOrPut(event) { mutableListOf() }.add(url)
        }
        inLine.children("Impression").forEach { add(IMPRESSION, it.text) }
        linear.child("TrackingEvents")?.children("Tracking").orEmpty().forEach { tracking ->
            val event = tracking.attr("event")?.trim()
            if (!event.isNullOrEmpty()) add(event.uppercase(Locale.ROOT), tracking.text)
        }
        return urls
    }

    private fun clickInfo(linear: Node): ClickInfo? {
        // Without VideoClicks there is no ClickInfo; with it, a missing or empty ClickThrough is
        // null and empty ClickTracking URLs are dropped.
        val clicks = linear.child("VideoClicks") ?: return null
        return ClickInfo(
            clickThrough = clicks.child("ClickThrough")?.text?.ifEmpty { null },
            clickTrackings = clicks.children("ClickTracking").map { it.text }.filter { it.isNotEmpty() },
        )
    }

    private fun companion(creatives: List<Node>): AdData? {
        // The companion used is the first one, across all creatives, with a StaticResource or an
        // HTMLResource; companions with neither are passed over.
        val companion = creatives
            .flatMap { it.child("CompanionAds")?.children("Companion").orEmpty() }
            .firstOrNull { it.child("StaticResource") != null || it.child("HTMLResource") != null }
            ?: return null

        // The image is the first StaticResource whose creativeType is missing or starts with
        // image/, so a companion with only a non-image static resource gets a null imageUri.
        val image = companion.children("StaticResource").firstOrNull { resource ->
            val type = resource.attr("creativeType")?.trim()
            type.isNullOrEmpty() || type.startsWith("image/", ignoreCase = true)
        }
        val trackers = LinkedHashMap<String, String>()
        companion.child("TrackingEvents")?.children("Tracking").orEmpty().forEach { tracking ->
            val event = tracking.attr("event")?.trim()
            if (!event.isNullOrEmpty() && tracking.text.isNotEmpty()) {
                // putIfAbsent keeps only the first URL per event, unlike the video's tracking
                // lists, which keep every URL.
                trackers.putIfAbsent(event.uppercase(Locale.ROOT), tracking.text)
            }
        }
        return AdData(
            imageUri = image?.text?.ifEmpty { null },
            htmlResource = companion.child("HTMLResource")?.text?.ifEmpty { null },
            clickThroughUrl = companion.child("CompanionClickThrough")?.text?.ifEmpty { null },
            clickTrackingUrl = companion.children("CompanionClickTracking")
                .map { it.text }.firstOrNull { it.isNotEmpty() },
            trackers = trackers,
        )
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" to milliseconds; 0 when absent or unreadable. */
    private fun parseDuration(text: String?): Long {
        // Needs exactly three colon-separated parts, each of up to nine ASCII digits, and at most
        // one dot in the seconds; anything else, such as a sign or inner spaces, gives 0.
        val parts = text?.trim()?.split(':') ?: return 0
        if (parts.size != 3) return 0
        val seconds = parts[2].split('.')
        if (seconds.size > 2) return 0
        val hours = parts[0].digitsOrNull() ?: return 0
        val minutes = parts[1].digitsOrNull() ?: return 0
        val wholeSeconds = seconds[0].digitsOrNull() ?: return 0
        val millis = if (seconds.size == 2) {
            val fraction = seconds[1]
            if (fraction.isEmpty() || fraction.any { !it.isDigit() }) return 0
            // The fraction becomes milliseconds by padding or cutting to three digits: ".5" gives
            // 500 and ".1234" gives 123, so "00:01:30.5" gives ((0*60+1)*60+30)*1000+500 = 90500.
            fraction.padEnd(3, '0').take(3).toLong()
        } else {
            0L
        }
        return ((hours * 60 + minutes) * 60 + wholeSeconds) * 1000 + millis
    }

    /**
     * The nine-digit limit keeps the sum below from overflowing, and the digit check rejects the
     * signs that toLong would accept.
     */
    private fun String.digitsOrNull(): Long? =
        if (isNotEmpty() && length <= 9 && all { it in '0'..'9' }) toLong() else null

    /** Reads the whole document into a small element tree; returns its root element, if any. */
    private fun readTree(xml: String): Node? {
        val parser = Xml.newPullParser()
        // With namespaces processed, parser.name is the local name, so a prefixed Ad element still
        // matches child("Ad").
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(StringReader(xml))

        var root: Node? = null
        val open = ArrayDeque<Node>()
        var event = parser.next()
        // The open deque is a stack: each START_TAG is added to the element on top, or becomes
        // root when none is open, and is pushed; each END_TAG pops. next reports CDATA sections as
        // TEXT, so a URL in CDATA is read like plain text.
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val attrs = HashMap<String, String>()
                    for (i in 0 until parser.attributeCount) {
                        attrs[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    }
                    val node = Node(parser.name, attrs)
                    val parent = open.lastOrNull()
                    if (parent != null) parent.nodes.add(node) else root = node
                    open.addLast(node)
                }
                // Text goes only to the innermost open element, so a parent's text leaves out its
                // children's, and pieces split by child tags are joined.
                XmlPullParser.TEXT -> open.lastOrNull()?.rawText?.append(parser.text)
                XmlPullParser.END_TAG -> open.removeLast()
            }
            event = parser.next()
        }
        return root
    }

    /** An XML element: local name, attributes, child elements and its own text. */
    private class Node(val name: String, private val attrs: Map<String, String>) {
        val nodes = mutableListOf<Node>()
        val rawText = StringBuilder()

        /**
         * Trimming drops the newlines and indentation around a URL.
         */
        val text: String get() = rawText.toString().trim()

        fun attr(name: String): String? = attrs[name]

        fun child(name: String): Node? = nodes.firstOrNull { it.name == name }

        fun children(name: String): List<Node> = nodes.filter { it.name == name }
    }

    private companion object {
        const val IMPRESSION = "IMPRESSION"
        /**
         * One shared result for every failed or partial parse: no media file, duration 0, no
         * trackers, clicks or companion.
         */
        val EMPTY = VastAd(null, 0, emptyMap(), null, null)
    }
}
