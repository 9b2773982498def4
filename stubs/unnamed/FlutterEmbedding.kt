// Stand-ins for the Flutter embedding: no Flutter engine can run here. HostActivity plays
// Flutter's activity, ChannelBridge its method channel; the Dart side does not exist, so the
// channel keeps the calls sent to it and plays calls from it into the app's handler.
package unnamed

import android.app.Activity
import android.os.Bundle

open class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureChannels()
    }

    /** Where a subclass sets up its channels, as Flutter's activity calls once its engine is ready. */
    protected open fun configureChannels() {}
}

class ChannelBridge(@JvmField val name: String) {
    fun interface Handler {
        fun onCall(method: String, arguments: Any?): Any?
    }

    /** The calls delivered to the Dart side, in order: method and arguments. */
    @JvmField val sent = ArrayList<Pair<String, Any?>>()

    var handler: Handler? = null

    /**
     * The result callback is never called here. Flutter's channel answers it with the Dart side's
     * reply.
     */
    fun invoke(method: String, arguments: Any?, result: Any?) {
        sent.add(method to arguments)
    }

    /** Plays a call from the Dart side into the handler and returns its answer. */
    fun callFromDart(method: String, arguments: Any?): Any? = handler?.onCall(method, arguments)
}

class PlatformBridge

class AppBridge

class ActivityHelper
