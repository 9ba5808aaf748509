/*
 * Lays out one data field with its label centred at the top and the value below it, on top of the
 * text views and fields from WearViewBase. init builds the views, and setup later sets the data
 * type and unit flags, then refreshes the value and label text. This layout shows no units.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altaza.ghostracer.shared.R;

public class WearViewTitleAbove extends WearViewBase implements WearView {

    private TextView lableTextView;

    public WearViewTitleAbove(Context context) {
        super(context);
    }

    public WearViewTitleAbove(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When inflated from XML, this uses the inherited dataType value and a font size of 30.
        init(context, dataType, 30, true, true, true);
    }

    public WearViewTitleAbove(Context context, int dataType, int fontSize, boolean km, boolean meters) {
        super(context);
        init(context, dataType, fontSize, km, meters, true);
    }

    @Override
    public void init(final Context context, final int dataType, final int fontSize, final boolean km, final boolean meters, final boolean showLabels) {
        // The base init takes fontSize before dataType, the reverse of this method's parameters.
        super.init(context, fontSize, dataType, km, meters, showLabels);

        lableTextView = createLabelView(context, showLabels);
        RelativeLayout.LayoutParams lableParamsAbove = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lableParamsAbove.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lableParamsAbove.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(lableTextView, lableParamsAbove);

        // The value's position under the label depends on the font size, which is why setFontSize
        // recomputes these params.
        RelativeLayout.LayoutParams dataParams = getDataParamsUnderLabel(fontSize);
        addView(dataTextView, dataParams);
    }

    @Override
    public void setup(int dataType, boolean km, boolean meters) {
        this.dataType = dataType;
        // How often the value refreshes depends on the data type.
        this.updateFreq = BaseDataView.GetUpdateAmount(dataType);
        this.km = km;
        this.meters = meters;

        // Texts are set only once the data view exists; before that only the fields change.
        if (dataTextView != null) {
            dataTextView.setTextColor(getResources().getColor(R.color.wear_text_white));
            dataTextView.setText(BaseDataView.resetText(getContext(), this.dataType));
            lableTextView.setText(BaseDataView.getLabelText(getContext(), this.dataType));
        }
    }

    @Override
    public void setFontSize(final int FontSize) {
        super.setFontSize(FontSize);
        // The size change moves the value, so its params under the label are rebuilt.
        dataTextView.setLayoutParams(getDataParamsUnderLabel(FontSize));
    }

    @Override
    public void setLabelSize(final float LabelSize) {
        // Label size is given in dip units.
        lableTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LabelSize);
    }

    @Override
    public void showUnits(boolean b) {
        //This layout has no units view
        return;
    }

}
