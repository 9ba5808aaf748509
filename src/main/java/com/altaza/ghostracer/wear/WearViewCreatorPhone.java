/*
 * Builds the phone-side preview of a watch data screen from a JSON layout description.
 * createTableLayoutPhone takes one entry of the "pages" array and turns each row into a TableRow.
 * Each field object in a row becomes a view from createDataViewPhone, and the rows are added to
 * the supplied InfoTable. createDataViewPhone returns a stretched placeholder image for map fields
 * and otherwise delegates to WearViewCreator, then enlarges the text for the phone. Each field
 * view is tagged with its page, row and column, so one shared click listener can tell which field
 * was tapped.
 */
package com.altaza.ghostracer.wear;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.view.InfoTable;
import com.altaza.ghostracer.shared.view.WearView;
import com.altaza.ghostracer.shared.view.WearViewCreator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WearViewCreatorPhone {

    /**
     * For MAP the data, textSize and label arguments are unused: a fixed drawable is stretched
     * with FIT_XY over the cell, and widthWeight sets the cell's share of the row width.
     */
    public static View createDataViewPhone(Context context, int type, int data, float widthWeight, int textSize, Boolean showZones, boolean showLabel) {
        if (type == WearViewCreator.MAP) {

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            params.weight = widthWeight;
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            ImageView map = new ImageView(context);
            map.setImageResource(R.drawable.wear_map);
            map.setScaleType(ImageView.ScaleType.FIT_XY);
            map.setLayoutParams(params);
            return map;

        } else {
            View view = WearViewCreator.createDataView(context, type, data, widthWeight, textSize, showZones, showLabel);
            // Only WearView results are resized: the font is scaled by 1.05 and rounded (textSize
            // 20 gives 21), and labels get a fixed size of 15.
            if (view instanceof WearView) {
                ((WearView) view).setFontSize(Math.round(textSize * 1.05f));
                ((WearView) view).setLabelSize(15);
            }
            return view;
        }

    }

    /**
     * Rows are appended to infoTable, and the same table is returned. A JSONException, such as a
     * pageNumber outside the pages array or a missing "Type" or "Data" key, ends building early
     * and keeps any rows already added.
     */
    public static InfoTable createTableLayoutPhone(Context context, InfoTable infoTable, View.OnClickListener onClickListener, JSONObject pageObject, int pageNumber, boolean viewZones, boolean lapLayout, boolean divider) {

        try {
            int defaultTextSize = pageObject.getInt("default_data_size");
            JSONArray pageArray = pageObject.getJSONArray("pages");

            Object object = pageArray.get(pageNumber);
            Timber.d("create page %d %s", pageNumber, object);
            JSONArray rowArray = null;
            // A page is either a bare array of rows or an object holding a "fields" array and an
            // optional "show_heartrate_zones" flag that defaults to false.
            if (object instanceof JSONArray) {
                // If only an array is provided
                rowArray = (JSONArray) object;
            } else if (object instanceof JSONObject) {
                // If object provide check for show_heartrate_zones field
                infoTable.setShowZones(((JSONObject) object).optBoolean("show_heartrate_zones", false));
                rowArray = ((JSONObject) object).getJSONArray("fields");
            }


            for (int i = 0; i < rowArray.length(); i++) {
                TableRow.LayoutParams textViewParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                textViewParams.weight = 1.0f;
                TableRow tableRow = new TableRow(context);
                if(divider) tableRow.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);
                // The divider drawable is always set, but it only appears when divider is true,
                // since setShowDividers is called only then.
                tableRow.setDividerDrawable(context.getResources().getDrawable(R.drawable.divider_vertical_grey));

                JSONArray columnArray = rowArray.getJSONArray(i);

                for (int j = 0; j < columnArray.length(); j++) {
                    JSONObject dataFields = columnArray.getJSONObject(j);
                    View view;
                    int type = dataFields.getInt("Type");
                    int data = dataFields.getInt("Data");
                    int wrap = dataFields.optInt("Wrap", 0);
                    // Fields share free row width by weight, so weights 1 and 3 give 25% and 75%;
                    // "Wrap":1 replaces any weight with 0.1, which gives that field a small share.
                    float widthWeight = (float) dataFields.optDouble("Weight", 1.0f);
                    if (wrap == 1) {
                        widthWeight = 0.1f;
                    }
                    // A missing "Font" falls back to the page's default_data_size.
                    int textSize = dataFields.optInt("Font", defaultTextSize);
                    Boolean showZones = viewZones;

                    view = createDataViewPhone(context, type, data, widthWeight, textSize, showZones, lapLayout);

                    // The tag holds {page, row, column}; for example, {2, 0, 1} is the second
                    // field of the first row on page 2, and onClickListener can read it back to
                    // locate the field in the JSON.
                    int[] tag = new int[3];
                    tag[0] = pageNumber;
                    tag[1] = i;
                    tag[2] = j;
                    view.setTag(tag);
                    // Map fields get no click listener and no highlight, so they cannot be
                    // selected.
                    if (type != WearViewCreator.MAP) {
                        view.setOnClickListener(onClickListener);

                        // Add highlight to buttons
                        TypedValue outValue = new TypedValue();
                        // Resolving selectableItemBackground from the theme gives the platform's
                        // pressed-state feedback for the clickable field.
                        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        view.setBackgroundResource(outValue.resourceId);
                    }
                    tableRow.addView(view);
                }
                infoTable.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoTable;
    }

}
