// Stand-in for the Flutter engine's FlutterJNI: a(String) hands a message to the engine's log,
// here the Android log under the tag "flutter".
package io.flutter.embedding.engine

import android.util.Log

class FlutterJNI {
    companion object {
        @JvmStatic
        fun a(message: String) {
            Log.i("flutter", message)
        }
    }
}
