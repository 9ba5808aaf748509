/*
 * Shows a landscape-locked chart screen for the item whose id arrives in the launching intent's
 * extras.
 */
package com.altaza.ghostracer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class ChartActivity extends BaseActivity {
    public long id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Bundle extras = getIntent().getExtras();
        // getLong yields 0 when the "id" extra is absent, so id is 0 rather than unset.
        id = extras.getLong("id");
        setContentView(R.layout.activity_chart);

    }
}
