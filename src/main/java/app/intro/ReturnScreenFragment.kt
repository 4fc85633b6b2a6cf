/*
 * Shows the returning-user screen: a profile picture, a muted looping intro video and a welcome
 * line with the stored user name. onCreateView builds all of it and wires a tap on the video. The
 * tap removes the fragment in the activity's main container and dismisses the splash. Until a
 * gender has been selected, each tap also advances a counter in the "MyPref" shared preferences,
 * and every fifth tap may open the gender fragment. onPause and onResume stop and restart the
 * video with the fragment's lifecycle.
 */
package app.intro

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import app.webview.config.ConfigManager
import com.google.gson.JsonPrimitive
import com.mivario.pacsunv3.MainActivity
import com.july.pacsun.R

class ReturnScreenFragment : Fragment() {
    /**
     * Resolved on first use only, so the config is read only when no stored picture exists. A
     * missing value, or one that is not a JsonPrimitive, throws here.
     */
    private val userImagePlaceholder by lazy {
        ConfigManager.instance
            .findValue("userImagePlaceHolder").let {
                it as? JsonPrimitive
            }!!.asString
    }

    /**
     * Views are held as nullable fields because they exist only after onCreateView has inflated
     * the layout.
     */
    private var videoView: VideoView? = null
    private var profileImageView: ImageView? = null
    private var welcomeTextView: TextView? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_return_screen, container, false)
        val activity = this.activity as MainActivity

        profileImageView = view.findViewById(R.id.return_profile_picture)
        // Reads the activity's own private preferences file, which is separate from the "MyPref"
        // file used in the click handler; the stored picture is base64 text.
        var profilePicture = activity.getPreferences(Context.MODE_PRIVATE)
            .getString("profilePicture", "")
        if (profilePicture.isNullOrEmpty()) {
            // The placeholder is a data URI, so its PNG prefix is stripped and only the base64
            // payload is decoded; a value without that prefix passes through unchanged.
            profilePicture = userImagePlaceholder.removePrefix("data:image/png;base64,")
        }
        val imageBytes = Base64.decode(profilePicture, Base64.DEFAULT)
        // decodeByteArray returns null when the bytes are not an image, which leaves the ImageView
        // without a bitmap.
        val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        profileImageView?.setImageBitmap(decodedImage)

        videoView = view.findViewById<View>(R.id.return_videoView) as VideoView

        // The video is addressed through an android.resource URI built from the package name and
        // the raw resource id.
        videoView?.setVideoPath("android.resource://${requireActivity().packageName}/${R.raw.intro_video}")
        videoView?.setOnPreparedListener(MutedLoopPreparedListener)

        // On API 26 and later the VideoView is told to request no audio focus; older versions
        // instead request full focus on the music stream with no change listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView?.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        } else {
            val audioManager =
                context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }

        videoView?.start()
        videoView?.setBackgroundResource(0)

        // The listener captures the activity cast once in onCreateView, so it keeps using that
        // MainActivity instance.
        videoView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity.fragmentShowing = false
                val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_container)
                if (fragment != null) {
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    transaction.remove(fragment)
                    transaction.commit() // Commit the transaction asynchronously (don't wait for the operation to complete)
                }
                activity.dismissSplashAfterDelay()

                // Taps are counted only while "gender_selected" is false.
                if (!activity.getSharedPreferences(
                        "MyPref",
                        Context.MODE_PRIVATE
                    ).getBoolean("gender_selected", false)) {

                    val prefs =  activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    // Increment launch count (of its own: app_launches counts the intro's launches)
                    val launchCount = prefs.getInt("return_launches", 0) + 1
                    prefs.edit().putInt("return_launches", launchCount).apply()

                    // Check if it's time to show the gender fragment
                    if (prefs.getInt("return_launches", 0) == 5) {
                        prefs.edit().putInt("return_launches", 0).apply()
                        // Not shown on large screens
                        if ((activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            activity.showGenderFragment()
                        }
                    }
                }

            }

        })

        welcomeTextView = view.findViewById(R.id.welcome_back_text)
        val name = activity.getPreferences(Context.MODE_PRIVATE)
            .getString("profileUsername", "")
        // The stored name fills the format argument of the welcome string, with an empty string
        // when none is stored.
        welcomeTextView!!.text = resources.getString(R.string.return_textview1, name ?: "")

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onPause() {
        super.onPause()
        videoView?.pause()
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreateView's first start(); after a pause, VideoView
        // continues from the paused position.
        videoView?.start()
    }

    /**
     * Holds no state, so a single object serves every fragment instance.
     */
    private object MutedLoopPreparedListener : MediaPlayer.OnPreparedListener {
        override fun onPrepared(player: MediaPlayer) {
            player.setVolume(0.0f, 0.0f)
            player.isLooping = true
        }
    }
}
