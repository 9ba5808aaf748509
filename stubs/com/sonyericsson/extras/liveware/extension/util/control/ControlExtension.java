// Stand-in for the Sony SmartExtension host library (not served by any registry): only what the
// app's smartwatch package calls. There is no watch: what the control shows is kept here (screen
// state, layout, texts by view id, bitmap, menu) for the stand-in host to read.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;

public abstract class ControlExtension {

    protected final Context mContext;
    protected final String mHostAppPackageName;
    public int screenState = -1;
    public int layout;
    public final SparseArray<String> texts = new SparseArray<>();
    public Bitmap bitmap;
    public Bundle[] menu;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onKey(int action, int keyCode, long timeStamp) {
    }

    public void onTouch(ControlTouchEvent event) {
    }

    public void onSwipe(int direction) {
    }

    public void onError(int code) {
    }

    public void onMenuItemSelected(int menuItem) {
    }

    public void onActiveLowPowerModeChange(boolean lowPowerModeOn) {
    }

    protected void setScreenState(int state) {
        screenState = state;
    }

    /**
     * Each bundle sets the text "text_from extension" of the view "layout_reference".
     */
    protected void showLayout(int layoutId, Bundle[] layoutData) {
        layout = layoutId;
        bitmap = null;
        texts.clear();
        for (Bundle data : layoutData) {
            if (data != null) {
                texts.put(data.getInt("layout_reference"), data.getString("text_from extension"));
            }
        }
    }

    protected void sendText(int layoutReference, String text) {
        texts.put(layoutReference, text);
    }

    protected void showBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    protected void showMenu(Bundle[] menuItems) {
        menu = menuItems;
    }
}
