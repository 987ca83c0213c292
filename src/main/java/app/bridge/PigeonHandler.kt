/*
 * Routes calls from many listener interfaces into one class. The integer type, fixed at
 * construction, selects which branch runs inside onMessage, onResult, onError, reply, onComplete
 * and getDescription, and each branch casts delegate to the type that branch needs. A type code
 * paired with a delegate of another class therefore fails with ClassCastException on the first
 * call. matchesAnyClass and onImageAvailable ignore type and always cast delegate the same way.
 * The class keeps no state beyond the two constructor values, so one instance can be called
 * repeatedly.
 */
package app.bridge

import android.location.Location
import android.util.Log
import android.view.View
import android.webkit.WebStorage
import androidx.camera.core.impl.ImageReaderProxy
import channel.MessageReceiver
import channel.ReplyListener
import common.BridgeHelpers
import common.Closer
import common.Dispatch
import common.Logger
import common.MessageReply
import errors.LocationError
import futures.DescriptionProvider
import futures.RequestEvent
import geolocation.LocationSink
import locationservice.LocationCallback
import locationservice.LocationStream
import matcher.ViewMatcher
import resources.ResourceHandle
import session.CaptureSession
import settings.LocationEvent
import sink.ErrorSink
import sink.ValueSink
import tasks.CompleteListener
import tasks.CompletedTask
import tasks.ErrorListener
import tasks.ResultListener
import workaround.WaitForRepeatingRequest
import zsl.ZslControl

/** Shared callback whose behaviour is chosen by [type]; [delegate] is the object the selected case works on. */
class PigeonHandler(val type: Int, val delegate: Any):
    ViewMatcher, ReplyListener, MessageReceiver, CompleteListener, ResultListener, ErrorListener, DescriptionProvider, ImageReaderProxy.OnImageAvailableListener {

    /**
     * Requires delegate to be an array of Class objects and ignores type.
     */
    override fun matchesAnyClass(view: View): Boolean {
        val classes = delegate as Array<Class<*>>
        // Returns true as soon as one class accepts the view through isInstance, so subclasses
        // match too; an empty array gives false.
        return classes.any { it.isInstance(view) }
    }

    /**
     * Requires delegate to be a ZslControl whatever type holds, and hands each newest frame from
     * the reader to its image buffer.
     */
    override fun onImageAvailable(reader: ImageReaderProxy) {
        val zslControl = delegate as ZslControl
        try {
            // acquireLatestImage may return null when no frame is ready, so nothing is queued in
            // that case.
            val image = reader.acquireLatestImage()
            if (image != null) {
                zslControl.imageBuffer.enqueue(image)
            }
        } catch (e: IllegalStateException) {
            // Only IllegalStateException is caught and logged; any other exception from acquiring
            // or queuing propagates to the caller.
            Logger.error("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.message)
        }
    }

    /**
     * Both branches read the first list element as a Long identifier, register a new object under
     * it and answer with a reply list: [null] on success, or a three-element list of code, message
     * and details on failure.
     */
    override fun onMessage(message: Any?, reply: MessageReply) {
        when (type) {

            // Type 5 registers the shared WebStorage instance, so every identifier sent here maps
            // to that same object.
            5 -> {
                val api = delegate as WebStorageApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    api.registrar.instanceManager.addInstance(identifier, WebStorage.getInstance())
                    listOf(null)
                } catch (exception: Throwable) {
                    // A BridgeError keeps its own code, message and details; any other Throwable
                    // is reported by simple class name, its toString text and a string joining its
                    // cause with its stack trace.
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                            BridgeHelpers.concat("Cause: ", exception.cause, ", Stacktrace: ", Log.getStackTraceString(exception)))
                    }
                }
                // Exactly one reply is sent per message, after the try has either succeeded or
                // been converted into an error list.
                reply.reply(wrapped)
            }

            else -> {
                // Every type other than 5 lands here and registers a fresh ProxyInstance wrapping
                // the api for each message.
                val api = delegate as ProxyApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    api.registrar.instanceManager.addInstance(identifier, ProxyInstance(api))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(),
                            BridgeHelpers.concat("Cause: ", exception.cause, ", Stacktrace: ", Log.getStackTraceString(exception)))
                    }
                }
                reply.reply(wrapped)
            }

        }

    }

    /**
     * Forwards a successful result to the delegate chosen by type; only type 14 casts the result
     * itself.
     */
    override fun onResult(result: Any?) {
        when (type) {

            13 -> {
                val stream = delegate as LocationStream
                // Type 13 ignores the result and re-issues the stream's stored update request.
                stream.requestUpdates(stream.updateRequest)
            }

            // Type 14 casts the result to Location, so a null or non-Location result throws here.
            14 -> {
                (delegate as LocationSink).onLocation(result as Location)
            }

            // Type 21 passes the result through unchanged, null included.
            21 -> {
                (delegate as ValueSink).accept(result)
            }

            else -> {
                (delegate as ResultHandler).handle(result)
            }

        }

    }

    /**
     * Type 15 ignores the incoming exception; every other type forwards its text.
     */
    override fun onError(error: Exception) {

        when (type) {

            15 -> {
                val sink = delegate as LocationSink
                // The exception is not logged; the sink always receives the fixed
                // errorWhileAcquiringPosition error.
                Log.e("Geolocator", "Error trying to get last the last known GPS location")
                sink.onError(LocationError.errorWhileAcquiringPosition)
            }

            else -> {
                val sink = delegate as ErrorSink
                // localizedMessage is preferred; when it is null the exception's toString text is
                // sent instead.
                sink.report(error.localizedMessage ?: error.toString())
            }

        }

    }

    /**
     * Every branch handles a reply to a pigeon_newInstance call and differs only in the class name
     * used in the error and channel name; types 0 to 4, 6, 7 and 9 have their own branches and all
     * other codes fall to the X509Certificate one.
     */
    override fun reply(message: Any?) {
        when (type) {

            0 -> {
                val callback = (delegate as CallbackHolder).callback
                // A List reply of one element or fewer sends nothing to the callback; a longer
                // list is read as code, message and details and passed on as a BridgeError.
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        // Details are the only nullable part of the error triple; code and message
                        // must be Strings or the casts throw.
                        val details = message[2] as String?
                        BridgeHelpers.sendError(BridgeError(code, errorMessage, details), "WebResourceError", callback)
                    }
                } else {
                    // A reply that is not a List, null included, is taken as a failed connection
                    // and reported with the code channel-error and an empty details string.
                    BridgeHelpers.sendChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceError.pigeon_newInstance'.",
                        "", "WebResourceError", callback)
                }

            }

            1 -> {
                val callback = (delegate as CallbackHolder).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        BridgeHelpers.sendError(BridgeError(code, errorMessage, details), "WebResourceRequest", callback)
                    }
                } else {
                    BridgeHelpers.sendChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceRequest.pigeon_newInstance'.",
                        "", "WebResourceRequest", callback)
                }

            }

            2 -> {
                val callback = (delegate as CallbackHolder).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        BridgeHelpers.sendError(BridgeError(code, errorMessage, details), "WebResourceResponse", callback)
                    }
                } else {
                    BridgeHelpers.sendChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceResponse.pigeon_newInstance'.",
                        "", "WebResourceResponse", callback)
                }

            }

            3 -> {
                val callback = (delegate as CallbackHolder).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        BridgeHelpers.sendError(BridgeError(code, errorMessage, details), "WebSettings", callback)
                    }
                } else {
                    BridgeHelpers.sendChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebSettings.pigeon_newInstance'.",
                        "", "WebSettings", callback)
                }

            }

            4 -> {
                val callback = (delegate as CallbackHolder).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        BridgeHelpers.sendError(BridgeError(code, errorMessage, details), "WebStorage", callback)
                    }
                } else {
                    BridgeHelpers.sendChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebStorage.pigeon_newInstance'.",
                        "", "WebStorage", callback)
                }

            }

            6 -> {
                val callback = (delegate as CallbackHolder).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        BridgeHelpers.sendError(BridgeError(code, errorMessage, details), "WebView", callback)
                    }
                } else {
                    BridgeHelpers.sendChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'.",
                        "", "WebView", callback)
                }

            }

            7 -> {
                val callback = (delegate as CallbackHolder).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        BridgeHelpers.sendError(BridgeError(code, errorMessage, details), "WebViewClient", callback)
                    }
                } else {
                    BridgeHelpers.sendChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.",
                        "", "WebViewClient", callback)
                }

            }

            9 -> {
                val callback = (delegate as CallbackHolder).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        BridgeHelpers.sendError(BridgeError(code, errorMessage, details), "WebViewPoint", callback)
                    }
                } else {
                    BridgeHelpers.sendChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                        "", "WebViewPoint", callback)
                }

            }

            else -> {
                // Every type code without its own branch, including 5, 8 and all codes above 9,
                // reaches this branch.
                val callback = (delegate as CallbackHolder).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        BridgeHelpers.sendError(BridgeError(code, errorMessage, details), "X509Certificate", callback)
                    }
                } else {
                    BridgeHelpers.sendChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                        "", "X509Certificate", callback)
                }

            }

        }
    }

    /**
     * Type 12 turns a settings check into a Boolean result; types 20 and the rest just close their
     * delegate whether or not the task succeeded.
     */
    override fun onComplete(task: CompletedTask) {

        when (type) {

            12 -> {
                val callback = delegate as LocationCallback
                // A failed task and a null result both report locationServicesDisabled, using its
                // toString as the code and description as the message.
                if (!task.succeeded()) {
                    val locationServicesDisabled = LocationError.locationServicesDisabled
                    callback.result.error(locationServicesDisabled.toString(), locationServicesDisabled.description(), null)
                    return
                }
                val response = task.result() as LocationEvent?
                if (response != null) {
                    val states = response.settingsResult.states
                    // A null states object counts as neither provider being usable, so both flags
                    // become false.
                    val gpsUsable = states != null && states.gpsUsable
                    val networkUsable = states != null && states.networkUsable
                    // Succeeds with true if either provider is usable; for example gpsUsable false
                    // and networkUsable true gives true, and null states gives false.
                    callback.result.success(gpsUsable || networkUsable)
                } else {
                    val locationServicesDisabled = LocationError.locationServicesDisabled
                    callback.result.error(locationServicesDisabled.toString(), locationServicesDisabled.description(), null)
                }
            }

            // Type 20 closes a ResourceHandle; every other type closes a Closer.
            20 -> {
                (delegate as ResourceHandle).close()
            }

            else -> {
                (delegate as Closer).close()
            }

        }

    }

    /**
     * Both branches store or forward the event and return a text label describing the pending
     * work.
     */
    override fun getDescription(event: RequestEvent?): Any? {
        when (type) {

            16 -> {
                val session = delegate as CaptureSession
                // Type 16 queues a Dispatch carrying the session and event on the session's
                // executor instead of running it on the calling thread, then returns a fixed
                // label.
                session.executor.execute(Dispatch(15, session, event))
                return "updateSessionConfigAsync"
            }

            else -> {
                val waiter = delegate as WaitForRepeatingRequest
                // Stores the event on the waiter so it can be completed later; a later call
                // overwrites any earlier stored event.
                waiter.completer = event
                // The label embeds the waiter's toString text, so it varies per instance.
                return "WaitForRepeatingRequestStart[$waiter]"
            }
        }

    }


}
