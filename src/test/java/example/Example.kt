/*
 * Runs each PigeonHandler job once as a Robolectric test and prints what the delegates receive, in
 * the same order as PigeonHandlerTest but with printing delegates in place of assertions. One
 * InstanceManager is shared by both creation jobs, so its printout lists the instances under
 * identifiers 1 and 2. The capture session's executor here runs its work at once, so the update is
 * printed before the label.
 */
package example

import android.graphics.PixelFormat
import android.location.Location
import android.location.LocationRequest
import android.media.ImageReader
import android.view.View
import android.widget.TextView
import app.bridge.CallbackHolder
import app.bridge.InstanceManager
import app.bridge.PigeonHandler
import app.bridge.ProxyApi
import app.bridge.Registrar
import app.bridge.ResultHandler
import app.bridge.WebStorageApi
import app.bridge.imageReaderProxy
import app.bridge.task
import common.Closer
import common.MessageReply
import errors.LocationError
import futures.RequestEvent
import geolocation.LocationSink
import locationservice.LocationCallback
import locationservice.LocationStream
import locationservice.MethodResult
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
import workaround.WaitForRepeatingRequest
import zsl.ZslControl
import zslbuffer.ZslProcessor
import java.util.concurrent.Executor

/** Plays the app that hands PigeonHandler its delegates, and prints what each job does. Run: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val reply = object : MessageReply { override fun reply(reply: Any?) = println("  reply: $reply") }
    /**
     * Shared by position delivery and the last-known position failure, so both print through the
     * same lines.
     */
    private val locationSink = object : LocationSink {
        override fun onLocation(location: Location) = println("  onLocation: ${location.latitude}, ${location.longitude}")
        override fun onError(error: LocationError) = println("  onError: $error (${error.description()})")
    }

    @Test
    fun run() {
        // TextView is a subclass of View, so this shows whether a subclass instance matches a
        // listed class.
        println("View matcher: a TextView against [View] matches " +
            PigeonHandler(0, arrayOf<Class<*>>(View::class.java)).matchesAnyClass(TextView(RuntimeEnvironment.getApplication())))

        println("ZSL image listener, three frames on a reader of two images:")
        val reader = ImageReader.newInstance(8, 8, PixelFormat.RGBA_8888, 2)
        val buffer = ZslProcessor(2)
        val zsl = PigeonHandler(0, ZslControl(buffer))
        // As in the tests, the reader holds two images and the buffer keeps both, so the third
        // frame cannot acquire one and the failure is logged.
        repeat(3) {
            reader.surface.run { unlockCanvasAndPost(lockCanvas(null)) }
            zsl.onImageAvailable(imageReaderProxy(reader))
        }
        println("  buffered: ${buffer.queue.size}; logged: ${ShadowLog.getLogsForTag("ZslControlImpl").map { it.msg }}")

        val manager = InstanceManager()
        println("WebStorage creation, identifier 1 and then 1 again (a mistake):")
        val webStorage = PigeonHandler(5, WebStorageApi(Registrar(manager)))
        webStorage.onMessage(listOf(1L), reply)
        // Only the first two elements of the error reply are printed, which leaves out the long
        // stack trace in the third.
        webStorage.onMessage(listOf(1L), object : MessageReply {
            override fun reply(reply: Any?) = println("  reply: ${(reply as List<*>).take(2)}")
        })
        println("Proxy creation, identifier 2:")
        // The same manager is used, so the printout below holds a WebStorage under 1 and a
        // ProxyInstance under 2.
        PigeonHandler(0, ProxyApi(Registrar(manager))).onMessage(listOf(2L), reply)
        println("  instances: ${manager.instances.mapValues { it.value.javaClass.simpleName }}")

        println("Re-request location updates:")
        PigeonHandler(13, object : LocationStream {
            override val updateRequest = LocationRequest.Builder(5000).build()
            override fun requestUpdates(request: LocationRequest) = println("  requestUpdates every ${request.intervalMillis} ms")
        }).onResult(null)
        println("Position delivery:")
        PigeonHandler(14, locationSink).onResult(Location("gps").apply { latitude = 48.85; longitude = 2.35 })
        println("Result forwarding:")
        PigeonHandler(21, object : ValueSink { override fun accept(value: Any?) = println("  accept: $value") }).onResult(42)
        PigeonHandler(0, object : ResultHandler { override fun handle(result: Any?) = println("  handle: $result") }).onResult("done")

        println("Last-known position failure:")
        // The message "no fix" is not passed on; the sink gets errorWhileAcquiringPosition.
        PigeonHandler(15, locationSink).onError(Exception("no fix"))
        println("Error message forwarding:")
        PigeonHandler(0, object : ErrorSink { override fun report(message: String) = println("  report: $message") })
            .onError(IllegalStateException("camera busy"))

        println("pigeon_newInstance replies for WebView:")
        // Number 6 is the WebView type, so failures are logged under the WebView tag.
        val newInstance = PigeonHandler(6, CallbackHolder { println("  callback: ${it.exceptionOrNull()}") })
        newInstance.reply(listOf("denied", "Not allowed", null))
        // A null reply is reported as a channel-error naming the WebView pigeon_newInstance
        // channel.
        newInstance.reply(null)

        println("Location services check, network usable:")
        PigeonHandler(12, LocationCallback(object : MethodResult {
            override fun success(value: Any?) = println("  success: $value")
            override fun error(code: String, message: String?, details: Any?) = println("  error: $code, $message")
        })).onComplete(task(true, LocationEvent(SettingsResult(SettingsStates(false, true)))))

        println("Close on completion:")
        PigeonHandler(20, object : ResourceHandle { override fun close() = println("  resource closed") }).onComplete(task(true, null))
        // The closer is closed even though its task failed.
        PigeonHandler(0, object : Closer { override fun close() = println("  closer closed") }).onComplete(task(false, null))

        println("Capture session config update:")
        val label = PigeonHandler(16, object : CaptureSession {
            // Running the work inline means the update is printed before getDescription returns.
            override val executor = Executor { println("  executor runs the update"); it.run() }
            override fun updateSessionConfig(event: RequestEvent?) = println("  updateSessionConfig: $event")
        }).getDescription(RequestEvent())
        println("  label: $label")
        // The label ends with the new waiter's toString in brackets.
        println("Repeating-request wait start: label " + PigeonHandler(0, WaitForRepeatingRequest()).getDescription(RequestEvent()))
    }
}
