/*
 * Produces a sine wave centred between minY and maxY with period periodX. With 0, 10 and period 4,
 * get(0) is 5, get(1) is 10 and get(3) is 0.
 */
package com.ralrevio.common.test.valuegenerators;

public class SineWaveGenerator implements IValueGenerator {
	
	public final double minY;
	
	public final double deltaY;
	
	public final double periodX;
	
	public SineWaveGenerator(double minY, double maxY, double periodX) {
		this.minY = minY;
		this.deltaY = maxY - minY;
		this.periodX = periodX;
	}

	@Override
	public double get(double x) {
		final double currentX = x / periodX * 2 * Math.PI;
		
		return minY + deltaY / 2 + (deltaY / 2 * Math.sin(currentX));
	}
	
}
