/*
 * Plays a live stream in ExoPlayer beneath a Compose screen that has a time text, Go Live and Stop
 * buttons, and a centred watermark layer. The player exists only between onStart and onStop: it is
 * built and prepared in onStart and released and cleared in onStop. So getPlayer returns null
 * while the fragment is stopped, and callers must allow for that. isLive and countdownText are
 * Compose state handed to runLiveCountdown, and because Text reads countdownText, any change to it
 * redraws the text.
 */
package com.galridex.reader.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import com.galridex.reader.utility.SessionUtility
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * A large-scale webinar's live stream (STREAM_URL argument) in ExoPlayer, with the time behind
 * live ("-m:ss", or "Live" at the live edge, from runLiveCountdown), a Go Live button that jumps
 * to the live edge and a Stop button, with the viewer's watermark (WatermarkContent) over them.
 */
class WebinarPlayerFragment : Fragment() {
    private var player: SimpleExoPlayer? = null
    val isLive: MutableState<Boolean> = mutableStateOf(false)
    val countdownText: MutableState<String> = mutableStateOf("")

    fun getPlayer(): SimpleExoPlayer? = player

    fun getSessionUtility(): SessionUtility = SessionUtility.getInstance(requireContext())

    fun getButtonTextStyle(): TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold)

    /** Jumps to the live edge. */
    fun goLive() {
        // Both calls are skipped while player is null, that is, outside onStart–onStop. play also
        // resumes playback if it was paused.
        player?.seekToDefaultPosition()
        player?.play()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            setContent {
                // LaunchedEffect(Unit) starts the countdown once, when the content enters
                // composition, and cancels it when the content leaves. Recomposition does not
                // restart it.
                LaunchedEffect(Unit) { runLiveCountdown(this@WebinarPlayerFragment, isLive, countdownText) }
                Box {
                    Column {
                        Text(countdownText.value)
                        Row {
                            Button(onClick = { goLive() }) { GoLiveButtonContent(this@WebinarPlayerFragment) }
                            Button(onClick = StopPlaybackAction(this@WebinarPlayerFragment)) { Text("Stop") }
                        }
                    }
                    // matchParentSize spreads the watermark over the area the column takes,
                    // centred, without changing the outer Box's own size.
                    Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                        WatermarkContent(this@WebinarPlayerFragment)
                    }
                }
            }
        }

    override fun onStart() {
        super.onStart()
        // A missing argument gives an empty URL. The player is then still built but gets no media,
        // so nothing plays.
        val url = arguments?.getString("STREAM_URL").orEmpty()
        player = SimpleExoPlayer.Builder(requireContext()).build().also {
            if (url.isNotEmpty()) {
                it.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
                it.prepare()
                // playWhenReady starts playback as soon as enough is buffered, with no separate
                // play call.
                it.playWhenReady = true
            }
        }
    }

    override fun onStop() {
        // Because the player is released here and a new one built in onStart, coming back to the
        // screen prepares the stream again from its default position.
        player?.release()
        player = null
        super.onStop()
    }

    companion object {
        /**
         * The URL goes into the arguments, so it survives the system recreating the fragment.
         */
        fun newInstance(streamUrl: String) = WebinarPlayerFragment().apply {
            arguments = Bundle().apply { putString("STREAM_URL", streamUrl) }
        }
    }
}
