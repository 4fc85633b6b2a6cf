/*
 * Plays a muted, looping intro video behind a set of section buttons, and records which section
 * the user picks before the onboarding screen closes. onCreateView sets up everything. Women
 * starts preselected, and each section button restyles itself and overwrites selectedSection. Skip
 * and continue both write preference flags, log analytics, send a section to the first entry of
 * MainActivity.sections through a script, may switch to tab 0, store section_to_load and call
 * removeFragment. selectedSection is the only state the listeners share, so continue sends
 * whichever section button was tapped last. onResume and onPause start and pause the video along
 * with the fragment.
 */
package app.intro

import android.content.Context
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
import app.login.injection.DefaultScriptInjection
import com.mivario.pacsunv3.MainActivity
import com.mivario.pacsunv3.MainApplication
import com.july.pacsun.R

class OnboardingFragment : Fragment() {
    private var skipButton : Button? = null
    private var womenButton : Button? = null
    private var menButton : Button? = null
    private var unisexButton : Button? = null
    private var kidsButton : Button? = null
    private var continueButton : Button? = null
    private var videoView : VideoView? = null
    /**
     * Empty only until onCreateView sets it to the women string. Each section click replaces it,
     * and skip and continue read it.
     */
    private var selectedSection : String = ""

    //mutes the intro video and keeps it looping
    private val videoPreparedListener: MediaPlayer.OnPreparedListener = object : MediaPlayer.OnPreparedListener {
        // Called once the media is ready, which is after start is requested, so volume and looping
        // are set on the prepared player rather than right after setVideoPath. Both channels are
        // set to zero.
        override fun onPrepared(mp: MediaPlayer) {
            mp.setVolume(0F, 0F)
            mp.isLooping = true
        }
    }

    //helper method to reset button styles, called upon when a button is clicked
    private fun resetButtonStyles() {
        // Puts all four section buttons and the continue button back to the unclicked border with
        // white text. Callers then restyle only the tapped button, so one button at a time looks
        // selected. The skip button's style is never changed.
        womenButton?.setBackgroundResource(R.drawable.button_border_unclicked)
        womenButton?.setTextColor(Color.parseColor("#FFFFFF"))
        menButton?.setBackgroundResource(R.drawable.button_border_unclicked)
        menButton?.setTextColor(Color.parseColor("#FFFFFF"))
        unisexButton?.setBackgroundResource(R.drawable.button_border_unclicked)
        unisexButton?.setTextColor(Color.parseColor("#FFFFFF"))
        kidsButton?.setBackgroundResource(R.drawable.button_border_unclicked)
        kidsButton?.setTextColor(Color.parseColor("#FFFFFF"))
        continueButton?.setBackgroundResource(R.drawable.button_border_unclicked)
        continueButton?.setTextColor(Color.parseColor("#FFFFFF"))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_onboarding_screen, container, false)
        videoView = view.findViewById(R.id.onboarding_videoView)
        // Builds an android.resource URI from the package name and the raw resource id. The
        // non-null assertion throws if the layout lacks this view id.
        this.videoView!!.setVideoPath("android.resource://" + requireActivity().packageName + "/" + R.raw.intro_video)

        // Registered before start so the mute and looping settings apply when the video first
        // prepares.
        this.videoView?.setOnPreparedListener(this.videoPreparedListener)
        // On API 26 and later, AUDIOFOCUS_NONE keeps VideoView from requesting audio focus. Older
        // versions instead request full focus on the music stream with no focus-change listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView?.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        } else {
            val audioManager = this.context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        this.videoView?.start()
        // A resource id of 0 removes the view's background drawable.
        this.videoView?.setBackgroundResource(0)

        // The cast throws if the host activity is not MainActivity. Every listener below uses this
        // reference for sections, presenter and removeFragment.
        val mainActivityRef = activity as MainActivity

        // Holds the gender_selected, checkout_started and section_to_load keys that this fragment
        // reads and writes.
        val sharedPrefs = mainActivityRef.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

        //skip button click listener
        this.skipButton = view.findViewById(R.id.button_onboarding_skip)
        skipButton?.setOnClickListener {
            // false records that the user skipped choosing; continue writes true to the same key.
            sharedPrefs.edit().putBoolean("gender_selected", false).apply()

            //LOG firebase event
            val currActivity = activity
            val screenNameVar = getString(R.string.onboarding_screen)
            val clickTypeVar = getString(R.string.button)
            val clickTextVar = getString(R.string.onboarding_skip_button)

            val eventBundle = Bundle()
            eventBundle.putString(currActivity!!.getString(R.string.screen_name), screenNameVar)
            eventBundle.putString(currActivity.getString(R.string.click_type), clickTypeVar)
            eventBundle.putString(currActivity.getString(R.string.click_text), clickTextVar)
            // Logs a cta_click event with screen name, click type and click text. Every listener
            // in this file builds the same bundle, and only the click text string changes.
            MainApplication.getFirebaseAnalytics().logEvent(currActivity.getString(R.string.cta_click), eventBundle)

            //Log that the user skipped choosing their gender during onboarding
            val eventName = getString(R.string.completed_onboarding)
            val paramVal = getString(R.string.false_value)
            // Sets the completed_onboarding user property to the false string; continue sets it to
            // the true string.
            MainApplication.getFirebaseAnalytics().setUserProperty(eventName, paramVal)

            //Skip button is if they don't want to select their gender
            //Inject default script 
            selectedSection = getString(R.string.onboarding_women)
            // Even when skipping, the women string is sent, matching the default preselection. The
            // section string is placed between single quotes inside the genderButtonClick call.
            mainActivityRef.sections[0].runScript(DefaultScriptInjection("window.FAApp.genderButtonClick('"+selectedSection+"')"))

            //Only when checkout hasn't been started yet
            if(!sharedPrefs.getBoolean("checkout_started", false)) {
                mainActivityRef.presenter.tabNavigator.navigate(0)
            }
            // The section is stored before removeFragment, which is the last step of the listener.
            sharedPrefs.edit().putString("section_to_load", selectedSection).apply()
            mainActivityRef.removeFragment()
        }

        //women's button click listener
        this.womenButton = view.findViewById(R.id.button_onboarding_women)
        //set a default background and text color
        womenButton?.setBackgroundResource(R.drawable.button_border_clicked)
        // Black text on the clicked border shows women as preselected. The next line makes
        // selectedSection match, so pressing continue without tapping anything sends women.
        womenButton?.setTextColor(Color.parseColor("#000000"))
        selectedSection = getString(R.string.onboarding_women)
        // Each section listener follows the same order: log the click, reset all styles, highlight
        // itself, then set selectedSection.
        womenButton?.setOnClickListener {
            //LOG firebase event
            val currActivity = activity
            val screenNameVar = getString(R.string.onboarding_screen)
            val clickTypeVar = getString(R.string.button)
            val clickTextVar = getString(R.string.onboarding_women)

            val eventBundle = Bundle()
            eventBundle.putString(currActivity!!.getString(R.string.screen_name), screenNameVar)
            eventBundle.putString(currActivity.getString(R.string.click_type), clickTypeVar)
            eventBundle.putString(currActivity.getString(R.string.click_text), clickTextVar)
            MainApplication.getFirebaseAnalytics().logEvent(currActivity.getString(R.string.cta_click), eventBundle)

            resetButtonStyles()
            womenButton?.setBackgroundResource(R.drawable.button_border_clicked)
            womenButton?.setTextColor(Color.parseColor("#000000"))
            selectedSection = getString(R.string.onboarding_women)
        }

        //men's button click listener
        this.menButton = view.findViewById(R.id.button_onboarding_men)
        // Same steps as the women listener, with the men string as click text and section.
        menButton?.setOnClickListener {
            //LOG firebase event
            val currActivity = activity
            val screenNameVar = getString(R.string.onboarding_screen)
            val clickTypeVar = getString(R.string.button)
            val clickTextVar = getString(R.string.onboarding_men)

            val eventBundle = Bundle()
            eventBundle.putString(currActivity!!.getString(R.string.screen_name), screenNameVar)
            eventBundle.putString(currActivity.getString(R.string.click_type), clickTypeVar)
            eventBundle.putString(currActivity.getString(R.string.click_text), clickTextVar)
            MainApplication.getFirebaseAnalytics().logEvent(currActivity.getString(R.string.cta_click), eventBundle)

            resetButtonStyles()
            menButton?.setBackgroundResource(R.drawable.button_border_clicked)
            menButton?.setTextColor(Color.parseColor("#000000"))
            selectedSection = getString(R.string.onboarding_men)
        }

        //unisex button click listener
        this.unisexButton = view.findViewById(R.id.button_onboarding_unisex)
        // Same steps as the women listener, using the unisex string.
        unisexButton?.setOnClickListener {
            //LOG firebase event
            val currActivity = activity
            val screenNameVar = getString(R.string.onboarding_screen)
            val clickTypeVar = getString(R.string.button)
            val clickTextVar = getString(R.string.onboarding_unisex)

            val eventBundle = Bundle()
            eventBundle.putString(currActivity!!.getString(R.string.screen_name), screenNameVar)
            eventBundle.putString(currActivity.getString(R.string.click_type), clickTypeVar)
            eventBundle.putString(currActivity.getString(R.string.click_text), clickTextVar)
            MainApplication.getFirebaseAnalytics().logEvent(currActivity.getString(R.string.cta_click), eventBundle)

            resetButtonStyles()
            unisexButton?.setBackgroundResource(R.drawable.button_border_clicked)
            unisexButton?.setTextColor(Color.parseColor("#000000"))
            selectedSection = getString(R.string.onboarding_unisex)
        }

        //kids button click listener
        this.kidsButton = view.findViewById(R.id.button_onboarding_kids)
        // Same steps as the women listener, using the kids string.
        kidsButton?.setOnClickListener {
            //LOG firebase event
            val currActivity = activity
            val screenNameVar = getString(R.string.onboarding_screen)
            val clickTypeVar = getString(R.string.button)
            val clickTextVar = getString(R.string.onboarding_kids)

            val eventBundle = Bundle()
            eventBundle.putString(currActivity!!.getString(R.string.screen_name), screenNameVar)
            eventBundle.putString(currActivity.getString(R.string.click_type), clickTypeVar)
            eventBundle.putString(currActivity.getString(R.string.click_text), clickTextVar)
            MainApplication.getFirebaseAnalytics().logEvent(currActivity.getString(R.string.cta_click), eventBundle)

            resetButtonStyles()
            kidsButton?.setBackgroundResource(R.drawable.button_border_clicked)
            kidsButton?.setTextColor(Color.parseColor("#000000"))
            selectedSection = getString(R.string.onboarding_kids)
        }

        //continue button click listener
        this.continueButton = view.findViewById(R.id.button_onboarding_continue)
        continueButton?.setOnClickListener {
            // Set to true whenever continue is pressed, including when the user kept the women
            // default without tapping a section.
            sharedPrefs.edit().putBoolean("gender_selected", true).apply()

            //LOG firebase event
            val currActivity = activity
            val screenNameVar = getString(R.string.onboarding_screen)
            val clickTypeVar = getString(R.string.button)
            val clickTextVar = getString(R.string.onboarding_continue)

            val eventBundle = Bundle()
            eventBundle.putString(currActivity!!.getString(R.string.screen_name), screenNameVar)
            eventBundle.putString(currActivity.getString(R.string.click_type), clickTypeVar)
            eventBundle.putString(currActivity.getString(R.string.click_text), clickTextVar)
            MainApplication.getFirebaseAnalytics().logEvent(currActivity.getString(R.string.cta_click), eventBundle)

            //Log that the user selected their gender at some point through onboarding
            val eventName = getString(R.string.completed_onboarding)
            val paramVal = getString(R.string.true_value)
            MainApplication.getFirebaseAnalytics().setUserProperty(eventName, paramVal)

            // Continue takes the highlighted style and every section button loses its highlight
            // just before the fragment is removed.
            resetButtonStyles()
            continueButton?.setBackgroundResource(R.drawable.button_border_clicked)
            continueButton?.setTextColor(Color.parseColor("#000000"))

            //Inject the javascript script to change sections
            mainActivityRef.sections[0].runScript(DefaultScriptInjection("window.FAApp.genderButtonClick('"+selectedSection+"')"))

            // Uses the same checkout_started check as skip: tab 0 only when checkout has not
            // started.
            if(!sharedPrefs.getBoolean("checkout_started", false)) {
                mainActivityRef.presenter.tabNavigator.navigate(0)
            }

            sharedPrefs.edit().putString("section_to_load", selectedSection).apply()
            // The fragment is dismissed only after the script, navigation and preference write
            // have run.
            mainActivityRef.removeFragment()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback when the fragment returns to the foreground. On the first resume this
        // repeats the start already called in onCreateView.
        videoView?.start()
    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the playback position, so the next onResume continues from the same point.
        videoView?.pause()
    }

    override fun onDestroy() {
        // Only calls super; the view references and listeners set in onCreateView are not cleared
        // here.
        super.onDestroy()
    }
}
