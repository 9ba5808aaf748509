/*
 * Holds a current adjustment with its minimum and maximum, each shifted by the same
 * caller-supplied offset.
 */
package com.ralrevio.connector.pages.shimano;

public class ShimanoAdjustment {
	
	/** If <code>false</code>, the value in {@link #mCurrentAdjustment} is invalid. */
	public final boolean mHasAdjustment;
	
	public final int mCurrentAdjustment;
	
	public final int mMinimumAdjustment;
	
	public final int mMaximumAdjustment;
	
	public ShimanoAdjustment(final int current, final int min, final int max, final int offset) {
		// Only a raw current of 0xff marks the value as absent, and the test uses the raw value
		// before the offset is added.
		mHasAdjustment = (0xff != current);
		// The offset is added even when no adjustment is present, so current 0xff with offset -5
		// stores 250.
		mCurrentAdjustment = current + offset;
		mMinimumAdjustment = min + offset;
		mMaximumAdjustment = max + offset;
	}
	
	@Override
	public String toString() {
		final StringBuilder strbld = new StringBuilder();
		strbld.append("ShimanoAdjustment [hasAdj=");
		strbld.append(mHasAdjustment);
		strbld.append(", curr=");
		strbld.append(mCurrentAdjustment);
		strbld.append(", min=");
		strbld.append(mMinimumAdjustment);
		strbld.append(", max=");
		strbld.append(mMaximumAdjustment);
		strbld.append(']');
		return strbld.toString();
	}
}
