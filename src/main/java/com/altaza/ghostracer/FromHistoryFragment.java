/*
 * Binds the history table's rows to a two-line list through a loader: onCreate builds the adapter
 * and starts loader 0, HistoryCursorLoader fetches the cursor from TrackingDatabaseHelper, and
 * onLoadFinished and onLoaderReset swap it into and out of the adapter. A click checks the ghost
 * limit on the host activity, which must be an AddGhostActivity, before opening the row.
 */
package com.altaza.ghostracer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.SQLiteCursorLoader;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.util.SettingsUtil;

/**
 * Lists the user's own recordings, newest first. Picking one opens it in GhostHistoryActivity to
 * be trimmed and saved as a ghost, within the ghost limit.
 */
public class FromHistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private SimpleCursorAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance, so a units change shows only after the fragment is
        // created again.
        final boolean kmUnits = SettingsUtil.isKmUnits(PreferenceManager.getDefaultSharedPreferences(requireActivity()));
        mAdapter = new SimpleCursorAdapter(requireActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"name", "distance"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        // Only the distance column is formatted here, from meters into the unit setting; returning
        // false for the name column leaves it to the adapter's default text binding.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (cursor.getColumnIndex("distance") == columnIndex) {
                    ((TextView) view).setText(Conversions.MetersToDistance(cursor.getLong(columnIndex), kmUnits, true));
                    return true;
                }
                return false;
            }
        });
        setListAdapter(mAdapter);
        // initLoader reuses a loader that already exists under id 0, so a recreated fragment gets
        // the loaded cursor without a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // When no more ghosts may be added, the screen is left instead of opening the recording;
        // otherwise id, the row's _id as the adapter reads it from the cursor, is passed on as an
        // int.
        if (!((AddGhostActivity) requireActivity()).ableToAddGhost()) {
            requireActivity().onBackPressed();
            return;
        }
        Intent intent = new Intent(requireActivity(), GhostHistoryActivity.class);
        intent.putExtra(GhostHistoryActivity.ACTIVITY_ID, (int) id);
        startActivity(intent);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new HistoryCursorLoader(requireActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader's cursor goes away.
        mAdapter.swapCursor(null);
    }

    /**
     * Static, so the loader holds no reference to the fragment and can outlive it across
     * recreation.
     */
    public static class HistoryCursorLoader extends SQLiteCursorLoader {

        public HistoryCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadCursor() {
            return TrackingDatabaseHelper.getInstance(getContext()).getHistory();
        }
    }
}
