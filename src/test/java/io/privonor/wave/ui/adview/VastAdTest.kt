/*
 * Runs VAST video interstitials end to end under Robolectric. Each test registers markup with the
 * stub ad server and loads it through the public SDK calls. Most tests then show the ad and fire
 * the shadow VideoView's prepared, completion or error callbacks by hand. They check the views,
 * the listener messages and the tracking the server received. show must run before play, since
 * play reads the player of the activity show builds.
 */
package io.privonor.wave.ui.adview

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView
import app.core.SdkInstance
import io.privonor.wave.PrivonorWave
import io.privonor.wave.R
import io.privonor.wave.ad
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.EventName
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.await
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.startSdk
import io.privonor.wave.stubs.AdServerStub
import io.privonor.wave.ui.vast.ui.VastPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class VastAdTest {
    private lateinit var server: AdServerStub
    private lateinit var sdk: SdkInstance
    /**
     * Listener callbacks as text such as "shown" or "error <message>". The copy-on-write list lets
     * await poll it while callbacks append.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = object : PrivonorAdShowListener {
        override fun onShow() { heard += "shown" }
        override fun onClose() { heard += "closed" }
        override fun onError(exception: Exception) { heard += "error ${exception.message}" }
    }

    /**
     * A VAST 3.0 inline ad with a 10-second video and one companion, whose given markup sits ahead
     * of its creativeView tracking. Every tracker comes from server.trackerUrl(name), and the
     * tests look for its hit as "/" plus the name, so trackerUrl("q1") is checked as "/q1".
     */
    private fun vast(companion: String) = """<?xml version="1.0" encoding="UTF-8"?>
        <VAST version="3.0"><Ad id="v1"><InLine><AdSystem>Privonor</AdSystem><AdTitle>Zoo</AdTitle>
        <Impression><![CDATA[${server.trackerUrl("impression")}]]></Impression>
        <Creatives><Creative><Linear><Duration>00:00:10</Duration>
          <TrackingEvents>
            <Tracking event="start">${server.trackerUrl("start")}</Tracking>
            <Tracking event="firstQuartile">${server.trackerUrl("q1")}</Tracking>
            <Tracking event="midpoint">${server.trackerUrl("q2")}</Tracking>
            <Tracking event="thirdQuartile">${server.trackerUrl("q3")}</Tracking>
            <Tracking event="mute">${server.trackerUrl("mute")}</Tracking>
            <Tracking event="skip">${server.trackerUrl("skip")}</Tracking>
          </TrackingEvents>
          <VideoClicks><ClickThrough>https://shop.example/video</ClickThrough></VideoClicks>
          <MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="1280" height="720">$VIDEO</MediaFile></MediaFiles>
        </Linear></Creative>
        <Creative><CompanionAds><Companion width="320" height="480">$companion
          <TrackingEvents><Tracking event="creativeView">${server.trackerUrl("companion")}</Tracking></TrackingEvents>
        </Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>"""

    private val imageCompanion get() = """<StaticResource creativeType="image/png">https://cdn.example/end.png</StaticResource>
        <CompanionClickThrough>https://click.example/c?landing=https://shop.example/end</CompanionClickThrough>
        <CompanionClickTracking>${server.trackerUrl("endclick")}</CompanionClickTracking>"""

    @Before
    fun setUp() {
        startSdk().let { (s, i) -> server = s; sdk = i }
    }

    @After
    fun tearDown() = server.close()

    /**
     * Robolectric only records the intent that showAd starts, so the ad activity is built here
     * from that intent. This returns once the listener has heard "shown".
     */
    private fun show(adm: String): ActivityController<WaveAdViewActivity> {
        server.register(ad("v1", PlacementType.VIDEO_INTERSTITIAL, adm = adm))
        PrivonorWave.loadAd("v1", listener)
        await { sdk.metadataRepository.getCachedAd("v1", PlacementType.VIDEO_INTERSTITIAL) != null }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PrivonorWave.showAd(host, "v1")
        val controller = Robolectric.buildActivity(WaveAdViewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        await { "shown" in heard }
        return controller
    }

    /**
     * The !! makes a missing view fail the test at once.
     */
    private fun <T : View> ActivityController<WaveAdViewActivity>.view(id: Int): T = get().findViewById(id)!!

    /**
     * The shadow VideoView plays nothing, so this checks its path, gives it a 10000 ms duration
     * and fires its prepared callback by hand. The tests then move playback with seekTo.
     */
    private fun play(controller: ActivityController<WaveAdViewActivity>): VideoView {
        val videoView = controller.view<VastPlayer>(R.id.video_player).videoView
        assertEquals(VIDEO, shadowOf(videoView).videoPath)
        shadowOf(videoView).setDuration(10000)
        shadowOf(videoView).onPreparedListener.onPrepared(mediaPlayer())
        return videoView
    }

    /**
     * ShadowMediaPlayer needs media info registered for a source before setDataSource and prepare.
     * Here that is 10000 ms long with no preparation delay, matching the VideoView.
     */
    private fun mediaPlayer() = MediaPlayer().apply {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), ShadowMediaPlayer.MediaInfo(10000, 0))
        setDataSource(VIDEO)
        prepare()
    }

    private fun events() = server.events.map { it.event_name }

    @Test
    fun theVideoTracksStartAndQuartilesOnceAsItPlaysAndShowsProgress() {
        val controller = show(vast(imageCompanion))
        val videoView = play(controller)
        // With 10000 ms the quartiles fall at 2500, 5000 and 7500. 2600 passes the first, and 2700
        // passes it again without a second report. 5100 and 7600 pass the next two, and 9000
        // passes none. Each step waits for the progress bar to show its position.
        for (position in listOf(0, 2600, 2700, 5100, 7600, 9000)) {
            videoView.seekTo(position)
            await { controller.view<ProgressBar>(R.id.progress).progress == position }
        }
        await { server.trackerHits.containsAll(listOf("/start", "/q1", "/q2", "/q3")) }
        // Comparing the filtered list checks both the order of the four events and that each came
        // exactly once.
        assertEquals(listOf(EventName.START, EventName.FIRST_QUARTILE, EventName.MIDPOINT, EventName.THIRD_QUARTILE),
            events().filter { it in setOf(EventName.START, EventName.FIRST_QUARTILE, EventName.MIDPOINT, EventName.THIRD_QUARTILE) })
        assertEquals(10000, controller.view<ProgressBar>(R.id.progress).max)
    }

    @Test
    fun muteSkipAndTheImageEndCardWithItsClickThrough() {
        val controller = show(vast(imageCompanion))
        val videoView = play(controller)
        val mute = controller.view<ImageView>(R.id.mute)
        mute.performClick()
        // The first click mutes and shows the unmute icon, and the second restores the mute icon.
        // The server must then receive both MUTE and UNMUTE.
        assertEquals(R.drawable.privonor_btn_unmute_white, shadowOf(mute.drawable).createdFromResId)
        mute.performClick()
        assertEquals(R.drawable.privonor_btn_mute_24, shadowOf(mute.drawable).createdFromResId)
        await { events().containsAll(listOf(EventName.MUTE, EventName.UNMUTE)) }

        // Skipping stops playback, shows the image end card, reports SKIP and hits the companion's
        // creativeView tracker.
        controller.view<View>(R.id.skip_video).performClick()
        assertTrue(!videoView.isPlaying)
        val endCard = controller.view<ImageView>(R.id.ad_image_holder)
        assertEquals(View.VISIBLE, endCard.visibility)
        await { EventName.SKIP in events() && "/companion" in server.trackerHits }

        endCard.performClick()
        var opened: Intent? = null
        // The intent is kept inside the wait because nextStartedActivity takes it off
        // Robolectric's queue.
        await { shadowOf(controller.get()).nextStartedActivity?.also { opened = it } != null }
        assertEquals("https://shop.example/end", opened!!.dataString)
        await { "/endclick" in server.trackerHits }

        controller.view<View>(R.id.close).performClick()
        await { "closed" in heard }
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun completionMovesToAnHtmlEndCard() {
        val controller = show(vast("<HTMLResource><![CDATA[<p>Visit the zoo</p>]]></HTMLResource>"))
        val videoView = play(controller)
        shadowOf(videoView).onCompletionListener.onCompletion(mediaPlayer())
        await { "<p>Visit the zoo</p>" in (shadowOf(sdk.mraidEngine.webView).lastLoadDataWithBaseURL?.data ?: "") }
        assertEquals(View.VISIBLE, sdk.mraidEngine.webView!!.visibility)
    }

    @Test
    fun aPlaybackErrorStopsTheVideoAndAnImageWinsOverHtmlOnTheEndCard() {
        // The companion holds both an image and HTML. After the error, the cleared quartile timer
        // and the visible image show that the image is chosen.
        val controller = show(vast(imageCompanion + "<HTMLResource><![CDATA[<p>Visit the zoo</p>]]></HTMLResource>"))
        val player = controller.view<VastPlayer>(R.id.video_player)
        shadowOf(play(controller)).onErrorListener.onError(mediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals(null, player.quartileTimer)
        assertEquals(View.VISIBLE, controller.view<ImageView>(R.id.ad_image_holder).visibility)
    }

    @Test
    fun malformedVastIsAnErrorAndNoAdIsShown() {
        // The markup stops after InLine, so loading fails.
        server.register(ad("v2", PlacementType.VIDEO_INTERSTITIAL, adm = "<VAST version=\"3.0\"><Ad><InLine>"))
        PrivonorWave.loadAd("v2", listener)
        await { heard.isNotEmpty() }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PrivonorWave.showAd(host, "v2")
        // One error comes from the failed load and one from showAd, which finds no ad; no activity
        // is started.
        await { heard.size == 2 }
        assertEquals(listOf("error Unable to load VAST ad", "error No ad is loaded for v2"), heard)
        assertEquals(null, shadowOf(host).nextStartedActivity)
    }

    private companion object {
        const val VIDEO = "https://cdn.example/zoo.mp4"
    }
}
