package com.intel.stc.utility;

import java.util.UUID;

/**
 * User object.
 */
public class StcUser implements Comparable<StcUser>{
	/**
	 * Each constant's name field repeats its own name; indexes run 0 to 8 in declaration order.
	 */
	private enum State{
	    RosterNone		(0, "RosterNone"),
	    PendingOut		(1, "PendingOut"),
	    PendingIn		(2, "PendingIn"),
	    PendingInOut	(3, "PendingInOut"),
	    RosterIn		(4, "RosterIn"),
	    RosterInPendingOut(5, "RosterInPendingOut"),
	    RosterOut		(6, "RosterOut"),
	    RosterOutPendingIn(7, "RosterOutPendingIn"),
	    RosterInRosterOut(8, "RosterInRosterOut");
	    private final int index;
	    private final String name;
	    private State(int index, String name) {
	        this.index = index;
	        this.name = name;
	    }
	}
	
	private String name;
	@SuppressWarnings("unused")
	private State state;
	@SuppressWarnings("unused")
	private int flags;
	private UUID _uuid;
	
	/**
	 * Only this constructor sets state; the public one leaves it null.
	 */
	private StcUser(UUID uuid, String name, int flags, State state) {
		
		_uuid = uuid;
		this.name = name;
		this.flags = flags;
		this.state = state;
	}
	
	/**
	 * Create an StcUser 
	 * @param uuid the uuid of this StcUser to create 
	 * @param name the name associated with this StcUser
	 * @param flags the flags associated with this StcUser
	 */
	public StcUser(UUID uuid, String name, int flags) {
		
		_uuid = uuid;
		this.name = name;
		this.flags = flags;
	}
	
	/**
	 * Get the UUID associated with this StcUser
	 * @return return the StcUsers UUID
	 */
	public UUID getUuid()
	{
		return _uuid;
	}
	
	/**
	 * Return the name associated with this StcUser
	 * @return the name associated with this StcUser
	 */
	public String getName()
	{
		return this.name;
	}
	
	
	@Override
	public int compareTo(StcUser other) {
		// Negating the reversed comparison sorts ascending by name ignoring case; a null name
		// throws.
		return -1 * other.getName().compareToIgnoreCase(name);
	}
}
