/*
 * Hosts the add-ghost screen: it fills shared companion fields with the token and athlete of
 * account 0 and the unit preferences, reads the premium flag from the launching intent, and shows
 * AddGhostFragment in one container. Further screens are pushed with navigateTo onto the back
 * stack, and the toolbar title returns to the add-ghost title once that stack is empty.
 * ableToAddGhost gates new ghosts by the stored count unless premium.
 */
package com.altaza.ghostracer

import android.os.Bundle
import android.preference.PreferenceManager

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.altaza.ghostracer.accounts.Accounts
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper
import com.altaza.ghostracer.util.SettingsUtil

import timber.log.Timber

class AddGhostActivity : PremiumActivity() {

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_ghost)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)


        // These values go into companion fields, shared by all instances and overwritten on every
        // onCreate.
        token = Accounts.getAccessToken(this, 0)
        Timber.d("token = %s", token)
        athlete = Accounts.getAthlete(this, 0)
        metersUnits = SettingsUtil.isMetersUnits(preferences)
        kmUnits = SettingsUtil.isKmUnits(preferences)

        val extras = intent.extras
        if (extras != null) {
            // Without extras isPremium keeps whatever value it already had.
            isPremium = extras.getBoolean("is_ghost_unlocked", false)
        }

        // On recreation the fragment manager restores the existing fragment, so no new one is
        // placed over it.
        if (savedInstanceState == null) {

            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, AddGhostFragment())
                    .commit()
            toolbar.title = getString(R.string.add_ghost)
        }

        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                toolbar.title = getString(R.string.add_ghost)
            }
        }
    }

    /**
     * Returns false and opens the purchase screen when a non-premium user already has two or more
     * ghosts; with 1 stored a new one is allowed, with 2 it is blocked.
     */
    fun ableToAddGhost(): Boolean {
        val dbH = GhostsDatabaseHelper.getInstance(this)
        // Without premium only two ghosts can be stored
        if (!isPremium && dbH.getGhostCount() >= 2) {
            val productId = "unlimited_ghosts"
            showPurchaseFragment(productId, R.string.pro_feature_ghosts)
            return false
        }
        return true
    }

    fun navigateTo(fragment: Fragment, title: String) {
        val transaction = supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)

        // The back stack lets back return to the previous fragment, and the listener in onCreate
        // restores the title when the stack is empty.
        transaction.addToBackStack(null).commit()
        toolbar.title = title
    }

    companion object {
        @JvmField
        var token: String? = null
        @JvmField
        var athlete: Int = 0
        @JvmField
        var kmUnits = true
        @JvmField
        var metersUnits = true
    }
}
