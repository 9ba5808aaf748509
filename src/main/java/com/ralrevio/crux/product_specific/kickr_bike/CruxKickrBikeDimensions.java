/*
 * Wraps a native bike-fit dimension record and exposes its seat post, setback, reach, stack, crank
 * length, frame and top tube offset values as typed Java getters and setters. Every accessor goes
 * through getValue or setValue. These pass a property id from CruxKickrBikeDimensionsValueType,
 * together with the native handle, to get_value or set_value, so all values cross the boundary as
 * doubles. Instances are built from a handle obtained elsewhere, such as
 * CruxKickrBikeDimensionsCalculator.getDimensions or CruxKickrBikeProfileCfg.getDimensions.
 * getCObj hands the underlying handle back so a profile commit can pass it down.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import com.ralrevio.crux.CruxObject;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxKickrBikeDimensions extends CruxObject implements Serializable {

    /**
     * Dimensions are specified in mm.
     * Angles are specified in deg.
     *
     * Bike fit profile includes:
     * - Seat post length
     * - Setback
     * - Reach (as seen from the top view)
     * - Stack (as seen from the side view)
     * - Crank length
     */

    public static class CruxKickrBikeDimensionsValueType {

        /**
         * Property ids passed to get_value and set_value. FRAME is read and written as an int and
         * every other id as a float, but all of them travel as double across the native boundary.
         */
        public static final int FRAME                     = 0;

		/// directly controlled dimensions
        public static final int SEAT_POST_MM             = 1;
        public static final int SETBACK_MM               = 2;
        public static final int REACH_MM                 = 3;
        public static final int STACK_MM                 = 4;
        public static final int CRANK_LENGTH_MM          = 5;

        public static final int TOP_TUBE_OFFSET_DEG      = 6;  /// top tube offset [deg]
        public static final int TOP_TUBE_OFFSET_DELTA_DEG= 7;  /// tweak to the default top tube offset [deg]

        /**
         * Source-retention marker that the compiler drops, so it adds no runtime check on which
         * ints are passed as ids.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsValueTypeEnum {}
    }

    private static final String TAG = "CruxKickrBikeDimensions";

    /**
     * Takes an existing native dimensions handle and has create_cpp_obj build the object this
     * wrapper owns from it. initCppObj receives the returned handle, not cppObj itself.
     */
    public CruxKickrBikeDimensions(long cppObj) {
        super();

        initCppObj(create_cpp_obj(cppObj));
    }

    /**
     * Returns the handle reported by get_c_obj rather than mCppObj directly;
     * CruxKickrBikeProfileCfg.commit passes this value to its native commit.
     */
    public long getCObj() 			 					{ return get_c_obj(mCppObj); }

    /**
     * Each float getter narrows the native double, so precision beyond float is lost; for example
     * 172.5000001 reads back as 172.5.
     */
    public float     getCrankLengthMm() 		    { return (float) getValue(CruxKickrBikeDimensionsValueType.CRANK_LENGTH_MM); }

    /**
     * The (int) cast truncates toward zero, so a stored 2.9 reads back as 2 and -1.5 as -1.
     */
    public int       getFrame()                 { return (int)   getValue(CruxKickrBikeDimensionsValueType.FRAME);               }

    public float     getReachMm()      			    { return (float) getValue(CruxKickrBikeDimensionsValueType.REACH_MM);            }

    public float     getSeatPostMm() 	 		    { return (float) getValue(CruxKickrBikeDimensionsValueType.SEAT_POST_MM);        }

    public float     getSetbackMm()  	 		    { return (float) getValue(CruxKickrBikeDimensionsValueType.SETBACK_MM);          }

    public float     getStackMm()          	    { return (float) getValue(CruxKickrBikeDimensionsValueType.STACK_MM);              }

    public float     getTopTubeOffsetDeg() 		{ return (float) getValue(CruxKickrBikeDimensionsValueType.TOP_TUBE_OFFSET_DEG); }

    public float     getTopTubeOffsetDeltaDeg() { return (float) getValue(CruxKickrBikeDimensionsValueType.TOP_TUBE_OFFSET_DELTA_DEG); }

    public void setCrankLengthMm(float crankLengthMm)      { setValue(CruxKickrBikeDimensionsValueType.CRANK_LENGTH_MM, crankLengthMm);          }

    /**
     * The int widens exactly to double, so a frame set here reads back unchanged through getFrame.
     */
    public void setFrame(int frame)        				 						{ setValue(CruxKickrBikeDimensionsValueType.FRAME, frame);               }

    public void setReachMm(float reachMm)     					 				{ setValue(CruxKickrBikeDimensionsValueType.REACH_MM, reachMm);            }

    public void setSeatPostMm(float seatPostMm)							     { setValue(CruxKickrBikeDimensionsValueType.SEAT_POST_MM, seatPostMm);        }

    public void setSetbackMm(float setbackMm)                 { setValue(CruxKickrBikeDimensionsValueType.SETBACK_MM, setbackMm);          }

    public void setStackMm(float stackMm)                     { setValue(CruxKickrBikeDimensionsValueType.STACK_MM, stackMm);               }

    public void setTopTubeOffsetDeg(float topTubeOffsetDeg)   { setValue(CruxKickrBikeDimensionsValueType.TOP_TUBE_OFFSET_DEG, topTubeOffsetDeg); }

    public void setTopTubeOffsetDeltaDeg(float topTubeOffsetDeltaDeg) { setValue(CruxKickrBikeDimensionsValueType.TOP_TUBE_OFFSET_DELTA_DEG, topTubeOffsetDeltaDeg); }

    //==========================================================================================

    @Override
	public String TAG() {
    	return TAG;
    }

    @Override
	public void onDestroyCppObj(long cObj) {
    	// Override hook that releases the native object at mCppObj.
    	destroy_cpp_obj(mCppObj);
    }

    /**
     * Shared path for every getter; the id must be one of the CruxKickrBikeDimensionsValueType
     * constants.
     */
    private double getValue(int property) {
        return get_value(mCppObj, property);
    }

    /**
     * Shared path for every setter; float and int arguments are widened to double before the
     * native call.
     */
    private void setValue(int property, double value) {
        set_value(mCppObj, property, value);
    }

    //==========================================================================================
    // Native Methods
    //------------------------------------------------------------------------------------------

    private native long create_cpp_obj(long hBikeDimensions);

    private native void destroy_cpp_obj(long hBikeDimensions);

    private native long get_c_obj(long hBikeDimensions);

    private native double get_value(long hBikeDimensions, int property);

    private native void set_value(long hBikeDimensions, int property, double value);
}
