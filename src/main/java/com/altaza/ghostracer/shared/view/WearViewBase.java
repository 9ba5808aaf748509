/*
 * Base class for data field views: it owns the large value text view and keeps the data type,
 * units flags, update frequency and colour state that the text and its colour follow. Subclasses
 * call init, which builds the text view, and then add it along with any label or units views made
 * by the create helpers. Placeholder, label and units text come from BaseDataView, and update
 * passes this view to BaseDataView.update with the record service and an optional ghost. Static
 * flags shared by every instance control white-only text, ambient antialiasing and text
 * auto-sizing.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.ghost.GhostDetail;

import timber.log.Timber;

public class WearViewBase extends RelativeLayout{
    /**
     * Colour states stored in colourState; any other value is treated as neutral.
     */
    public static final int COLOUR_NEURAL = 0;
    public static final int COLOUR_POSITIVE = 1;
    public static final int COLOUR_NEGATIVE = 2;

    protected AppCompatTextView dataTextView;
    /**
     * The requested colour, kept even while ambient mode shows white so that it can be drawn again
     * when ambient ends.
     */
    private int colourState = COLOUR_NEURAL;
    protected int dataType = 0;
    protected int updateFreq = 1;
    protected boolean meters = true;
    protected boolean km = true;

    /**
     * Static, so these switches apply to every data view at once.
     */
    public static boolean disable_antialiasing = false;
    public static boolean whiteTextOnly = false;
    public static boolean auto_sizing = false;

    /**
     * Auto-sizing range in dp: from 8 up to the configured text size, in steps of 3.
     */
    private static final int auto_size_min = 8;
    private static final int auto_size_steps = 3;


    public WearViewBase(Context context) {
        super(context);
    }

    public WearViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The argument order here is textSize then dataType, which differs from the subclass init
     * overrides. The text view exists only after this runs; until then the setters below do
     * nothing because they check for null. The fields are set before reset because reset writes
     * the placeholder text for dataType.
     */
    public void init(Context context, int textSize, int dataType, boolean km, boolean meters, boolean singleRow) {
        //Fixes android preview
        if(isInEditMode()){
            setBackgroundColor(Color.BLACK);
        }
        this.km = km;
        this.meters = meters;
        this.dataType = dataType;
        this.updateFreq = BaseDataView.GetUpdateAmount(dataType);
        dataTextView = new AppCompatTextView(context);
        dataTextView.setMaxLines(1);
        if(singleRow) {
            // Single-row fields get the wearable data style; otherwise the default text appearance
            // stays.
            dataTextView.setTextAppearance(context, R.style.WearableDataField);
        }
        reset();
        // Runs after the style and reset, so the given size replaces any size set by the text
        // appearance.
        setFontSize(textSize);
        dataTextView.setIncludeFontPadding(false);
        // The id lets sibling views be placed relative to the value text, such as units placed
        // RIGHT_OF R.id.dataView.
        dataTextView.setId(R.id.dataView);
    }

    public TextView createLabelView(Context context, boolean singleRow){
        TextView labelTextView = new TextView(context);
        labelTextView.setId(R.id.labelView);
        if(singleRow) {
            labelTextView.setTextAppearance(context, R.style.WearableExtraSmall);
        }else{
            labelTextView.setTextColor(getResources().getColor(R.color.custom_theme_grey));
        }
        labelTextView.setMaxLines(1);
        labelTextView.setText(BaseDataView.getLabelText(getContext(), dataType));
        return labelTextView;
    }

    public TextView createUnitsView(Context context, boolean singleRow){
        TextView unitsTextView = new TextView(context);
        unitsTextView.setIncludeFontPadding(false);
        unitsTextView.setMaxLines(1);
        unitsTextView.setId(R.id.unitsView);
        if(singleRow) {
            unitsTextView.setTextAppearance(context, R.style.WearableExtraSmall);
        }
        unitsTextView.setText(BaseDataView.setUnitText(dataType,km, meters));
        return unitsTextView;
    }

    /**
     * Pulls the value text up under the label by a fifth of labelSpace, in dp. The integer
     * division happens first: a labelSpace of 12 gives 12/5 = 2, so the top margin is -2 dp, and
     * any labelSpace below 5 gives no shift.
     */
    public LayoutParams getDataParamsUnderLabel(int labelSpace){
        float dataSizeAdjustment = (labelSpace / 5)*-1;
        LayoutParams dataParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dataParams.addRule(RelativeLayout.BELOW, R.id.labelView);
        dataParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dataParams.setMargins(0, (int)Conversions.convertDpToPixel(dataSizeAdjustment,getContext()), 0, 0);
        return dataParams;
    }

    public void reset(){
        this.colourState = COLOUR_NEURAL;
        if(dataTextView != null) {
            dataTextView.setTextColor(getResources().getColor(R.color.wear_text_white));
            dataTextView.setText(BaseDataView.resetText(getContext(), dataType));
        }
    }

    private void setColourPositive(){
        if(dataTextView != null) {
            dataTextView.setTextColor(getResources().getColor(R.color.custom_theme_green));
        }
    }

    private void setColourNegative(){
        if(dataTextView != null) {
            dataTextView.setTextColor(getResources().getColor(R.color.custom_theme_red));
        }
    }

    private void setColourNeural(){
        if(dataTextView != null) {
            dataTextView.setTextColor(getResources().getColor(R.color.wear_text_white));
        }
    }

    /**
     * Writes the static flag, so every view becomes white-only, but only this view is recoloured
     * right away.
     */
    public void setWhiteOnly(boolean isWhiteOnly) {
        whiteTextOnly = isWhiteOnly;
        this.colourState = COLOUR_NEURAL;
        setColourNeural();
    }

    /**
     * In ambient mode a positive or negative state is only recorded, not drawn; onAmbientChanged
     * draws it when ambient ends. Neutral and unknown states recolour at once.
     */
    public void setColourState(int state, boolean ambient) {
        if (whiteTextOnly) {
            this.colourState = COLOUR_NEURAL;
            setColourNeural();
        } else {
            switch (state) {
                case COLOUR_POSITIVE: {
                    this.colourState = COLOUR_POSITIVE;
                    if (!ambient) {
                        setColourPositive();
                    }
                    break;
                }
                case COLOUR_NEGATIVE: {
                    this.colourState = COLOUR_NEGATIVE;
                    if (!ambient) {
                        setColourNegative();
                    }
                    break;
                }
                default: {
                    this.colourState = COLOUR_NEURAL;
                    setColourNeural();
                    break;
                }
            }
        }
    }

    private void changeColourState(int state){
        switch(state) {
            case COLOUR_POSITIVE : setColourPositive();
                break;
            case COLOUR_NEGATIVE : setColourNegative();
                break;
            case COLOUR_NEURAL :
            default: setColourNeural();
                break;
        }
    }

    /**
     * Entering ambient shows white text without clearing colourState, and leaving ambient draws
     * the stored colour again. Antialiasing is switched only when disable_antialiasing is set, and
     * the view is invalidated only on leaving ambient.
     */
    public void onAmbientChanged(boolean isAmbient) {
        if(isAmbient) {
            if(this.colourState != COLOUR_NEURAL){
                changeColourState(COLOUR_NEURAL);
            }
            if(dataTextView != null) {
                if(disable_antialiasing) {
                    dataTextView.getPaint().setAntiAlias(false);
                }
            }
        }else{
            if(this.colourState != COLOUR_NEURAL){
                changeColourState(this.colourState);
            }
            if(dataTextView != null) {
                if(disable_antialiasing) {
                    dataTextView.getPaint().setAntiAlias(true);
                    dataTextView.invalidate();
                }
            }
        }
    }

    public void setDataText(String data){
        if(dataTextView != null) {
            dataTextView.setText(data);
        }
    }

    public void setFontSize(int textSize){
        Timber.d("set font size");
        if(dataTextView != null) {
            dataTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // With auto-sizing the text shrinks to fit in 3 dp steps from 8 dp up to textSize; the
            // library throws IllegalArgumentException if textSize is not above 8.
            if (auto_sizing) {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(dataTextView, auto_size_min, textSize, auto_size_steps, TypedValue.COMPLEX_UNIT_DIP);
            }
        }
    }

    /**
     * Only stores the flags and resets the value to its placeholder; units text belongs to the
     * subclasses.
     */
    public void setUnits(boolean km, boolean meters) {
        this.km = km;
        this.meters = meters;
        if(dataTextView != null) {
            dataTextView.setText(BaseDataView.resetText(getContext(), dataType));
        }
    }

    public int getDataType(){
        return this.dataType;
    }

    public int getUpdateFrequency() {
        return updateFreq;
    }

    public void setUpdateFrequency(int amount) {
        updateFreq = amount;
    }

    /**
     * Without a ghost, null is passed for the ghost.
     */
    public void update(RecordService recordService, boolean update){
        BaseDataView.update(this, dataType, recordService, km, meters, update,  null);
    }

    /**
     * The ghost variant always passes false for the update flag.
     */
    public void update(RecordService recordService, GhostDetail ghost){
        BaseDataView.update(this, dataType, recordService, km, meters, false,  ghost);
    }

    /**
     * True only when the parent is a TableRow that holds this view alone; a null parent or any
     * other parent gives false.
     */
    public boolean isOnSingleRow(){
        View parent = (View) getParent();
        if(parent instanceof TableRow) {
            if (((TableRow) parent).getChildCount() == 1) {
                return true;
            }
        }
        return false;
    }
}
