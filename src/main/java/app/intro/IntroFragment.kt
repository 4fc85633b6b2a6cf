package app.intro

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.VideoView
import androidx.fragment.app.Fragment
import app.login.view.LoginView
import app.webview.config.ConfigManager
import com.google.gson.JsonPrimitive
import com.mivario.pacsunv3.MainActivity
import com.mivario.pacsunv3.MainApplication
import com.july.pacsun.R

class IntroFragment : Fragment() {
    private var skipButton: Button? = null /*intro skip to app button*/
    private var loginButton: Button? = null /*intro login button*/
    private var signupButton: Button? = null /*intro signup button*/
    private var videoView: VideoView? = null /*loops through video in intro*/
    /**
     * Each lazy URL is looked up once, on its first use in a click handler, and cached for the
     * rest of this fragment's life.
     */
    private val urlLogin: String by lazy(UrlLookup.loginUrlLookup) /*gives login url from config*/
    private val urlSignup: String by lazy(UrlLookup.signupUrlLookup)/*gives signup url from config*/

    override fun onDestroy() {
        super.onDestroy()
    }

    /*pauses videoview when app is paused*/
    override fun onPause() {
        super.onPause()
        videoView?.pause()
    }

    /*resume videoview when app is resumed*/
    override fun onResume() {
        super.onResume()
        // The video is also started in onCreateView; this restarts it after a pause.
        videoView?.start()
    }
    /*build layout in the view*/
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val fragmentView = inflater.inflate(R.layout.fragment_intro, container, false)

        videoView = fragmentView.findViewById<View>(R.id.videoView) as VideoView
        val videoPath =
            "android.resource://" + requireActivity().packageName + "/" + R.raw.intro_video /*gets path of VideoView*/
        videoView?.setVideoPath(videoPath) /*sets path of VideoView*/
        videoView?.setOnPreparedListener(LoopingPreparedListener.instance)
        val audioManager: AudioManager
        // From O on, the VideoView requests no audio focus, so other audio keeps playing; older
        // versions request focus gain with no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView?.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        } else {
            audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        videoView?.start()
        videoView?.setBackgroundResource(0)

        // Throws ClassCastException if the fragment is hosted by any other activity; the listeners
        // keep this reference so they still work after the fragment is removed.
        val mainActivity = activity as MainActivity

        skipButton = fragmentView.findViewById(R.id.button_skip)
        // Index picks the branch: 0 skip, 1 login, 2 signup; any other index does nothing on
        // click.
        skipButton?.setOnClickListener(IntroClickListener(0, this, mainActivity))
        loginButton = fragmentView.findViewById(R.id.button_login)
        loginButton?.setOnClickListener(IntroClickListener(1, this, mainActivity))
        signupButton = fragmentView.findViewById(R.id.button_signup)
        signupButton?.setOnClickListener(IntroClickListener(2, this, mainActivity))

        return fragmentView
    }

    private class LoopingPreparedListener : MediaPlayer.OnPreparedListener { /*mutes and loops the intro video once it is prepared*/
        override fun onPrepared(mp: MediaPlayer) {
            // The MediaPlayer is reachable only in this callback, so muting and looping are set
            // here rather than on the VideoView.
            mp.setVolume(0f, 0f) /*mutes sound*/
            mp.isLooping = true
        }

        companion object {
            /**
             * One shared instance; it holds no state, so every fragment can reuse it.
             */
            val instance = LoopingPreparedListener()
        }
    }

    private class UrlLookup(private val key : String) : () -> String {
        override fun invoke(): String {
            val value = ConfigManager.instance.findValue(key)
            // Throws NullPointerException on the click that first reads the URL if the config has
            // no value for the key or the value is not a JsonPrimitive.
            return (value as? JsonPrimitive)!!.asString
        }

        companion object {
            val loginUrlLookup = UrlLookup("urlLogin")
            val signupUrlLookup = UrlLookup("urlSignup") /*uses strings from config*/
        }
    }

    private class IntroClickListener(
        private val index: Int,
        private val fragment: IntroFragment,
        private val mainActivity: MainActivity
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            when (index) {
                0 -> { /*skip button clicked*/
                    val context = fragment.activity
                    val screenName = fragment.getString(R.string.intro_fragment)
                    val clickType = fragment.getString(R.string.button)
                    val clickText = fragment.getString(R.string.intro_skip_button)
                    Bundle().apply {
                        // Throws if the fragment is detached when clicked.
                        putString(context!!.getString(R.string.screen_name), screenName)
                        putString(context.getString(R.string.click_type), clickType)
                        putString(context.getString(R.string.click_text), clickText)
                        MainApplication.firebaseAnalytics.logEvent(context.getString(R.string.cta_click), this)
                    }

                    // Runs before the gender check, so the gender screen appears after the tabs
                    // are shown.
                    mainActivity.removeFragmentAndShowTabs() /*closes introfragment and shows main view*/
                    // Masking keeps only the size bucket, so the gender screen is offered only
                    // below the large size and only while "gender_selected" is still false.
                    val currentScreenSize = mainActivity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
                    if (!mainActivity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("gender_selected", false) && currentScreenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
                        mainActivity.showGenderFragment() /*shows gender fragment if it was not shown yet*/
                    }
                }
                1 -> { /*login button clicked*/
                    val context = fragment.activity
                    val screenName = fragment.getString(R.string.intro_fragment)
                    val clickType = fragment.getString(R.string.button)
                    val clickText = fragment.getString(R.string.intro_login_button)
                    Bundle().apply {
                        putString(context!!.getString(R.string.screen_name), screenName)
                        putString(context.getString(R.string.click_type), clickType)
                        putString(context.getString(R.string.click_text), clickText)
                        MainApplication.firebaseAnalytics.logEvent(context.getString(R.string.cta_click), this)
                    }
                    fragment.loginButton?.setBackgroundResource(R.drawable.button_border_clicked) /*shows clicked style on the button*/
                    fragment.loginButton?.setTextColor(Color.parseColor("#000000"))
                    // Tab 4 and sections[4] must refer to the same page, and that page must be a
                    // LoginView or the cast throws.
                    mainActivity.presenter.tabNavigator.navigate(4) /*switches to page 4*/
                    val currentPresenterPage =
                        mainActivity.sections[4] as LoginView
                    // The URL is set before the fragment is removed, so the login page already has
                    // it when the tabs appear.
                    currentPresenterPage.navigateTo(fragment.urlLogin) /*sets loginview url to login page*/
                    mainActivity.removeFragmentAndShowTabs() /*closes introfragment and shows main view*/
                }
                2 -> { /*signup button clicked*/
                    val context = fragment.activity
                    val screenName = fragment.getString(R.string.intro_fragment)
                    val clickType = fragment.getString(R.string.button)
                    val clickText = fragment.getString(R.string.intro_signup_button)
                    Bundle().apply {
                        putString(context!!.getString(R.string.screen_name), screenName)
                        putString(context.getString(R.string.click_type), clickType)
                        putString(context.getString(R.string.click_text), clickText)
                        MainApplication.firebaseAnalytics.logEvent(context.getString(R.string.cta_click), this)
                    }
                    fragment.signupButton?.setBackgroundResource(R.drawable.button_border_clicked) /*shows clicked style on the button*/
                    fragment.signupButton?.setTextColor(Color.parseColor("#000000"))
                    mainActivity.presenter.tabNavigator.navigate(4) /*switches to page 4*/
                    val currentPresenterPage =
                        mainActivity.sections[4] as LoginView
                    currentPresenterPage.navigateTo(fragment.urlSignup) /*loads signup page in loginview*/
                    mainActivity.removeFragmentAndShowTabs() /*closes introfragment and shows main view*/
                }
            }
        }

    }
}
