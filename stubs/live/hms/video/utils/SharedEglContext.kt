// Stand-in for the call SDK's shared EGL context (the SDK can't be had): one real WebRTC context.
package live.hms.video.utils

import org.webrtc.EglBase

object SharedEglContext {
    val context: EglBase.Context by lazy { EglBase.create().eglBaseContext }
}
