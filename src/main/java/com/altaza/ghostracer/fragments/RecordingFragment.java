/*
 * Contract by which recording screens receive new locations, bounds refreshes and new-ghost
 * notifications.
 */
package com.altaza.ghostracer.fragments;

import android.location.Location;

public interface RecordingFragment
{
	public void newLocation(Location location);

	public void updateBounds(boolean animate);

	public void newGhost();
	
	public boolean isDetached();
}
