/*
 * Shows a video player screen for the URL passed in the intent extra, and finishes at once if that
 * extra is missing or if the activity is being recreated from saved state. The player fragment is
 * added to draratix_video_player_parent only when no fragment with the same tag already exists.
 * When the activity pauses or resumes, it launches coroutines on a main scope that report
 * BACKGROUNDED or INPROGRESS to the current web holder's JS ad session, if there is one. That
 * scope is cancelled in onDestroy.
 */
package com.draratix.android.sdk.videoplayer

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import analytics.JsAdSessionImpl
import core.sdk.ads.internal.player.VideoPlayerArgs
import core.sdk.ads.internal.player.VideoPlayerFragment

import com.draratix.android.R
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.utility.DraraTixLog

import app.ui.web.view.holder.WebHolderImpl
import app.ui.web.view.holder.WebHolders

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Activity used to play videos on the device.
 */
internal class DraraTixVideoPlayerActivity : FragmentActivity(), CoroutineScope {
    private val scope = MainScope()
    /**
     * Starts true so that the resume right after creation sends no INPROGRESS report; only later
     * resumes, each following a pause, report progress.
     */
    private var skipNextResume = true

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Setup the activity so that the video player screen appears
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val videoUrl = intent.getStringExtra("com.draratix.android.VIDEO_URL")
        if (videoUrl == null) {
            // super.onCreate is still called before finish, because Android requires every
            // onCreate to call through to its super.
            DraraTixLog.d("URL argument was not passed to DraraTixVideoPlayerActivity")
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        // This runs before super.onCreate, which is where a restored fragment manager recreates
        // its saved fragments.
        supportFragmentManager.j(VideoPlayerArgs(videoUrl))

        super.onCreate(savedInstanceState)

        // The activity finishes when it is recreated from saved state, but the layout below is
        // still set.
        if (savedInstanceState != null) {
            finish()
        }

        setContentView(R.layout.draratix_video_layout)

        // check if there is a fragment that should be reused
        val existingFragment = supportFragmentManager.findFragmentByTag(VideoPlayerFragment::class.java.simpleName) as VideoPlayerFragment?
        if (existingFragment == null) {
            // create the fragment for the first time, because it didn't exist
            val videoPlayerFragment = supportFragmentManager.fragmentFactory.instantiate(
                VideoPlayerFragment::class.java.classLoader!!,
                VideoPlayerFragment::class.java.name
            )
            supportFragmentManager.beginTransaction().apply {
                // This tag matches the findFragmentByTag lookup above, so a fragment that is
                // already attached is found and reused rather than added a second time.
                b(R.id.draratix_video_player_parent, videoPlayerFragment, VideoPlayerFragment::class.java.simpleName)
            }.f()
            videoPlayerFragment as VideoPlayerFragment
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope drops any progress-report coroutine that has not yet run.
        scope.cancel()

    }

    override fun onPause() {
        super.onPause()

        // A pause caused by finishing sends no BACKGROUNDED report.
        if (isFinishing) {
            return
        }

        // If there is no current holder, controller or session, the chain yields null and no
        // progress update is made.
        launch {
            (WebHolders.current as WebHolderImpl?)?.controller?.getJsAdSession()?.apply {
                (this as JsAdSessionImpl).updateProgress(AdProgressState.BACKGROUNDED)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (skipNextResume) {
            skipNextResume = false
            return
        }

        launch {
            (WebHolders.current as WebHolderImpl?)?.controller?.getJsAdSession()?.apply {
                (this as JsAdSessionImpl).updateProgress(AdProgressState.INPROGRESS)
            }
        }
    }
}
