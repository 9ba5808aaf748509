/*
 * Shows heart-rate zone lower bounds and lets the user edit them. The bounds are derived from the
 * resting and maximum heart rate held in the default shared preferences. onCreate fills the two
 * edit texts, loads the zones array and calls createRows, which builds one table row per zone.
 * Each row's plus and minus buttons share the zones array through the two listeners, which step a
 * bound by one bpm while keeping the bounds strictly ascending. Save writes max, resting and zones
 * back to preferences, and the default button recomputes the zones from the typed values.
 */
package com.altaza.ghostracer

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.altaza.ghostracer.shared.Utils.PreferencesUtils
import java.util.Arrays
import java.util.HashSet

class HeartrateActivity : PremiumActivity() {
    /**
     * Lower bound of each zone in bpm, where index i matches row i and zoneNames[i], so there must
     * be at most five entries. It is assigned in onCreate before createRows reads it.
     */
    private lateinit var zones: IntArray

    private val zoneNames = arrayOf("Recovery", "Endurance", "Tempo", "Threshold", "Vo2Max")

    private var maxEditText: EditText? = null
    private var minEditText: EditText? = null
    private var tableLayout: TableLayout? = null

    var positiveListener: View.OnClickListener = View.OnClickListener { view ->
        if (PremiumActivity.isPremium)
        {
            val index = view.getTag() as Int
            var value = zones[index]
            val zoneRange = (view.getParent() as TableRow).findViewById<View>(R.id.zoneRange) as TextView
            // If the max field is not an integer, the click is ignored and the zone is left
            // unchanged.
            val max = maxEditText!!.text.toString().toIntOrNull() ?: return@OnClickListener
            // Upper limit is one below the next zone's bound, or max for the last zone; with a
            // next bound of 155, this bound can rise to 154 at most.
            val nextZone = if (index < zones.size - 1) zones[index + 1] - 1 else max
            if (value < nextZone) {
                value++
            }
            zones[index] = value
            // Percent of max, truncated: 152 with max 190 gives 152/190*100 = 80, shown as "152
            // (80%)".
            zoneRange.text = value.toString() + " (" + (value.toFloat()/max*100).toInt() + "%)"
        } else {
            showPurchaseFragment("unlimited_ghosts", R.string.pro_feature_edit_hr_zones)
        }
    }

    var negativeListener: View.OnClickListener = View.OnClickListener { view ->
        if (PremiumActivity.isPremium)
        {
            val index = view.getTag() as Int
            var value = zones[index]
            val zoneRange = (view.getParent() as TableRow).findViewById<View>(R.id.zoneRange) as TextView
            val max = maxEditText!!.getText().toString().toIntOrNull() ?: return@OnClickListener
            // Lower limit is one above the previous zone's bound. Index 0 never reaches this line
            // because row 0's buttons are invisible, so index - 1 stays in range.
            if (value > zones[index - 1] + 1) value--
            zones[index] = value
            zoneRange.setText(value.toString() + " (" + (value.toFloat()/max*100).toInt() + "%)")
        } else {
            showPurchaseFragment("unlimited_ghosts", R.string.pro_feature_edit_hr_zones)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_heartrate)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.constraintLayout)) { view: View, compat: WindowInsetsCompat ->
            val systemBars = compat.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            compat
        }

        maxEditText = findViewById<View>(R.id.maxTextView) as EditText?
        minEditText = findViewById<View>(R.id.restingTextView) as EditText?

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val max = prefs.getInt("pref_max_heartrate", 190)
        val resting = prefs.getInt("pref_resting_heartrate", 60)
        maxEditText!!.setText("" + max)
        minEditText!!.setText("" + resting)

        tableLayout = findViewById<View>(R.id.tableLayout) as TableLayout?
        zones = PreferencesUtils.getHeartrateZones(prefs, resting, max)

        createRows()

        val activity = this
        findViewById<View>(R.id.save).setOnClickListener { v ->
            val editor = prefs.edit()
            // Falls back to the value loaded when the screen opened if the field can't be parsed.
            editor.putInt("pref_max_heartrate", maxEditText!!.text.toString().toIntOrNull() ?: max)
            editor.putInt("pref_resting_heartrate", minEditText!!.text.toString().toIntOrNull() ?: resting)
            // Zones are stored as a set of their string values
            editor.putStringSet("pref_heartrate_zones",
                HashSet(Arrays.asList(*Arrays.copyOf(arrayOfNulls<String>(zones.size).also { var i = 0; while (i < it.size) { it[i] = zones[i].toString()+"" ; i++} }, zones.size)
                )
            ))
            // A HashSet keeps no order, so the zone order is not carried in the stored value.
            editor.apply()
            // Leaves the screen through back navigation once the edits are queued.
            activity.onBackPressed()
        }
        findViewById<View>(R.id.cancel).setOnClickListener { v -> activity.onBackPressed() }

        findViewById<View>(R.id.buttonDefault).setOnClickListener { v ->
            val restingValue = minEditText!!.text.toString().toIntOrNull() ?: return@setOnClickListener
            val maxValue = maxEditText!!.text.toString().toIntOrNull() ?: return@setOnClickListener
            // Replaces any manual adjustments with zones computed from the typed resting and max
            // values.
            zones = PreferencesUtils.createDefaultHeartrateZones(restingValue, maxValue)
            createRows()
        }
    }

    private fun createRows() {
        // Clears existing rows so that repeated calls from the default button don't stack
        // duplicate rows.
        tableLayout!!.removeAllViewsInLayout()
        val scale = resources.displayMetrics.density
        // toInt throws on a non-numeric field. From onCreate it holds the stored max, and from the
        // default button it has already parsed.
        val max = maxEditText!!.getText().toString().toInt()
        for (i in 0 until zones.size) {
            val tableRow = layoutInflater.inflate(R.layout.table_row_heartrate, null) as TableRow
            (tableRow.findViewById<View>(R.id.zoneName) as TextView).setText("Z" + (i + 1) + " " + zoneNames[i])
            (tableRow.findViewById<View>(R.id.zoneRange) as TextView).setText(zones[i].toString() + " (" + (zones[i].toFloat()/max*100).toInt() + "%)")
            val buttonMinus = tableRow.findViewById<View>(R.id.buttonMinus) as ImageButton
            buttonMinus.setOnClickListener(negativeListener)
            // The tag carries the zone index that both listeners read to find which bound to
            // change.
            buttonMinus.setTag(i)
            val buttonPlus = tableRow.findViewById<View>(R.id.buttonAdd) as ImageButton
            buttonPlus.setOnClickListener(positiveListener)
            buttonPlus.setTag(i)
            // The first zone's lower bound is not adjustable
            if (i == 0) {
                buttonPlus.visibility = View.INVISIBLE
                buttonMinus.visibility = View.INVISIBLE
            }
            tableLayout!!.addView(tableRow, TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        }
    }

    companion object {

        private const val MINUS_BUTTON = 0
        private const val PLUS_BUTTON = 1

    }

}
