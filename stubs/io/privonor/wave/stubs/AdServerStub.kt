package io.privonor.wave.stubs

import com.squareup.wire.GrpcStatus
import com.squareup.wire.ProtoAdapter
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.s2s_wrapper.service.v1.ClickRequest
import io.privonor.wave.api.s2s_wrapper.service.v1.ClickResponse
import io.privonor.wave.api.s2s_wrapper.service.v1.ViewRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Protocol
import okhttp3.Headers.Companion.headersOf
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.GzipSource
import okio.buffer
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the Privonor ad server (an ad service, not rebuilt): a local gRPC server on
 * 127.0.0.1 in h2c. It serves the ads registered with it per placement, answers S2S clicks and
 * views and event notices, takes GETs of raw tracker URLs on a second (HTTP/1.1) port, and records
 * everything it received.
 */
class AdServerStub : Closeable {
    private val grpc = MockWebServer()
    private val trackers = MockWebServer()
    private val ads = ConcurrentHashMap<String, MutableList<RequestAdResponse>>()

    val adRequests = CopyOnWriteArrayList<RequestAdRequest>()
    val events = CopyOnWriteArrayList<TrackRequest>()
    val clicks = CopyOnWriteArrayList<ClickRequest>()
    val views = CopyOnWriteArrayList<ViewRequest>()
    val trackerHits = CopyOnWriteArrayList<String>()

    /** The address to give the SDK as its server setting. */
    val url: String get() = "http://127.0.0.1:${grpc.port}/"

    fun start(): AdServerStub {
        val localhost = InetAddress.getByName("127.0.0.1")
        grpc.protocols = listOf(Protocol.H2_PRIOR_KNOWLEDGE)
        grpc.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = serve(request)
        }
        grpc.start(localhost, 0)
        trackers.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                trackerHits += request.path
                return MockResponse()
            }
        }
        trackers.start(localhost, 0)
        return this
    }

    /** A raw tracker URL on this server; its GETs are recorded by path in [trackerHits]. */
    fun trackerUrl(path: String): String = "http://127.0.0.1:${trackers.port}/$path"

    /**
     * Serves the ads of a placement in turn, one a request; the last one goes on being served.
     */
    fun register(vararg ad: RequestAdResponse) {
        ad.forEach { ads.getOrPut(it.placement.id) { CopyOnWriteArrayList() } += it }
    }

    private fun serve(request: RecordedRequest): MockResponse = try {
        when (request.path?.substringAfterLast('/')) {
            "RequestAd" -> {
                val adRequest = decode(RequestAdRequest.ADAPTER, request).also { adRequests += it }
                val served = ads[adRequest.placement_id]
                when {
                    served.isNullOrEmpty() -> status(GrpcStatus.NOT_FOUND, "no ad for placement ${adRequest.placement_id}")
                    else -> reply(RequestAdResponse.ADAPTER, if (served.size > 1) served.removeAt(0) else served[0])
                }
            }
            "Notify" -> {
                events += decode(TrackRequest.ADAPTER, request)
                reply(ProtoAdapter.EMPTY, Unit)
            }
            // A click resolves to the landing page that its URL names, or else to the URL itself.
            "Click" -> {
                val click = decode(ClickRequest.ADAPTER, request).also { clicks += it }
                val landing = click.url.toHttpUrlOrNull()?.queryParameter("landing")
                reply(ClickResponse.ADAPTER, ClickResponse(landing ?: click.url))
            }
            "View" -> {
                views += decode(ViewRequest.ADAPTER, request)
                reply(ProtoAdapter.EMPTY, Unit)
            }
            else -> status(GrpcStatus.UNIMPLEMENTED, "unknown method ${request.path}")
        }
    } catch (e: Exception) {
        status(GrpcStatus.INTERNAL, e.toString())
    }

    /** A gRPC message: a compression flag, a length, then the bytes, gzipped when flagged. */
    private fun <T> decode(adapter: ProtoAdapter<T>, request: RecordedRequest): T {
        val body = request.body
        val compressed = body.readByte().toInt() == 1
        val message = body.readByteArray(body.readInt().toLong())
        return adapter.decode(if (compressed) GzipSource(Buffer().write(message)).buffer().readByteArray() else message)
    }

    private fun <T> reply(adapter: ProtoAdapter<T>, message: T): MockResponse {
        val bytes = adapter.encode(message)
        return MockResponse()
            .setHeader("content-type", "application/grpc")
            .setBody(Buffer().writeByte(0).writeInt(bytes.size).write(bytes))
            .setTrailers(headersOf("grpc-status", "${GrpcStatus.OK.code}"))
    }

    private fun status(status: GrpcStatus, message: String) = MockResponse()
        .setHeader("content-type", "application/grpc")
        .setBody(Buffer())
        .setTrailers(headersOf("grpc-status", "${status.code}", "grpc-message", message))

    override fun close() {
        grpc.shutdown()
        trackers.shutdown()
    }
}
