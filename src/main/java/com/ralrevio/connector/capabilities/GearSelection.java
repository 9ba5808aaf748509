/*
 * Declares gear selection. GearType names front and rear with integer codes that are checked for
 * uniqueness at class load. GearStatus is an immutable value holding the current gear index and
 * the gear count. Listeners receive gear selection data samples.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface GearSelection extends Capability {
	
	public enum GearType {
		
		FRONT(0),
		
		REAR(1),
		
		;
		
        public static final GearType[] VALUES = GearType.values();

        private static SparseArray<GearType> CODE_LOOKUP = new SparseArray<GearType>();

        static {
            for (GearType gearType : GearType.VALUES) {
                // A repeated code fails class initialisation with this error.
                if (CODE_LOOKUP.indexOfKey(gearType.code) >= 0) throw new AssertionError("Non unique code " + gearType.code);
                CODE_LOOKUP.put(gearType.code, gearType);
            }
        }

		private final int code;

	    private GearType(int code) {
	        this.code = code;
	    }
		
	}
	
    public class GearStatus {

        private final int mGearCount;
        private final int mGearIndex;

        /**
         * Only the index and count are stored, so the gear type plays no part in equality or
         * hashing.
         */
        public GearStatus(GearType gearType, int gearIndex, int gearCount) {
            mGearCount = gearCount;
            mGearIndex = gearIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares exact classes, so a subclass instance is never equal to a GearStatus.
            if (o == null || GearStatus.class != o.getClass()) {
                return false;
            }
            GearStatus that = (GearStatus) o;
            if (mGearCount != that.mGearCount) return false;
            return mGearIndex == that.mGearIndex;
        }

        @Override
        public int hashCode() {
            int result = mGearCount;
            // For count 11 and index 3 this gives 31 * 11 + 3 = 344.
            result = 31 * result + mGearIndex;
            return result;
        }

        @Override
        public String toString() {
            // For count 11 and index 3 this prints "GearStatus [count=11 current=3]".
            return "GearStatus [count=" + mGearCount + " current=" + mGearIndex + "]";
        }
    }

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onGearSelectionData(Data gearSelectionData);

    }

}
