/*
 * Builds a clickable 50 by 50 dp image button, centred in its layout, whose icon
 * DataField.getDrawable picks from the button type.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.R;

public class WearViewButton extends RelativeLayout{
    public ImageView wearButton;

    public WearViewButton(Context context, int buttonType) {
        super(context);

        wearButton = new ImageView(context);
        wearButton.setImageResource(DataField.getDrawable(buttonType));
        wearButton.setScaleType(ImageView.ScaleType.CENTER);
        wearButton.setBackgroundResource(R.drawable.wear_small_button);
        // Storing the button type as the tag lets a click listener attached to the public
        // wearButton tell which button was pressed.
        wearButton.setTag(buttonType);
        wearButton.setClickable(true);

        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams((int)Conversions.convertDpToPixel(50F,context),(int)Conversions.convertDpToPixel(50F,context));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.addView(wearButton, params);
    }
}
