package com.intel.stc.utility;

import android.graphics.Bitmap;

import java.util.UUID;

/**
 * Class that models a StcBasedApp
 * 
 *
 */
public class StcApp implements Comparable<StcApp> {

	/**
	 * The application UUID.
	 */
	public final UUID uuid;

	/** The application name. */
	public final String appName;

	/** Application description. */
	public final String appDescription;
	
	/** Application launch activity */
	public final String appLaunchActivity;

	/** Application invite intent */
	public final String appInviteIntent;
	
	/**
	 * The application icon.
	 */
	public final Bitmap appIcon;

	public final int numPlayers;

	public StcApp(String name, String gadgetId, String description, String invite,
			String launch, int nplayer, Bitmap icon) {
		UUID tempUuid = null;
		try {
			// A gadgetId that is not a valid UUID string falls back to the all-zero UUID instead
			// of failing construction.
			tempUuid = UUID.fromString(gadgetId);
		} catch (IllegalArgumentException e) {
			tempUuid = new UUID(0, 0);
		}

		uuid = tempUuid;
		appName = name;
		appDescription = description;
		appIcon = icon;
		appInviteIntent = invite;
		appLaunchActivity = launch;
		numPlayers = nplayer;
	}

	/**
	 * Sorts by name in descending order
	 */
	@Override
	public int compareTo(StcApp another) {
		// Negating the comparison reverses the order, so "b" sorts before "a"; a null appName
		// throws NullPointerException.
		return (-1) * this.appName.compareTo(another.appName);
	}
}
