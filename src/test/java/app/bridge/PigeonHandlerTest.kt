/*
 * Tests each job of PigeonHandler under Robolectric; every handler is built from a number and a
 * delegate, and the small delegates append what they receive to the list got, which each test then
 * compares in order. Image tests draw real frames on an ImageReader and pass them through
 * reflective proxies, so closing a buffered image really frees a slot in the reader. Channel tests
 * read back the InstanceManager and the replies, and logging checks read ShadowLog by tag.
 */
package app.bridge

import android.graphics.PixelFormat
import android.location.Location
import android.location.LocationRequest
import android.media.ImageReader
import android.view.View
import android.webkit.WebStorage
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import common.Closer
import common.MessageReply
import errors.LocationError
import futures.RequestEvent
import geolocation.LocationSink
import locationservice.LocationCallback
import locationservice.LocationStream
import locationservice.MethodResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import resources.ResourceHandle
import session.CaptureSession
import settings.LocationEvent
import settings.SettingsResult
import settings.SettingsStates
import sink.ErrorSink
import sink.ValueSink
import tasks.CompletedTask
import workaround.WaitForRepeatingRequest
import zsl.ZslControl
import zslbuffer.ZslProcessor
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

/**
 * CameraX's image reader over a real [ImageReader]. Robolectric's images have no planes for CameraX's
 * own image proxy to read, so each is handed on as an [ImageProxy] that can only close it.
 */
fun imageReaderProxy(reader: ImageReader): ImageReaderProxy = proxy {
    // Whatever method the handler calls on this reader proxy, it acquires the reader's latest
    // image, and null when none is ready. The wrapped ImageProxy allows only close, which closes
    // the real image; any other call fails the check.
    reader.acquireLatestImage()?.let { image -> proxy<ImageProxy> { check(it.name == "close"); image.close() } }
}

/**
 * The returned object implements interface T, and every method call on it is answered by
 * call(method) with the arguments ignored; reified T is what lets T::class.java name the
 * interface.
 */
private inline fun <reified T> proxy(crossinline call: (Method) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> call(method) } as T

/** A task that has completed, with or without success, and its [result]. */
fun task(succeeded: Boolean, result: Any?) = object : CompletedTask {
    override fun succeeded() = succeeded
    override fun result() = result
}

/** One test a job of [PigeonHandler], with small delegates that record what they get. */
@RunWith(RobolectricTestRunner::class)
class PigeonHandlerTest {
    /**
     * JUnit makes a new test object for each test method, so got starts empty in every test.
     */
    private val got = mutableListOf<Any?>()
    /**
     * Channel replies land in got as well, so a test can read them back by index.
     */
    private val reply = object : MessageReply { override fun reply(reply: Any?) { got += reply } }

    @Test
    fun matchesAnyClassMatchesAnInstanceOfAGivenClass() {
        val view = View(RuntimeEnvironment.getApplication())
        // With String and View given, the view matches through View; with no classes given,
        // nothing can match.
        assertTrue(PigeonHandler(0, arrayOf(String::class.java, View::class.java)).matchesAnyClass(view))
        assertFalse(PigeonHandler(0, arrayOf<Class<*>>()).matchesAnyClass(view))
    }

    /** Draws a frame on [reader]'s surface and tells [handler] of it, as the image reader does. */
    private fun frame(reader: ImageReader, handler: PigeonHandler) {
        // Locking and posting an empty canvas queues one frame, so the reader has an image to
        // acquire.
        reader.surface.run { unlockCanvasAndPost(lockCanvas(null)) }
        handler.onImageAvailable(imageReaderProxy(reader))
    }

    @Test
    fun imageListenerFillsTheBufferAndLogsAFullReader() {
        val reader = ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, 2)
        val buffer = ZslProcessor(2)
        val handler = PigeonHandler(0, ZslControl(buffer))
        // The reader holds at most two images and the buffer keeps both, so the third frame finds
        // none free: acquireLatestImage throws IllegalStateException once maxImages images are
        // held, and exactly one log line under ZslControlImpl is expected.
        repeat(3) { frame(reader, handler) }
        assertEquals(2, buffer.queue.size)
        assertTrue(ShadowLog.getLogsForTag("ZslControlImpl").single().msg.contains("IllegalStateException"))
    }

    @Test
    fun fullBufferClosesItsOldestImage() {
        val reader = ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, 2)
        val buffer = ZslProcessor(1)
        val handler = PigeonHandler(0, ZslControl(buffer))
        // With capacity 1, the second frame evicts and closes the first image, which gives the
        // reader back a slot.
        frame(reader, handler)
        val oldest = buffer.queue.single()
        frame(reader, handler)
        assertNotSame(oldest, buffer.queue.single())
        // The closed image frees its place: a third frame is acquired and nothing is logged.
        frame(reader, handler)
        assertEquals(1, buffer.queue.size)
        // No log line shows that the third frame found a free slot in the reader.
        assertTrue(ShadowLog.getLogsForTag("ZslControlImpl").isEmpty())
    }

    @Test
    fun webStorageCreationRegistersTheInstanceOnce() {
        val manager = InstanceManager()
        val handler = PigeonHandler(5, WebStorageApi(Registrar(manager)))
        // A successful creation replies with a one-element list holding null.
        handler.onMessage(listOf(1L), reply)
        assertEquals(listOf(null), got.single())
        val first = manager.instances[1L]
        assertTrue(first is WebStorage)
        handler.onMessage(listOf(1L), reply)
        // The failed reply is a list whose first element is the exception's simple class name and
        // whose third holds the cause and stack trace.
        val error = got[1] as List<*>
        assertEquals("IllegalArgumentException", error[0])
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
        // addInstance refuses the duplicate before storing, so the first WebStorage stays under 1.
        assertSame(first, manager.instances[1L])
        // An Int identifier instead of a Long throws ClassCastException out of onMessage, and no
        // reply is sent, so got still holds two.
        assertThrows(ClassCastException::class.java) { handler.onMessage(listOf(2), reply) }
        assertEquals(2, got.size)
    }

    @Test
    fun proxyCreationRegistersAProxyInstance() {
        val manager = InstanceManager()
        val api = ProxyApi(Registrar(manager))
        PigeonHandler(0, api).onMessage(listOf(7L), reply)
        assertEquals(listOf(null), got.single())
        assertSame(api, (manager.instances[7L] as ProxyInstance).api)
    }

    @Test
    fun resultsReachTheirDelegates() {
        val request = LocationRequest.Builder(1000).build()
        // The result passed in is not used; the stream is expected to request updates again with
        // its own updateRequest.
        PigeonHandler(13, object : LocationStream {
            override val updateRequest = request
            override fun requestUpdates(request: LocationRequest) { got += request }
        }).onResult("ignored")
        val location = Location("gps")
        PigeonHandler(14, object : LocationSink {
            override fun onLocation(location: Location) { got += location }
            override fun onError(error: LocationError) { got += error }
        }).onResult(location)
        PigeonHandler(21, object : ValueSink { override fun accept(value: Any?) { got += "accept $value" } }).onResult(1)
        // The number 0 is paired with many kinds of delegate across these tests, and the
        // delegate's type alone tells them apart.
        PigeonHandler(0, object : ResultHandler { override fun handle(result: Any?) { got += "handle $result" } }).onResult(2)
        assertEquals(listOf(request, location, "accept 1", "handle 2"), got)
    }

    @Test
    fun errorsReachTheirSinks() {
        // Whatever the exception says, the location sink gets errorWhileAcquiringPosition.
        PigeonHandler(15, object : LocationSink {
            override fun onLocation(location: Location) { got += location }
            override fun onError(error: LocationError) { got += error }
        }).onError(Exception("lost"))
        val sink = PigeonHandler(0, object : ErrorSink { override fun report(message: String) { got += message } })
        sink.onError(Exception("boom"))
        // With no message, the sink gets the exception's toString, which is just its class name.
        sink.onError(Exception())
        assertEquals(listOf(LocationError.errorWhileAcquiringPosition, "boom", "java.lang.Exception"), got)
    }

    @Test
    fun newInstanceRepliesReportFailuresUnderTheirTypeName() {
        // Number 5 is left out because it is the WebStorage creation job tested above; every other
        // number names the type whose failures are logged.
        val names = listOf(0 to "WebResourceError", 1 to "WebResourceRequest", 2 to "WebResourceResponse",
            3 to "WebSettings", 4 to "WebStorage", 6 to "WebView", 7 to "WebViewClient", 9 to "WebViewPoint",
            8 to "X509Certificate")
        for ((type, name) in names) {
            val results = mutableListOf<Result<Unit>>()
            val handler = PigeonHandler(type, CallbackHolder { results += it })
            handler.reply(listOf("code", "message", "details"))
            // A null reply becomes a channel-error whose message ends with the type name and
            // pigeon_newInstance.
            handler.reply(null)
            // A list holding one null is a success, so no callback is made and results stays at
            // two.
            handler.reply(listOf(null))
            val sent = results[0].exceptionOrNull() as BridgeError
            assertEquals(listOf("code", "message", "details"), listOf(sent.code, sent.message, sent.details))
            val channel = results[1].exceptionOrNull() as BridgeError
            assertEquals("channel-error", channel.code)
            assertTrue(channel.message!!.endsWith(".$name.pigeon_newInstance'."))
            assertEquals(2, results.size)
            // Each type logs under its own tag, so counts from earlier loop passes do not mix in.
            assertEquals(2, ShadowLog.getLogsForTag(name).size)
        }
    }

    @Test
    fun locationServicesCheckReportsUsableProviders() {
        val handler = PigeonHandler(12, LocationCallback(object : MethodResult {
            override fun success(value: Any?) { got += value }
            override fun error(code: String, message: String?, details: Any?) { got.add(listOf(code, message, details)) }
        }))
        // A failed task and a successful one without a result both report locationServicesDisabled
        // as code, its description as message, and null details.
        handler.onComplete(task(false, LocationEvent(SettingsResult(SettingsStates(true, true)))))
        handler.onComplete(task(true, null))
        // When no provider states were read, the check succeeds with false; with only the network
        // provider usable, it succeeds with true.
        handler.onComplete(task(true, LocationEvent(SettingsResult(null))))
        handler.onComplete(task(true, LocationEvent(SettingsResult(SettingsStates(false, true)))))
        val disabled = listOf("locationServicesDisabled", LocationError.locationServicesDisabled.description(), null)
        assertEquals(listOf(disabled, disabled, false, true), got)
    }

    @Test
    fun completionClosesTheDelegate() {
        // Closing happens whether the task succeeded or not.
        PigeonHandler(20, object : ResourceHandle { override fun close() { got += "handle" } }).onComplete(task(false, null))
        PigeonHandler(0, object : Closer { override fun close() { got += "closer" } }).onComplete(task(true, null))
        assertEquals(listOf("handle", "closer"), got)
    }

    @Test
    fun sessionConfigUpdateRunsOnTheSessionExecutor() {
        val queued = mutableListOf<Runnable>()
        val event = RequestEvent()
        val handler = PigeonHandler(16, object : CaptureSession {
            // This executor only queues the work, so the update cannot run before the test runs
            // it.
            override val executor = Executor { queued += it }
            override fun updateSessionConfig(event: RequestEvent?) { got += event }
        })
        assertEquals("updateSessionConfigAsync", handler.getDescription(event))
        // getDescription has returned its label, but the update is still waiting in the queue.
        assertTrue(got.isEmpty())
        queued.single().run()
        assertSame(event, got.single())
    }

    @Test
    fun repeatingRequestWaitKeepsTheEvent() {
        val waiter = WaitForRepeatingRequest()
        val event = RequestEvent()
        // The label ends with the waiter's toString in brackets, and the waiter keeps the event as
        // its completer.
        assertEquals("WaitForRepeatingRequestStart[$waiter]", PigeonHandler(0, waiter).getDescription(event))
        assertSame(event, waiter.completer)
    }
}
