/*
 * Lays out one data field in a single row: the label at the left edge, the value centred, and the
 * units at the right edge, all centred vertically. init adds the views; setup and setUnits keep
 * the label, value and units text in step with the data type and unit flags. showUnits hides the
 * units while keeping their space.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altaza.ghostracer.shared.R;

public class WearViewTitleUnitsSides extends WearViewBase implements WearView {

    private TextView lableTextView;
    private TextView unitsTextView;

    public WearViewTitleUnitsSides(Context context) {
        super(context);
    }

    public WearViewTitleUnitsSides(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When inflated from XML, this uses the inherited dataType, km and meters values and a
        // font size of 30.
        init(context, dataType, 30, km, meters, true);
    }

    public WearViewTitleUnitsSides(Context context, int dataType, int fontSize, boolean km, boolean meters) {
        super(context);
        init(context, dataType, fontSize, km, meters, true);
    }

    @Override
    public void init(final Context context, final int dataType, final int fontSize, final boolean km, final boolean meters, final boolean showLabels) {
        super.init(context, fontSize, dataType, km, meters, showLabels);
        //for fields with label on side:
        lableTextView = createLabelView(context, showLabels);
        RelativeLayout.LayoutParams lableParamsSide = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lableParamsSide.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lableParamsSide.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(lableTextView, lableParamsSide);

        RelativeLayout.LayoutParams dataParamsSide = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dataParamsSide.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The data params only centre horizontally, so the container's CENTER gravity is what
        // centres the value vertically.
        setGravity(Gravity.CENTER);
        addView(dataTextView, dataParamsSide);


        RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The units are pinned to the right edge rather than to the value, so their place does not
        // depend on the value's width.
        unitParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        unitParams.addRule(RelativeLayout.CENTER_VERTICAL);

        unitsTextView = createUnitsView(context, showLabels);
        addView(unitsTextView, unitParams);

    }

    @Override
    public void setUnits(boolean km, boolean meters) {
        super.setUnits(km, meters);
        // The units view does not exist before init, so updating the flags alone is allowed then.
        if (unitsTextView != null) {
            unitsTextView.setText(BaseDataView.setUnitText(dataType, this.km, this.meters));
        }
    }


    @Override
    public void setup(int dataType, boolean km, boolean meters) {
        this.dataType = dataType;
        this.updateFreq = BaseDataView.GetUpdateAmount(dataType);
        this.km = km;
        this.meters = meters;

        // Texts are refreshed only once init has created the data view.
        if (dataTextView != null) {
            dataTextView.setTextColor(getResources().getColor(R.color.wear_text_white));
            dataTextView.setText(BaseDataView.resetText(getContext(), this.dataType));
            lableTextView.setText(BaseDataView.getLabelText(getContext(), this.dataType));
            unitsTextView.setText(BaseDataView.setUnitText(dataType, this.km, this.meters));
        }
    }

    @Override
    public void setLabelSize(float LabelSize) {
        lableTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LabelSize);
        // Label and units share one dip size.
        unitsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LabelSize);
    }

    @Override
    public void showUnits(final boolean showUnits) {
        if (showUnits) {
            unitsTextView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the units' space, so the row layout stays the same when the units
            // are hidden.
            unitsTextView.setVisibility(INVISIBLE);
        }
    }

}
