/*
 * Shows the history screen: a toolbar titled for history above a container frame that holds a
 * HistoryFragment.
 */
package com.altaza.ghostracer

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

class HistoryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_blank_frame)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.title_activity_history)

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, HistoryFragment())
                    .commit()
        }
    }

}
