/*
 * Lays out one data field with its label centred at the top, the value below it, and the units
 * text to the right of the value on the same baseline. init creates the views; setup and setUnits
 * keep the label, value and units text in step with the data type and the km/meters flags.
 * showUnits hides the units while keeping their space.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altaza.ghostracer.shared.R;

public class WearViewTitleAboveUnitsSide extends WearViewBase implements WearView {

    private TextView lableTextView;
    private TextView unitsTextView;

    public WearViewTitleAboveUnitsSide(Context context) {
        super(context);
    }

    public WearViewTitleAboveUnitsSide(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When inflated from XML, this uses data type 1, font size 42, and the inherited km and
        // meters values.
        init(context, 1, 42, km, meters, true);
    }

    public WearViewTitleAboveUnitsSide(Context context, int dataType, int fontSize, boolean km, boolean meters) {
        super(context);
        init(context, dataType, fontSize, km, meters, true);
    }

    public WearViewTitleAboveUnitsSide(final Context context, final int dataType, final int fontSize, final boolean km, final boolean meters, final boolean showLabels) {
        super(context);
        init(context, dataType, fontSize, km, meters, showLabels);
    }


    //Add labels
    @Override
    public void init(final Context context, final int dataType, final int fontSize, final boolean km, final boolean meters, final boolean showLabels) {
        // The base init takes fontSize before dataType.
        super.init(context, fontSize, dataType, km, meters, showLabels);

        lableTextView = createLabelView(context, showLabels);
        RelativeLayout.LayoutParams lableParamsAbove = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lableParamsAbove.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lableParamsAbove.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(lableTextView,lableParamsAbove);


        RelativeLayout.LayoutParams dataParams = getDataParamsUnderLabel(fontSize);
        addView(dataTextView, dataParams);

        //to add units against data on one level:

        RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchored to the view with id R.id.dataView, so the units share the value's text baseline
        // and sit just to its right.
        unitParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.dataView);
        unitParams.addRule(RelativeLayout.RIGHT_OF, R.id.dataView);

        unitsTextView = createUnitsView(context, showLabels);
        addView(unitsTextView, unitParams);

    }

    @Override
    public void setUnits(boolean km, boolean meters) {
        // The base call stores the flags, and the units text is then rebuilt from them; the check
        // skips this while the units view does not exist yet.
        super.setUnits(km, meters);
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

        // View texts are touched only once init has created the data view.
        if (dataTextView != null) {
            dataTextView.setTextColor(getResources().getColor(R.color.wear_text_white));
            dataTextView.setText(BaseDataView.resetText(getContext(), this.dataType));
            lableTextView.setText(BaseDataView.getLabelText(getContext(), this.dataType));
            unitsTextView.setText(BaseDataView.setUnitText(dataType, this.km, this.meters));
        }
    }

    @Override
    public void setFontSize(final int FontSize) {
        super.setFontSize(FontSize);
        dataTextView.setLayoutParams(getDataParamsUnderLabel(FontSize));
    }

    @Override
    public void setLabelSize(final float LabelSize) {
        lableTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LabelSize);
        // Units use the same dip size as the label.
        unitsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LabelSize);

    }

    @Override
    public void showUnits(boolean b) {
        if (b) {
            unitsTextView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the units' space, so the value does not shift when
            // they are hidden.
            unitsTextView.setVisibility(INVISIBLE);
        }
    }
}
