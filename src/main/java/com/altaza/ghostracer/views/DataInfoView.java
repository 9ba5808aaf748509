/*
 * Compound view showing one live metric as a label, a value and a unit. Every constructor inflates
 * the layout and looks up the three text views, so they exist before any setter runs. setTitle
 * chooses the metric by index into Constants.DATASTRINGS and records the unit flags and an update
 * frequency from BaseDataView. update then reads that metric from the record service, the sensor
 * manager or the current ghost segment, converts it to the chosen units and writes it into the
 * value text; the split cases also recolor it by sign. Until setTitle runs, dataType is 0, so
 * update shows elapsed time.
 */
package com.altaza.ghostracer.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.RecordService;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.ghost.GhostDetail;
import com.altaza.ghostracer.shared.ghost.GhostInterval;
import com.altaza.ghostracer.shared.view.BaseDataView;

public class DataInfoView extends RelativeLayout {

    /**
     * Update frequency codes; updateFreq starts as the per-location value and setTitle replaces it
     * with the value BaseDataView gives for the chosen metric.
     */
    public static final int UPDATESECOND = 1;
    public static final int UPDATEOCASTIONAL = 2;
    public static final int UPDATEONLOCCATION = 3;

    private TextView lableTextView;
    private TextView dataTextView;
    private TextView unitsTextView;

    private String title = "";
    private String data = "0";
    private int fontSize = 30;
    /**
     * Index of the metric; it selects both the label from Constants.DATASTRINGS and the branch
     * taken in update.
     */
    private int dataType = 0;
    private boolean kph = true;
    private boolean meters = true;

    public int updateFreq = UPDATEONLOCCATION;

    public DataInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public DataInfoView(Context context) {
        super(context);
        initViews(context, null);
    }

    public DataInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_data_info, this, true);
        lableTextView = (TextView) findViewById(R.id.lableView);
        // title is still empty at construction, so the label starts blank and the value falls to
        // the else branch below, showing "0".
        lableTextView.setText(title);
        dataTextView = (TextView) findViewById(R.id.dataView);
        unitsTextView = (TextView) findViewById(R.id.units);

        if (lableTextView.getText().equals("Time")){
            dataTextView.setText("0:00:00");
        }
        else {
            dataTextView.setText(data);
        }


    }
    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
    }

    public String getTitle(){
        return title;
    }

    public int getDataType(){return dataType;}

    public void setTitle(int index, boolean km, boolean meters){

        // index must be valid for Constants.DATASTRINGS, or the lookup below throws; it is stored
        // first because setUpdateAmount reads dataType.
        dataType = index;
        title = Constants.DATASTRINGS[index];
        updateFreq = setUpdateAmount();
        kph = km;
        this.meters = meters;

        // Clears the green or red tint the split cases may have set for the previous metric.
        dataTextView.setTextColor(Color.WHITE);
        dataTextView.setText("0");

        if (lableTextView!=null) {
            lableTextView.setText(title);
            unitsTextView.setText(BaseDataView.setUnitText(dataType, kph, this.meters));
        }
    }

    public void setFontSize(int fontSize){
        this.fontSize = fontSize;
        if (dataTextView!=null) {
            dataTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSize);
        }
    }

    public void setText(String data){
        if (dataTextView!=null) {
            dataTextView.setText(data);
        }
    }

    private int setUpdateAmount(){

        int amount;

        amount = BaseDataView.GetUpdateAmount(dataType);

        return amount;
    }

    public void update(RecordService recordService, GhostDetail ghostInterval){

        // Each case reads its own source; ghostInterval may be null, and the ghost cases then
        // leave the value untouched.
        switch (dataType) {

            case 0: // Time
                long time = recordService.getTotalTime();

                // Example: 3725 seconds gives hr 1, min 2, sec 5 and shows "1:02:05".
                int hr = (int) (time / 3600);
                int min = (int) (time / 60) % 60;
                long sec = time % 60;

                dataTextView.setText(String.format("%d:%02d:%02d", hr, min, sec));
                break;
            case 1: // Distance
                double distance = recordService.getDistance();
                if (kph){
                    // Distance is treated as meters: 12345 shows "12.3" km, or 7.7 miles with the
                    // factor below.
                    dataTextView.setText(String.format("%.1f", distance/1000.0));
                }
                else{
                    dataTextView.setText(String.format("%.1f", distance*0.000621371192));
                }
                break;
            case 2: // Current speed
                double speed = recordService.getSpeed();
                if (kph){
                    // Speed is treated as m/s: 5 m/s shows 18.0 km/h, or 11.2 mph with 2.23693629.
                    dataTextView.setText(String.format("%.1f", speed*3.6));
                }
                else{
                    dataTextView.setText(String.format("%.1f", speed*2.23693629));
                }
                break;
            case 3: // Average speed
                double averageSpeed = recordService.getAverageSpeed();
                if (kph){
                    dataTextView.setText(String.format("%.1f", averageSpeed*3.6));
                }
                else{
                    dataTextView.setText(String.format("%.1f", averageSpeed*2.23693629));
                }
                break;
            case 4: // Altitude
                double alt = recordService.getAltitude();
                if (meters) {
                    dataTextView.setText(String.format("%.0f", alt));
                } else {
                    // Converts meters to feet, so 100 m shows "328".
                    dataTextView.setText(String.format("%.0f", alt*3.2808399));
                }
                break;
            case 5: // Gradient
                double gradient = recordService.getGradient();
                dataTextView.setText(String.format("%.1f", gradient));
                break;

            case 6: // Heart Rate
                // Heart rate, cadence and power come from the sensor manager, not from the
                // service's own getters.
                dataTextView.setText(recordService.getSensorManager().getBpm() + "");
                break;
            case 7: // Cadence
                dataTextView.setText(recordService.getSensorManager().getCadence() + "");
                break;
            case 8: // Power

                dataTextView.setText(recordService.getSensorManager().getPower() +"");
                break;
            case 9: // pace
                double paceV = recordService.getPace();
                String test = "pace m/s= " + paceV ;

                // Pace is seconds per km (or per mile) derived from speed: 4 m/s gives 1000 / 4 =
                // 250 s. Speeds of 0.5 m/s or less show "0:00", which also avoids dividing by
                // zero.
                if(paceV>0.5){
                    if (kph) {
                        double testPace = (1000/ paceV);
                        dataTextView.setText(Conversions.SecondsToMinutes((int) testPace));
                    } else {
                        double testPace = (1609.344 / paceV);
                        dataTextView.setText(Conversions.SecondsToMinutes((int) testPace));
                    }
                }
                else {
                    dataTextView.setText("0:" + "00");
                }
                break;
            case 10: // average pace
                double averageSpeedPace = recordService.getAverageSpeed();
                String test2 = "pace : averageSpeed = " + averageSpeedPace ;
                // Same pace conversion as above, but from average speed; 2.5 m/s in miles gives
                // 1609.344 / 2.5, about 643 s.
                if(averageSpeedPace>0.5) {
                    if (kph) {
                        double averagePace = (1000 / averageSpeedPace);
                        dataTextView.setText(Conversions.SecondsToMinutes((int) averagePace));
                    } else {
                        double averagePace = (1609.344 / averageSpeedPace);
                        String test3 = "pace : seconds miles = " + averagePace;
                        dataTextView.setText(Conversions.SecondsToMinutes((int) averagePace));
                    }
                } else {
                    dataTextView.setText("0:" + "00");
                }
                break;

            case 11:
                // Distance To go
                if (!recordService.noLocations() && ghostInterval!=null){
                    float distanceToGo = 0;
                    if (ghostInterval.started) {
                        // A started type 2 segment is cast to GhostInterval; if it is a time
                        // interval, the remaining time is shown instead of a distance, and the
                        // early break skips the label change and distance formatting.
                        if (ghostInterval.type == 2){
                            GhostInterval segment = (GhostInterval) ghostInterval;
                            if (segment.isTimeInterval()){
                                // Time interval & started
                                dataTextView.setText(Conversions.SecondsToMinutes((int)segment.distanceToFinish(recordService)));
                                break;
                            }
                        }

                        // A started segment shows the distance to its finish under the "finish"
                        // label.
                        lableTextView.setText(R.string.finish);
                        distanceToGo = ghostInterval.distanceToFinish(recordService);
                    }
                    else if (ghostInterval.type == 1) {
                        // A type 1 segment that has not started still shows its distance to
                        // finish, and the label is left unchanged.
                        distanceToGo = ghostInterval.distanceToFinish(recordService);
                    }
                    else{

                        // Otherwise shows the distance to the next ghost start that has not begun,
                        // under the "start" label.
                        distanceToGo = recordService.getGhostManager().getNextDistanceNotStarted();
                        lableTextView.setText(R.string.start);
                    }

                    if (kph){
                        dataTextView.setText(String.format("%.2f", distanceToGo / 1000.0f));
                    }
                    else{
                        dataTextView.setText(String.format("%.2f", distanceToGo*0.000621371192));
                    }
                }
                else{
                    lableTextView.setText(Constants.DATASTRINGS[dataType]);
                }
                break;

            case 12: // Distance to the next start
                if (!recordService.noLocations()) {
                    // Unlike case 11, this needs no current segment, only at least one location.
                    float distance2 = recordService.getGhostManager().getNextDistanceNotStarted();
                    if (kph) {
                        dataTextView.setText(String.format("%.2f", distance2 / 1000.0f));
                    } else {
                        dataTextView.setText(String.format("%.2f", distance2 * 0.000621371192));
                    }
                }
                else{
                    dataTextView.setText("0");
                }
                break;

            case 13: // Distance to the finish
                // With no locations or segment nothing is written; a segment that has not started
                // shows "0".
                if (!recordService.noLocations() && ghostInterval!=null) {
                    if (ghostInterval.started) {
                        float dis = ghostInterval.distanceToFinish(recordService)  ;
                        if (kph) {
                            dataTextView.setText(String.format("%.2f", dis / 1000.0f));
                        } else {
                            dataTextView.setText(String.format("%.2f", dis * 0.000621371192));
                        }
                    }
                    else{
                        dataTextView.setText("0");
                    }
                }
                break;
            case 14: // Compare to target split (time)
                if (!recordService.noLocations() && ghostInterval!=null) {
                    if (ghostInterval.started) {
                        int comp = ghostInterval.getSplitTime(recordService);
                        // A negative time split gets one tint and zero or positive gets the other.
                        if (comp < 0) {
                            dataTextView.setTextColor(-8063156);
                        } else {
                            dataTextView.setTextColor(-963508);
                        }
                        dataTextView.setText(Conversions.SecondsInToTime(comp));
                    }
                    else{
                        dataTextView.setText("0");
                        dataTextView.setTextColor(Color.WHITE);
                    }
                }
                break;
            case 15: // Compare to target split (distance)
                if (!recordService.noLocations() && ghostInterval!=null) {
                    if (ghostInterval.started) {
                        float comp = ghostInterval.getSplitDistance(recordService);
                        // The sign rule here is reversed from the time split: a positive distance
                        // difference gets the color that a negative time difference gets, and case
                        // 16 follows the same rule for speed.
                        if (comp > 0) {
                            dataTextView.setTextColor(-8063156);
                        } else {
                            dataTextView.setTextColor(-963508);
                        }
                        if (kph) {
                            dataTextView.setText(String.format("%.2f", comp / 1000.0f));
                        } else {
                            dataTextView.setText(String.format("%.2f", comp * 0.000621371192));
                        }
                    }
                    else{
                        dataTextView.setText("0");
                        dataTextView.setTextColor(Color.WHITE);
                    }
                }
                break;
            case 16: // Compare to target split (speed difference)
                if (!recordService.noLocations() && ghostInterval!=null) {
                    if (ghostInterval.started) {
                        float speedDif = ghostInterval.getSplitSpeed(recordService);
                        if (speedDif > 0) {
                            dataTextView.setTextColor(-8063156);
                        } else {
                            dataTextView.setTextColor(-963508);
                        }
                        dataTextView.setText(Conversions.MetersToSpeed(speedDif, kph, false));
                    }
                    else{
                        dataTextView.setText("0");
                        dataTextView.setTextColor(Color.WHITE);
                    }
                }
                break;



            default:
                // Any index without a case shows "0".
                dataTextView.setText("0");
                break;

        }

    }

    public void resetText(){

        // The reset text is chosen by BaseDataView for this metric.
        dataTextView.setText(BaseDataView.resetText(getContext(), dataType));

    }



    public void setMeters(boolean meters) {
        // Only the unit label changes now; the value is converted on the next update.
        this.meters = meters;
        unitsTextView.setText(BaseDataView.setUnitText(dataType, kph, this.meters));
    }

    public void setKM(boolean km) {
        // As with setMeters, the value text keeps its old units until update runs again.
        this.kph = km;
        unitsTextView.setText(BaseDataView.setUnitText(dataType, kph, meters));
    }
}
