/*
 * Data field that shows only the value text, centred horizontally, with no label or units.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

public class WearViewDataOnly extends WearViewBase implements WearView {

    /**
     * Builds no text view, so every setter does nothing until init is called.
     */
    public WearViewDataOnly(Context context) {
        super(context);
    }

    /**
     * XML inflation uses a fixed data type of 1 and a text size of 30.
     */
    public WearViewDataOnly(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, 1, 30, true, true, true);
    }

    public WearViewDataOnly(Context context, int dataType, int  font_size, boolean km, boolean meters) {
        super(context);
        init(context, dataType, font_size, km, meters, true);
    }

    @Override
    public void init(Context context, int dataType, int textSize, boolean km, boolean meters, boolean singleRow) {
        super.init(context, textSize, dataType, km, meters, singleRow);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addView(dataTextView);
    }

    /**
     * Changes the type and units and resets the placeholder text to match the new type.
     */
    public void setup(int dataType, boolean kms, boolean meters){
        this.dataType = dataType;
        this.km = kms;
        this.meters = meters;
        if(dataTextView != null) {
            dataTextView.setText(BaseDataView.resetText(getContext(), this.dataType));
        }
    }

    @Override
    public void showUnits(boolean show) {
        //Units not used
    }

    @Override
    public void setLabelSize(float size) {
        //Label not used
    }

}
