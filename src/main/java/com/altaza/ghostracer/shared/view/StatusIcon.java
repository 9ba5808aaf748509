/*
 * Shows a device's connection status as an image that switches between a connected and a
 * disconnected drawable, and the image can also be hidden. Icons are built either in code through
 * CreateIcon, which picks the drawable pair from the device type, or from layout XML, where the
 * pair comes from styleable attributes. The enabled and showIcon fields hold the last requested
 * state, so update can apply the drawable and visibility again later. A null drawable leaves the
 * view blank when it is shown.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.sensors.Device;

public class StatusIcon extends ImageView {

    /**
     * Public so callers can swap the pair; a change only appears after the next setEnabled or
     * update.
     */
    public Drawable enabledDrawable;
    public Drawable disabledDrawable;
    private boolean showIcon = false;
    private boolean enabled = false;
    /**
     * -1 means no device is attached; the XML constructor keeps that value until setDeviceId is
     * called.
     */
    private long id = -1;

    /**
     * Leaves both drawables null, so the caller must assign them before the icon can show
     * anything.
     */
    public StatusIcon(Context context, long id) {
        super(context);
        this.id = id;
        setVisible(true);
    }

    /**
     * Speed and speed-cadence devices share one icon pair, and any type not listed falls back to
     * the heart icons. Example: a POWER device whose state is CONNECTED ends up visible and
     * showing ic_power_connected.
     */
    public static StatusIcon CreateIcon(Context context, Device device) {
        StatusIcon returnIcon = new StatusIcon(context, device.id);
        switch(device.type){
            case Device.SPEED:
            case Device.SPEEDCADENCE:
                returnIcon.enabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_speed_cadence_connected);
                returnIcon.disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_speed_cadence_disconnected);
                break;
            case Device.POWER:
                returnIcon.enabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_power_connected);
                returnIcon.disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_power_disconnected);
                break;
            case Device.DISPLAY:
                returnIcon.enabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_display_connected);
                returnIcon.disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_display_disconnected);
                break;
            case Device.STEP_CADENCE:
                returnIcon.enabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_step_cadence_connected);
                returnIcon.disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_step_cadence_disconnected);
                break;
            case Device.ELEVATION:
                returnIcon.enabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_elevation_connected);
                returnIcon.disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_elevation_disconnected);
                break;
            case Device.AMBIENT_TEMPERATURE:
                returnIcon.enabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_thermometer_connected);
                returnIcon.disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_thermometer_disconnected);
                break;
            default:
                returnIcon.enabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_heart_connected);
                returnIcon.disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_heart_disconnected);
                break;
        }
        // Shows the disconnected icon first; setEnabled below replaces it with the connected one
        // when the device state is CONNECTED.
        returnIcon.setImageDrawable(returnIcon.disabledDrawable);
        returnIcon.showIcon = true;
        returnIcon.setVisible(true);
        returnIcon.setEnabled(device.state == Device.CONNECTED);
        return returnIcon;
    }

    public StatusIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.id = -1;
        // Takes the visibility that the base constructor read from XML, so an icon declared gone
        // stays gone after update.
        this.showIcon = getVisibility() == VISIBLE;
        TypedArray list = context.obtainStyledAttributes(attrs, R.styleable.StatusIcon, defStyleAttr, 0);
        try {
            this.enabledDrawable = list.getDrawable(R.styleable.StatusIcon_connectedDrawable);
            this.disabledDrawable = list.getDrawable(R.styleable.StatusIcon_disconnectedDrawable);
            setImageDrawable(this.disabledDrawable);
        } finally {
            list.recycle();
        }
        // Both drawables are replaced even if only one attribute was missing, which keeps the pair
        // matched.
        if (this.enabledDrawable == null || this.disabledDrawable == null) {
            //Set default icons
            this.enabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_heart_connected);
            this.disabledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_heart_disconnected);
            setImageDrawable(this.disabledDrawable);
        }
    }

    public void setDeviceId(long id) {
        this.id = id;
    }

    public long getDeviceId() {
        return this.id;
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden icon frees its space in the layout.
     */
    public void setVisible(boolean shown) {
        this.showIcon = shown;
        if (shown) {
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(GONE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            this.setImageDrawable(this.enabledDrawable);
        } else {
            this.setImageDrawable(this.disabledDrawable);
        }
    }

    /**
     * Applies the stored visibility and drawable again, for example after the drawables were
     * replaced or the visibility was changed elsewhere.
     */
    public void update(){
        if(this.showIcon) {
            this.setVisibility(VISIBLE);
            if (this.enabled) {
                this.setImageDrawable(this.enabledDrawable);
            } else {
                this.setImageDrawable(this.disabledDrawable);
            }
        } else {
            this.setVisibility(GONE);
        }
    }
}
