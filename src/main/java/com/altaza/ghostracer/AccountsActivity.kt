/*
 * Shows the stored accounts in a list fed by a cursor loader, and lets the user remove or rename
 * them or start linking a new one. Loader id 0 is created in onCreate and queries the accounts
 * table through AccountsCursorLoader; onLoadFinished swaps each new cursor into the adapter and
 * onLoaderReset detaches it. Removal, rename, a returning sign-in activity and a new intent all
 * end with forceLoad on that same loader, so the list is re-queried rather than edited in place. A
 * long press opens a contextual action mode whose menu hides rename when more than one row is
 * checked.
 */
package com.altaza.ghostracer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.altaza.ghostracer.accounts.Accounts
import com.altaza.ghostracer.accounts.RunkeeperAuthActivity
import com.altaza.ghostracer.accounts.SmashRunAuthActivity
import com.altaza.ghostracer.accounts.StravaAuth
import com.altaza.ghostracer.adapters.arrayAdapterAddAccount
import com.altaza.ghostracer.adapters.cursorAdapterAccounts
import com.altaza.ghostracer.databases.SettingsDBHelper
import com.altaza.ghostracer.shared.database.SQLiteCursorLoader
import com.google.android.material.floatingactionbutton.FloatingActionButton

import timber.log.Timber

import java.util.ArrayList

/**
 * Acts as its own loader callback, so the loader manager delivers cursors straight to this
 * activity and on to the list adapter.
 */
class AccountsActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    private lateinit var toolbar: Toolbar
    private var listView: ListView? = null
    /**
     * Starts with no cursor; rows appear only after onLoadFinished swaps one in.
     */
    private var mCursorAdapter: cursorAdapterAccounts? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_accounts)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        listView = findViewById(R.id.listView)
        mCursorAdapter = cursorAdapterAccounts(this, null, 0)

        // Multiple-modal choice lets a long press start the action mode and then check several
        // rows at once.
        listView!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
        listView!!.setOnItemLongClickListener { _, _, _, _ -> true }
        listView!!.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {
            override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {

                if (listView != null)
                    // With two or more checked rows rename is hidden; with one, or after
                    // unchecking down to one, it is shown again.
                    if (listView!!.checkedItemCount > 1) {
                        // Rename only applies to a single account, so hide it for multiple selections
                        for (i in 0 until mode.menu.size()) {

                            if (mode.menu.getItem(i).itemId == R.id.rename) mode.menu.getItem(i).isVisible = false
                        }

                    } else {
                        // Make the rename action available again
                        for (i in 0 until mode.menu.size()) {

                            if (mode.menu.getItem(i).itemId == R.id.rename) mode.menu.getItem(i).isVisible = true

                        }
                    }
            }

            // Called when the user selects a contextual menu item
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // Ids of the checked rows as the adapter reports them; these are what the database
                // helper receives for removal and rename.
                val checked = listView!!.checkedItemIds

                when (item.itemId) {
                    R.id.remove -> {

                        val checkedItems = listView!!.checkedItemPositions
                        for (i in 0 until listView!!.adapter.count) {

                            if (checkedItems.get(i)) {
                                val item2 = listView!!.adapter.getItem(i)
                                val item1 = mCursorAdapter!!.getItem(i) as Cursor
                            }
                        }
                        // All checked ids are removed in one call, before the reload, so the new
                        // cursor no longer contains them.
                        SettingsDBHelper.getInstance(this@AccountsActivity).removeAccounts(checked)
                        // Reloads the cursor, then refreshes ListView after selected items have been deleted
                        val loader = LoaderManager.getInstance(this@AccountsActivity).getLoader<Cursor>(0)
                        // The loader was created in onCreate, so getLoader(0) is expected to
                        // exist; forceLoad re-runs the query and the result arrives through
                        // onLoadFinished.
                        loader!!.forceLoad()
                        // Finishing the mode clears the selection and closes the contextual bar.
                        mode.finish()
                        return true
                    }
                    R.id.rename -> {
                        // Rename is only visible while exactly one row is checked, so the first id
                        // is the account to rename.
                        val accountId = checked[0]
                        val alert = AlertDialog.Builder(this@AccountsActivity)
                        val input = EditText(this@AccountsActivity)
                        val name = SettingsDBHelper.getInstance(this@AccountsActivity).getAccountName(accountId)
                        // Prefills the stored name, or a fixed placeholder when the helper returns
                        // null.
                        input.setText(name ?: "account name", TextView.BufferType.EDITABLE)
                        alert.setView(input)
                        alert.setTitle("Account name")

                        alert.setPositiveButton(getText(R.string.save)) { dialog, id ->
                            val text = input.text.toString()

                            // The text is saved exactly as typed, so an empty entry is stored as
                            // an empty name.
                            SettingsDBHelper.getInstance(this@AccountsActivity).changeName(accountId, text)

                            val loader = LoaderManager.getInstance(this@AccountsActivity).getLoader<Cursor>(0)
                            loader!!.forceLoad()


                            dialog.cancel()
                        }

                        val alertDialog = alert.create()
                        alertDialog.show()
                        return true
                    }

                }
                // Unknown menu ids are reported unhandled and leave the action mode open.
                return false
            }

            // Called when the action mode is created; startActionMode() was called
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

                // Returning true lets the action mode start with the inflated remove and rename
                // items.
                mode.menuInflater.inflate(R.menu.menu_accounts, menu)

                return true
            }

            // Called when the user exits the action mode
            override fun onDestroyActionMode(mode: ActionMode) {}

            // Returning false tells the framework this method changed nothing; rename visibility
            // is adjusted in onItemCheckedStateChanged instead.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }
        })
        listView!!.setAdapter(mCursorAdapter)

        val floatingActionButton = findViewById<FloatingActionButton>(R.id.addFab)
        // The button opens the picker for linking a new account.
        floatingActionButton.setOnClickListener { showListDialog() }

        // Prepare the loader; either re-connect with an existing one, or Start a new one.
        LoaderManager.getInstance(this).initLoader(0, null, this)

    }

    public override fun onDestroy() {

        super.onDestroy()
    }

    /**
     * Asks the package manager for the package's info; NameNotFoundException means it is not
     * installed.
     */
    internal fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    private fun showListDialog() {
        // The dialog rows follow this list order, and the click index which selects from this same
        // list.
        val list = ArrayList<Accounts.Account>()
        list.add(Accounts.Strava)
        list.add(Accounts.SmashRun)
        list.add(Accounts.RunKeeper)


        val account = arrayAdapterAddAccount(this, list)

        val accountsDialog = AlertDialog.Builder(this)
        accountsDialog.setTitle(R.string.accounts).setAdapter(account) { dialog, which ->

            when (list[which].site_code) {
                0 -> {
                    val packageManager = this@AccountsActivity.packageManager
                    // Use the Strava app for authorization when it is installed
                    if (isPackageInstalled("com.strava", packageManager)) {
                        // Builds an authorize request with client id, redirect, code response
                        // type, forced approval and read and write activity scopes, then hands it
                        // to whatever handles the view intent.
                        val click_start_uri = Uri.parse(Accounts.url("https://strava.com/oauth/mobile/authorize")).buildUpon()
                                .appendQueryParameter("client_id", "YOUR_STRAVA_CLIENT_ID")
                                .appendQueryParameter("redirect_uri", "http://localhost/ghostracer")
                                .appendQueryParameter("response_type", "code")
                                .appendQueryParameter("approval_prompt", "force")
                                .appendQueryParameter("scope", "read,read_all,activity:read,activity:read_all,activity:write")
                                .build()
                        val stravaAppIntent = Intent(Intent.ACTION_VIEW, click_start_uri)
                        // Started without a request code, so this route never reaches
                        // onActivityResult.
                        startActivity(stravaAppIntent)
                    } else {

                        val inte = Intent(this@AccountsActivity, StravaAuth::class.java)
                        // Request codes 0, 1 and 2 match the site codes, although onActivityResult
                        // reloads for any code.
                        startActivityForResult(inte, 0)
                    }
                }

                1 -> {
                    var inte = Intent(this@AccountsActivity, SmashRunAuthActivity::class.java)
                    startActivityForResult(inte, 1)
                }
                2 -> {
                    var inte = Intent(this@AccountsActivity, RunkeeperAuthActivity::class.java)
                    startActivityForResult(inte, 2)
                }
            }
        }
        accountsDialog.show()
    }

    /**
     * Reloads the list when the activity receives a new intent, and stores that intent so later
     * getIntent calls return it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.i("onNewIntent")
        val loader = LoaderManager.getInstance(this).getLoader<Cursor>(0)
        loader!!.forceLoad()

        setIntent(intent)
    }

    /**
     * Reloads for every request and result code, including a cancelled sign-in, since the result
     * is not inspected.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reloads the cursor, then refreshes ListView after new Account has been added.
        val loader = LoaderManager.getInstance(this).getLoader<Cursor>(0)
        loader!!.forceLoad()

        Timber.i("onActivity For results, request code = %d ", requestCode)
    }

    /**
     * Returning false means no options menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    /**
     * Every id gets the same kind of loader; this activity only asks for id 0.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return AccountsCursorLoader(this)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // Swaps the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mCursorAdapter!!.swapCursor(data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no longer using it.
        mCursorAdapter!!.swapCursor(null)
    }

    /**
     * Loads all rows of the accounts table for display in the list view.
     */
    class AccountsCursorLoader(context: Context) : SQLiteCursorLoader(context) {

        /**
         * Returns every column of every accounts row; an empty table gives an empty cursor, and
         * only a non-empty result is logged.
         */
        override fun loadCursor(): Cursor {

            val dbH = SettingsDBHelper.getInstance(context)
            val db = dbH.writableDatabase
            val c = db.rawQuery("SELECT * FROM accounts", null)
            if (c.count > 0) Timber.i("cursor count = %d", c.count)


            return c


        }
    }
}
