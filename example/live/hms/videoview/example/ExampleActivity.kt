package live.hms.videoview.example

import android.app.Activity
import android.os.Bundle
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.videoview.textureview.HMSTextureView

// The library's example: a screen that shows a track in an HMSTextureView that can be zoomed and panned.
class ExampleActivity : Activity() {

    lateinit var videoView: HMSTextureView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoView = HMSTextureView(this)
        // An app takes its tracks from the call SDK; here the stand-in's camera track.
        videoView.addTrack(HMSLocalVideoTrack("camera"))
        videoView.enableZoomAndPan(true)
        setContentView(videoView)
    }
}
