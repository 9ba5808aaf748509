/*
 * Shows a fixed list of ways to add a ghost and sends each tap to a dialog, a new screen or the
 * system file picker. The four Strava entries check the token held on AddGhostActivity. If that
 * check fails they show a sign-in prompt, which starts StravaAuth for a result; onActivityResult
 * then stores the returned token and athlete so the next tap goes through. Picked files are
 * checked by extension and handed to GhostHistoryActivity. The order of the entries array fixes
 * the positions that onListItemClick switches on.
 */
package com.altaza.ghostracer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment

import com.altaza.ghostracer.accounts.Accounts
import com.altaza.ghostracer.accounts.StravaAuth
import com.altaza.ghostracer.fragments.StravaRoutesFragment

import timber.log.Timber

class AddGhostFragment : ListFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The index of each string here is the position onListItemClick matches, so reordering or
        // inserting entries must be mirrored there.
        val entries = arrayOf(
            resources.getString(R.string.ghost_strava_segment_id),
            resources.getString(R.string.ghost_strava_starred_segments),
            resources.getString(R.string.ghost_strava_routes),
            resources.getString(R.string.ghost_strava_activities_list),
            resources.getString(R.string.ghost_gpx_files),
            resources.getString(R.string.ghost_intervals_manual),
            resources.getString(R.string.ghost_app_history)
        )
        // The adapter is set before super.onCreateView builds the default list view, so the list
        // is filled as soon as it is shown.
        listAdapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, entries)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Nothing happens unless the host is an AddGhostActivity. The ableToAddGhost check runs first,
     * and when it fails return@let leaves the let block before any position branch runs.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        (activity as? AddGhostActivity)?.let { activity ->
            when {
                !activity.ableToAddGhost() -> return@let
                position == 0 -> {
                    // Positions 0 to 3 each need Strava access: if the token equals "", the
                    // sign-in dialog is shown instead of the chosen screen.
                    if (AddGhostActivity.token != "") {
                        val alert: SegmentIdDialogBox = SegmentIdDialogBox.newInstance(AddGhostActivity.token)
                        alert.show(parentFragmentManager, "dialog")
                    } else {
                        showStravaSignIn()
                    }
                }
                position == 1 -> {
                    if (AddGhostActivity.token != "") {
                        val fragment = StravaStarredFragment()
                        val name: String = getString(R.string.ghost_strava_starred_segments)
                        activity.navigateTo(fragment, name)
                    } else {
                        showStravaSignIn()
                    }
                }
                position == 2 -> {
                    if (AddGhostActivity.token != "") {
                        val fragment = StravaRoutesFragment()
                        val name: String = getString(R.string.ghost_strava_routes)
                        activity.navigateTo(fragment, name)
                    } else {
                        showStravaSignIn()
                    }
                }
                position == 3 -> {
                    if (AddGhostActivity.token != "") {
                        val fragment = FromActivityFragment()
                        val name: String = getString(R.string.ghost_strava_activities_list)
                        activity.navigateTo(fragment, name)
                    } else {
                        showStravaSignIn()
                    }
                }
                position == 4 -> {
                    openFile()
                }
                position == 5 -> {
                    val intent = Intent(requireActivity(), GhostIntervalActivity::class.java)
                    startActivity(intent)
                }
                position == 6 -> {
                    val fragment = FromHistoryFragment()
                    val name: String = getString(R.string.ghost_app_history)
                    activity.navigateTo(fragment, name)
                }
            }
        }
    }

    /**
     * Accepts any MIME type, so filtering happens on the file name in onActivityResult under
     * REQUEST_IMPORT_GPX.
     */
    private fun openFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        startActivityForResult(intent, REQUEST_IMPORT_GPX)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_IMPORT_GPX -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val uri: Uri? = data.data
                    Timber.d("uri selected = %s", uri)
                    // Assumes the returned Uri and its last path segment are both present.
                    val lastPathSegment = uri!!.lastPathSegment!!
                    // A name without a dot skips the check and is passed on. Otherwise the text
                    // from the last dot is compared case-sensitively, so "ride.gpx" and "a.b.gpx"
                    // both give ".gpx" and pass, while "ride.GPX" is rejected.
                    if (lastPathSegment.contains(".")) {
                        val substr = lastPathSegment.substring(
                            lastPathSegment.lastIndexOf(".")
                        )
                        if (substr != ".gpx") {
                            Toast.makeText(activity, "File extension not supported", Toast.LENGTH_LONG).show()
                            return
                        }
                    }

                    // The chosen file goes to GhostHistoryActivity as its data Uri, with the
                    // "open_file" action.
                    val intent = Intent(activity, GhostHistoryActivity::class.java).apply {
                        action = "open_file"
                        setData(uri)
                    }
                    startActivity(intent)
                }
            }
            // 1212 is the request code showStravaSignIn uses for StravaAuth. On success the token
            // extra and the athlete at index 0 are stored on AddGhostActivity for later taps.
            1212 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Access the result data
                    AddGhostActivity.token = data!!.getStringExtra("token")
                    AddGhostActivity.athlete = Accounts.getAthlete(requireActivity(), 0)
                }
            }
        }
    }

    /**
     * Asks before leaving for Strava sign-in. OK starts StravaAuth for a result under 1212, and
     * cancel only closes the dialog, leaving the token unchanged.
     */
    private fun showStravaSignIn() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.strava)
        builder.setMessage(R.string.strava_no_access)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            val intent = Intent(activity, StravaAuth::class.java)
            startActivityForResult(intent, 1212)
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    companion object {
        private const val READ_FOLDER_IMPORT = 3
        private const val REQUEST_IMPORT_GPX = 5
    }

    /**
     * Prompts for a numeric Strava segment id and starts CreateGhostStravaEffortActivity with it.
     */
    class SegmentIdDialogBox : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val input = EditText(activity)
            // The number input type limits the keyboard to digits, but length and range are still
            // checked when OK is pressed.
            input.inputType = InputType.TYPE_CLASS_NUMBER
            input.hint = "id"
            return AlertDialog.Builder(requireActivity())
                .setTitle("Strava Segment ID")
                .setView(input)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    val segmentId: String = input.text.toString()
                    when {
                        // Ids of two digits or fewer are rejected: "12" gets the too-small
                        // message, while "12345" becomes 12345. Digits beyond the Int range, such
                        // as "99999999999", make toInt throw and show "Value not valid".
                        segmentId.length > 2 -> {
                            try {
                                val value = segmentId.toInt()
                                CreateGhostStravaEffortActivity.Start(requireActivity(), value)
                            } catch (nfe: NumberFormatException) {
                                Toast.makeText(requireActivity().applicationContext, "Value not valid", Toast.LENGTH_LONG).show()
                            }
                        }
                        else -> {
                            Toast.makeText(requireActivity().applicationContext, "Value not valid, to small", Toast.LENGTH_LONG).show()
                        }
                    }
                    // The dialog closes after every OK, whether or not the id was accepted.
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .create()
        }

        companion object {
            fun newInstance(token: String?): SegmentIdDialogBox {
                val f = SegmentIdDialogBox()
                // Supply num input as an argument.
                val args = Bundle()
                args.putInt("num", 1)
                f.arguments = args
                return f
            }
        }
    }
}
