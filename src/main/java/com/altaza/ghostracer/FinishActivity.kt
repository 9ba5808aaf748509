/*
 * Screen that shows the result for one stored record. It reads the record id from the "id" extra,
 * applies the saved rotation preference and adds FinishFragment for that id on first creation.
 */
package com.altaza.ghostracer

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager

import androidx.appcompat.widget.Toolbar

class FinishActivity : BaseActivity() {


    /** The id of the record in the database, passed on to the fragment */
    @JvmField
    var databaseId: Long = 0

    /**
     * Sets up the toolbar, the screen orientation and the fragment that shows the results.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_blank_frame)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.title_activity_finish)

        val bundle = intent.extras
        // Requires the extras to exist; a missing "id" key gives getLong's default of 0.
        databaseId = bundle!!.getLong("id")


        val rotation = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_rotation", "auto")!!
        // Any value other than the three listed leaves the orientation unchanged.
        when (rotation) {
            "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "auto" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // After recreation the fragment manager restores the fragment, so adding it only on first
        // creation avoids a duplicate.
        if (savedInstanceState == null) {
            val fragment = FinishFragment.newInstance(databaseId)
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment).commit()
        }
    }
}
