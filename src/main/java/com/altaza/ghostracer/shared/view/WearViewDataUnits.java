/*
 * Data field that shows the value with its units text to the right on the same baseline, with the
 * value centred horizontally. The units view is built in init after the value view is added, and
 * its rules find the value view through the id set in the base init. Changing the units or the
 * data type updates the units text as well as the value placeholder.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altaza.ghostracer.shared.R;

public class WearViewDataUnits extends WearViewBase implements WearView {

    private TextView unitsTextView;

    /**
     * Creates neither text view, so init must run before setLabelSize or showUnits, which use
     * unitsTextView directly.
     */
    public WearViewDataUnits(Context context) {
        super(context);
    }

    public WearViewDataUnits(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, 1, 30, true, true, true);
    }

    public WearViewDataUnits(Context context, int dataType, int  font_size, boolean km, boolean meters) {
        super(context);
        init(context, dataType, font_size, km, meters, true);
    }

    @Override
    public void init(Context context, int dataType, int textSize, boolean km, boolean meters, boolean singleRow) {
        super.init(context, textSize, dataType, km, meters, singleRow);
        RelativeLayout.LayoutParams data_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        data_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(dataTextView, data_params);

        LayoutParams unitsParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Baseline alignment keeps the units text level with the value text whatever the two text
        // sizes are.
        unitsParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.dataView);
        unitsParams.addRule(RelativeLayout.RIGHT_OF, R.id.dataView);

        unitsTextView = createUnitsView(context, singleRow);
        addView(unitsTextView, unitsParams);
    }

    @Override
    public void setUnits(boolean km, boolean meters) {
        super.setUnits(km, meters);
        if(unitsTextView != null) {
            unitsTextView.setText(BaseDataView.setUnitText(dataType, km, meters));

        }
    }

    @Override
    public void setFontSize(int font_size){
        super.setFontSize(font_size);
    }

    /**
     * Unlike init, this resets the colour to white and recomputes the update frequency for the new
     * type. The units view exists whenever the value view does, since init creates both.
     */
    public void setup(int dataType, boolean km, boolean meters){
        this.dataType = dataType;
        this.updateFreq = BaseDataView.GetUpdateAmount(this.dataType);
        this.km = km;
        this.meters = meters;
        if(dataTextView != null) {
            dataTextView.setTextColor(getResources().getColor(R.color.wear_text_white));
            dataTextView.setText(BaseDataView.resetText(getContext(), this.dataType));
            unitsTextView.setText(BaseDataView.setUnitText(dataType,km, meters));
        }
    }

    @Override
    public void setLabelSize(float size) {
        unitsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    @Override
    public void showUnits(boolean show) {
        if(show) {
            unitsTextView.setVisibility(VISIBLE);
        }else{
            // INVISIBLE keeps the space of the units, so the value does not move when the units
            // are hidden.
            unitsTextView.setVisibility(INVISIBLE);
        }
    }
}
