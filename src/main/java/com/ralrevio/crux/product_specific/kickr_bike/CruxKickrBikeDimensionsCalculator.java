/*
 * Drives a native solver that turns a rider position, given either as seat and handlebar
 * coordinates or as body measurements, into bike dimension settings. Callers create a calculator,
 * set inputs by id from the InputType table with setInputValue, call calculate, and then read
 * results. Results come by id from the OutputType table through getOutputValue, or as a
 * CruxKickrBikeDimensions through getDimensions. The static convert helpers map different source
 * measurements (photo points, GURU, Trek, Retul, body size) onto this same set-then-calculate
 * sequence. They log any non-SUCCESS result code but return the calculator anyway.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import android.graphics.PointF;

import com.ralrevio.common.log.Log;
import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxKickrBikeDimensionsCalculator extends CruxObject {

	public static class CruxKickrBikeDimensionsCalculatorOutputType {

        /**
         * Ids for getOutputValue. No id is 9 and RESULT_CODE is 10, so look ids up by name rather
         * than by counting positions.
         */
        public static final int SETBACK_MM = 0;
        public static final int SEAT_POST_MM = 1;
        public static final int REACH_MM = 2;
        public static final int STACK_MM = 3;
        public static final int FRAME = 4;
        public static final int SETBACK_ERROR_MM = 5;
        public static final int SEAT_POST_ERROR_MM = 6;
        public static final int REACH_ERROR_MM = 7;
        public static final int STACK_ERROR_MM = 8;
        public static final int RESULT_CODE = 10;
        public static final int TOP_TUBE_OFFSET_DEG = 11;
        public static final int CRANK_LENGTH_MM = 12;
        public static final int TOP_TUBE_OFFSET_DELTA_DEG = 13;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsCalculatorOutputTypeEnum {}
    };

	public static class CruxKickrBikeDimensionsCalculatorInputType {

        /**
         * Ids for setInputValue. The numbering skips 4 and 26, and several entries below carry ids
         * that do not follow their declaration order, so always pass the named constant.
         */
        public static final int SEAT_X_MM = 0;
        public static final int SEAT_Y_MM = 1;
        public static final int HANDLEBAR_X_MM = 2;
        public static final int HANDLEBAR_Y_MM = 3;
        public static final int SEAT_RETRACTED_X_MM = 7;
        public static final int SEAT_RETRACTED_Y_MM = 8;
        public static final int HANDLEBAR_RETRACTED_X_MM = 9;
        public static final int HANDLEBAR_RETRACTED_Y_MM = 10;
        public static final int SETBACK_MIN_MM = 11;
        public static final int SETBACK_MAX_MM = 12;
        public static final int SEAT_POST_MIN_MM = 13;
        public static final int SEAT_POST_MAX_MM = 14;
        public static final int REACH_MIN_MM = 15;
        public static final int REACH_MAX_MM = 16;
        public static final int STACK_MIN_MM = 17;
        public static final int STACK_MAX_MM = 18;
        public static final int FRAME_MIN = 19;
        public static final int FRAME_MAX = 20;
        public static final int FRAME_INCREMENT_MM = 21;
        public static final int MAST_ANGLE_DEG = 22;
        public static final int SEAT_POST_ANGLE_DEG = 23;
        public static final int TOP_TUBE_ANGLE_DEG = 24;
        public static final int HEADSET_ANGLE_DEG = 25;

        /**
         * USE_FIXED_FRAME_SETTING is 5 and FIXED_FRAME_SETTING is 6, the reverse of their
         * declaration order.
         */
        public static final int FIXED_FRAME_SETTING = 6;
        public static final int USE_FIXED_FRAME_SETTING = 5;
        public static final int USE_FIXED_TOP_TUBE_OFFSET = 27;
        public static final int TOP_TUBE_OFFSET_DEFAULT_DEG = 28;
        public static final int TOP_TUBE_OFFSET_MIN_DEG = 29;
        public static final int TOP_TUBE_OFFSET_MAX_DEG = 30;

        public static final int SLIDER_MARGIN_MM = 31;

        /**
         * Inputs set by convertBodyDimensions in place of the seat and handlebar coordinates.
         */
        public static final int USER_HEIGHT_CM = 32;
        public static final int USER_INSEAM_LENGTH_CM = 33;
        public static final int USER_POSITION = 34;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsCalculatorInputTypeEnum {}
    };
	
	public static class CruxKickrBikeDimensionsCalculatorResultType {
        /**
         * Values read back through the RESULT_CODE output. The helpers below treat only SUCCESS
         * (0) as success and log every other code.
         */
        public static final int SUCCESS                              =   0;
        public static final int COORDINATES_NOT_REACHABLE            =   1;
        public static final int INVALID_INPUT                        =   2;
        public static final int INVALID_SEAT_X                       =   3;
        public static final int INVALID_SEAT_Y                       =   4;
        public static final int INVALID_HANDLEBAR_X                  =   5;
        public static final int INVALID_HANDLEBAR_Y                  =   6;
        public static final int INVALID_STACK_HEIGHT                 =   7;
        public static final int INVALID_FRAME_HEIGHT                 =   8;
        public static final int INVALID_SEAT_RETRACTED_X             =   9;
        public static final int INVALID_SEAT_RETRACTED_Y             =  10;
        public static final int INVALID_HANDLEBAR_RETRACTED_X        =  11;
        public static final int INVALID_HANDLEBAR_RETRACTED_Y        =  12;
        public static final int INVALID_MAST_ANGLE                   =  13;
        public static final int INVALID_SEAT_POST_ANGLE              =  14;
        public static final int INVALID_TOP_TUBE_ANGLE               =  15;
        public static final int INVALID_HEADSET_ANGLE                =  16;
        public static final int INVALID_FRAME_LIMIT                  =  17;
        public static final int INVALID_SETBACK_LIMIT                =  18;
        public static final int INVALID_SEAT_POST_LIMIT              =  19;
        public static final int INVALID_REACH_LIMIT                  =  20;
        public static final int INVALID_STACK_LIMIT                  =  21;
        public static final int UNKNOWN                              = 255;
        
        /**
         * Native lookup of a printable name for a result code, used here only to build log
         * messages.
         */
        public native static String toString(int resultType);

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsCalculatorResultTypeEnum {}
	};
	
    public static class CruxKickrBikeFitProfileEventType {
        public static final int FIT_FROM_BIKE_PHOTO    = 0; ///< Bike photo profile fit event
        public static final int FIT_FROM_BODY          = 1; ///< Body measurement profile fit event
        public static final int FIT_FROM_BIKE_GURU     = 2; ///< Bike Guru profile fit event
        public static final int FIT_FROM_BIKE_RETUL    = 3; ///< Retul profile fit event
        public static final int FIT_FROM_BIKE_TREK     = 4; ///< Trek profile fit event
        public static final int MANUAL_VALUE_CHANGE    = 5; ///< Manual entry profile fit event

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeFitProfileEventTypeEnum {}
    };

    public static class CruxKickrBikeDimensionsCalculatorUserPosition {
        /**
         * Values for the USER_POSITION input, which convertBodyDimensions widens to double.
         */
        public static final int RACE      = 0;
        public static final int ENDURANCE = 1;
        public static final int RELAXED   = 2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsCalculatorUserPositionEnum {}
    }
            
	private static final String TAG = "CruxKickrBikeDimensionsCalculator";
	
    /**
     * Each instance owns a fresh native calculator; every static helper creates one per conversion
     * and returns it to the caller.
     */
    public CruxKickrBikeDimensionsCalculator() {

    	initCppObj(create_cpp_obj());
		
	}
	
	/**
	 * Runs the native solve over the inputs set so far and returns its int result. The static
	 * helpers ignore this value and read RESULT_CODE from the outputs instead.
	 */
	public int calculate() 						   		 			{ return calculate(mCppObj);        }

	/**
	 * Wraps the solved dimensions in a new CruxKickrBikeDimensions, which builds its own native
	 * object from the handle. A handle of 0 or below yields null, so callers must check for null.
	 */
	public CruxKickrBikeDimensions getDimensions() {
		long hBikeDimensions = get_dimensions(mCppObj);
		if (hBikeDimensions > 0) {
			return new CruxKickrBikeDimensions(hBikeDimensions);
		} else {
			return null;
		}
	}

    /**
     * true selects the seat X input and false the Y input, as the native side reports them.
     */
    public double getInputSeatMM(boolean x)	     { return x ? get_input_seat_x_mm(mCppObj) : get_input_seat_y_mm(mCppObj); }

	public double getInputHandlebarMM(boolean x) { return x ? get_input_handlebar_x_mm(mCppObj) : get_input_handlebar_y_mm(mCppObj); }

    public double getOutputValue(int outputType) { return get_output_value(mCppObj, outputType); }

    public int getResultType()                   { return get_result_type(mCppObj);  }

	/**
	 * Accepts any input id; int settings such as USER_POSITION are passed widened to double.
	 */
	public void setInputValue(int inputType, double value) 			{ set_input_value(mCppObj, inputType, value); }

    //==========================================================================================
	
    @Override
	public String TAG() {
    	return TAG;
    }
    
    @Override
	public void onDestroyCppObj(long cObj) {
    	// Releases the handle passed in as cObj.
    	destroy_cpp_obj(cObj);
    }

	/**
	 * Converts points picked on a bike photo into millimetres and solves for them. The pixel
	 * distance between a and b is taken to equal wheelbaseMM. Saddle and handlebar offsets are
	 * measured from origin, mirrored into a fixed orientation and scaled, and the saddle is then
	 * shifted by fixed reference offsets before getKickrBikeDimensions runs.
	 */
	public static CruxKickrBikeDimensionsCalculator convertBikeDimensions(PointF origin, PointF a, PointF b, PointF saddle, PointF handlebar, double wheelbaseMM) {
		
		final double lineA = b.x - a.x;
		final double lineB = b.y - a.y;
        final double lengthPx = Math.sqrt(Math.pow(lineA, 2) + Math.pow(lineB, 2));
        final double lengthMM = wheelbaseMM;
        // Millimetres per pixel. For example, a at (100,500) and b at (400,900) are 500 px apart,
        // so a 1000 mm wheelbase gives 2.0. If a equals b the length is 0 and the factor becomes
        // infinite, or NaN when wheelbaseMM is also 0.
        final double scaleFactor = lengthMM / lengthPx;

		float setback = saddle.x - origin.x;
		float stack = saddle.y - origin.y;
		float reach = handlebar.x - origin.x;
		float frameHeight = handlebar.y - origin.y;

		// Mirrors the x axis when the handlebar sits left of the saddle, so reach ends up at or
		// above setback. Both x offsets flip together to keep their spacing.
		if (reach < setback) {
			reach *= -1.0f;
			setback *= -1.0f;
		}

        // Likewise mirrors the y axis so the handlebar height is never negative, flipping the
        // saddle height with it. Example: origin (200,600), saddle (300,300) and handlebar
        // (100,350) give setback 100, stack -300, reach -100 and height -250. After both flips
        // these become reach 100, setback -100, height 250 and stack 300.
        if (frameHeight < (float)0.0d) {
			frameHeight *= -1.0f;
			stack *= -1.0f;
		}

        // With a 2.0 scale the example becomes reach 200, setback -200, stack 600 and height 500
        // mm.
        final double reachMM = scaleFactor * (double)reach;
        final double setbackMM = scaleFactor * (double)setback;
        final double stackMM = scaleFactor * (double)stack;
        final double frameHeightMM = scaleFactor * (double)frameHeight;

        // Saddle reference offsets
        final double saddleXRef = -20.0d;
        final double saddleYRef = -45.0d;
		// Only the saddle gets the reference shift, so the example solves with seat (-220, 555)
		// and handlebar (200, 500). The argument order is handlebar x, handlebar y, seat x, seat
		// y.
		return getKickrBikeDimensions(reachMM, frameHeightMM, (setbackMM + saddleXRef), (stackMM + saddleYRef));
    }

    /**
     * Passes the GURU values through except that setback is negated. Unlike the photo and Retul
     * paths, no saddle reference offsets are added.
     */
    public static CruxKickrBikeDimensionsCalculator convertGURU(double setbackMM, double stackMM, double reachMM, double frameHeightMM) {
        return getKickrBikeDimensions(reachMM, frameHeightMM, -setbackMM, stackMM);
    }

    /**
     * Same mapping as convertGURU: setback is negated, and stack, reach and frame height are used
     * as given.
     */
    public static CruxKickrBikeDimensionsCalculator convertTrek(double x_setbackMM, double x_stackMM, double x_reachMM, double x_frameHeightMM) {
        return getKickrBikeDimensions(x_reachMM, x_frameHeightMM, -x_setbackMM, x_stackMM);
    }

    /**
     * Resolves a leg length at a gain angle into horizontal and vertical saddle offsets, then
     * applies the same reference shifts as the photo path. Handlebar x comes from
     * rawBottomBracketToTopOfHandlebarMM and handlebar y from rawBottomBracketHeightMM.
     */
    public static CruxKickrBikeDimensionsCalculator convertRetul(double legLengthMM, double legGainAngleDeg, double rawBottomBracketHeightMM, double rawBottomBracketToTopOfHandlebarMM) {

        // Saddle reference offsets
        double saddleXRef = -20.0d;
        double saddleYRef = -45.0d;

        // Example: 700 mm at 60 deg gives x 350 and y about 606.2, so the seat input becomes
        // (-370, 561.2).
        double x_setbackMM = Math.cos(Math.toRadians(legGainAngleDeg)) * legLengthMM;
        double x_stackMM = legLengthMM * Math.sin(Math.toRadians(legGainAngleDeg));
        return getKickrBikeDimensions(rawBottomBracketToTopOfHandlebarMM, rawBottomBracketHeightMM, (-x_setbackMM + saddleXRef), (x_stackMM + saddleYRef));
    }

    /**
     * Shared solver for the coordinate-based converters. It sets only the four seat and handlebar
     * inputs on a new calculator; no limit, angle or frame input is set here.
     */
    public static CruxKickrBikeDimensionsCalculator getKickrBikeDimensions(double x_reachMM, double x_frameHeightMM, double x_setbackMM, double x_stackMM) {

        CruxKickrBikeDimensionsCalculator calculator = new CruxKickrBikeDimensionsCalculator();

        // Seat Position
        calculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.SEAT_X_MM, x_setbackMM);
        calculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.SEAT_Y_MM, x_stackMM);

        // Handlebar Position (non-retracted)
        calculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.HANDLEBAR_X_MM, x_reachMM);
        calculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.HANDLEBAR_Y_MM, x_frameHeightMM);

        // Solve For Kickr Bike Knob Positions
        calculator.calculate();

        // Reads the outcome from the RESULT_CODE output rather than from the return of calculate.
        // The code comes back as a double and is cast to int.
        int errorCode = (int) calculator.getOutputValue(CruxKickrBikeDimensionsCalculatorOutputType.RESULT_CODE);
        if (errorCode != CruxKickrBikeDimensionsCalculatorResultType.SUCCESS) {
            String errorCodeStr = CruxKickrBikeDimensionsCalculatorResultType.toString(errorCode);
            Log.e(TAG, "getKickrBikeDimensions errorCodeStr=" + errorCodeStr + " handlebarX=" + x_reachMM + " handlebarY=" + x_frameHeightMM + " saddleX=" + x_setbackMM + " saddleY=" + x_stackMM);
        }
        // Returned whether or not solving succeeded, so callers must check RESULT_CODE before
        // trusting the outputs or getDimensions.
        return calculator;
    }

    /**
     * Body-measurement path: sets height, inseam and riding position instead of coordinates, then
     * solves. Like getKickrBikeDimensions, it logs a non-SUCCESS code but still returns the
     * calculator.
     */
    public static CruxKickrBikeDimensionsCalculator convertBodyDimensions(double heightCM, double inseamCM, int userPosition) {

        CruxKickrBikeDimensionsCalculator calculator = new CruxKickrBikeDimensionsCalculator();
        calculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.USER_HEIGHT_CM, heightCM);
        calculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.USER_INSEAM_LENGTH_CM, inseamCM);
        calculator.setInputValue(CruxKickrBikeDimensionsCalculatorInputType.USER_POSITION, userPosition);

        calculator.calculate();

        int errorCode = (int) calculator.getOutputValue(CruxKickrBikeDimensionsCalculatorOutputType.RESULT_CODE);
        if (errorCode != CruxKickrBikeDimensionsCalculatorResultType.SUCCESS) {
            String errorCodeStr = CruxKickrBikeDimensionsCalculatorResultType.toString(errorCode);
            Log.e(TAG, "convertBodyDimensions errorCodeStr=" + errorCodeStr + " heightCm=" + heightCM + " inseamLengthCm=" + inseamCM + " userPosition=" + userPosition);
        }
        return calculator;
    }

    //==========================================================================================
    // Native Methods
    //------------------------------------------------------------------------------------------
    
    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long hBikeDimensionsCalculator);
    
    private native int calculate(long hBikeDimensionsCalculator);

    private native double get_input_seat_x_mm(long hBikeDimensionsCalculator);

    private native double get_input_seat_y_mm(long hBikeDimensionsCalculator);

    /**
     * Raw handle that getDimensions wraps; a value of 0 or below is treated as no dimensions.
     */
    private native long get_dimensions(long hBikeDimensionsCalculator);

    private native double get_input_handlebar_x_mm(long hBikeDimensionsCalculator);

    private native double get_input_handlebar_y_mm(long hBikeDimensionsCalculator);

    private native double get_output_value(long hBikeDimensionsCalculator, int outputType);

    private native int get_result_type(long hBikeDimensionsCalculator);

    private native void set_input_value(long hBikeDimensionsCalculator, int inputType, double value);
}
