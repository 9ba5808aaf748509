/*
 * Turns a layout type code and a data type into the matching data field view, and gives that view
 * TableRow layout params for its share of the row width.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;

public class WearViewCreator {

    /**
     * Layout type codes for createDataView; GRAPH and BACKGROUND_ZONES have no case there, so like
     * any unknown code they produce a data-only view.
     */
    public static final int DATA_ONLY = 0;
    public static final int TITLE_ABOVE = 1;
    public static final int TITLE_ABOVE_UNITS_SIDE = 2;
    public static final int TITLE_UNITS_SIDES = 3;
    public static final int BUTTON = 4;
    public static final int GRAPH = 5;
    public static final int MAP = 6;
    public static final int DATA_UNITS = 7;
    public static final int BACKGROUND_ZONES = 8;


    /**
     * kms is unboxed when passed on, so a null value throws NullPointerException. For BUTTON the
     * dataType is used as the button type, and MAP ignores the data and units arguments.
     */
    public static View createDataView(Context context, int view_type, int dataType, float weight, int font_size, Boolean kms, boolean miles) {
        View view = null;

        switch (view_type) {
            case DATA_ONLY: {
                view = new WearViewDataOnly(context, dataType, font_size, kms, miles);
                break;
            }

            case TITLE_ABOVE: {
                view = new WearViewTitleAbove(context, dataType, font_size, kms, miles);
                break;
            }
            case TITLE_ABOVE_UNITS_SIDE: {
                view = new WearViewTitleAboveUnitsSide(context, dataType, font_size, kms, miles);
                break;
            }
            case TITLE_UNITS_SIDES: {
                view = new WearViewTitleUnitsSides(context, dataType, font_size, kms, miles);
                break;
            }
            case BUTTON: {
                view = new WearViewButton(context, dataType);
                break;
            }
            case MAP: {
                view = new WearViewMapBasic(context, false);
                break;
            }
            case DATA_UNITS: {
                view = new WearViewDataUnits(context, dataType, font_size, kms, miles);
                break;
            }
            default: {
                view = new WearViewDataOnly(context, dataType, font_size, kms, miles);
                break;
            }

        }
        // Zero width with a weight lets the TableRow split its width by weight; the 1f here is
        // replaced by the weight argument. Example: sibling views weighted 1 and 2 get one third
        // and two thirds of the row.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        params.weight = weight;

        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
        return view;
    }
}
