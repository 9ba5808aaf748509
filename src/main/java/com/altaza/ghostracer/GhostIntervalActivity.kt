package com.altaza.ghostracer

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager

import androidx.appcompat.widget.Toolbar

class GhostIntervalActivity : BaseActivity() {

    /**
     * Sets up the toolbar, the screen orientation and the interval fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_blank_frame)
        // Find the toolbar view inside the activity layout
        val toolbar: Toolbar = findViewById(R.id.toolbar)

        // Set the support action bar to our toolbar
        setSupportActionBar(toolbar)

        toolbar.title = getString(R.string.title_activity_ghost_interval)

        // A value other than these three matches no branch and leaves the orientation as it was.
        val rotation = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("pref_rotation", "auto")!!
        when (rotation) {
            "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "auto" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // The fragment is added only on first creation. On recreation the fragment manager
        // restores the existing fragment, so a second copy is not stacked.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, GhostIntervalFragment()).commit()
        }
    }
}
