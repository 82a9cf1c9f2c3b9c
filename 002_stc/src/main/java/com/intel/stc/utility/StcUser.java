/*
 * Holds one user's session record as given to its constructor, with presence and relationship kept
 * as bits in one flags integer that the boolean getters and getState test. The avatar arrives
 * later as raw bytes through setAvatar, which also decodes them into a Bitmap. Users sort by name,
 * ignoring case, through compareTo.
 */
package com.intel.stc.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.UUID;

public class StcUser implements Comparable<StcUser> 
{
	public static final String TAG = "STCSDK";
	
	// session states
	static final int SESSION_STATE_MASK 	= 0x00F0;
	static final int SESSION_BUSY 			= 0x0001;	// Busy
	static final int SESSION_IDLE 			= 0x0002;	// Idle
	static final int SESSION_AVAILABLE 		= 0x0010;	// available
	static final int SESSION_EXPIRED 		= 0x0020;	// expired
	static final int SESSION_BLOCKED 		= 0x0100;	// Blocked	
	static final int SESSION_KNOWN 			= 0x1000;	// Known	
	static final int SESSION_FAVORITE 		= 0x2000;	// Favorite
	static final int SESSION_IS_SELF 		= 0x8000;	// self

	private String userName;
	/**
	 * Bit set read by the is* methods, getBlocked and getState; for example 0x2010 reads as
	 * available and favorite.
	 */
	private int flags;
	private Bitmap avatar;
	private byte[] avatarBytes;
	private UUID userUuid;
	private UUID sessionUuid;
	private UUID [] appList;
	private String securityCode;	
	private String avatarMD5;
	private String status;

	public StcUser(String userName, String status, UUID sessionUuid, String avatarMD5, UUID userGuid, int flags, String securityCode, UUID[] applist)
	{
		this.userName = userName;
		this.status = status;
		this.sessionUuid = sessionUuid;
		this.avatarMD5 = avatarMD5;
		this.userUuid = userGuid;
		this.flags = flags;
		this.appList = applist;
		this.securityCode = securityCode;
	}
	
	/**
	 * A null argument is ignored, so any earlier avatar stays. The bytes are stored before
	 * decoding, so if BitmapFactory returns null for data it cannot decode, the bytes remain while
	 * the Bitmap is null; only an OutOfMemoryError clears both.
	 */
	public void setAvatar(byte[] avatarBytes) {
		if (avatarBytes != null)
		{
			this.avatarBytes = avatarBytes;
			StcLogger.warn("StcUser", "setAvatar()", String.format("setting %s's avatar", this.getUserName()));
			try
			{
				this.avatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
			}
			catch (OutOfMemoryError oome)
			{
				StcLogger.error(TAG, "setAvatar", "Ran out of memory decoding avatar, setting to null.\n" + oome.toString());
				this.avatarBytes = null;
				this.avatar = null;
			}
		}
	}
	
	public UUID getSessionUuid()
	{
		return sessionUuid;
	}
	
	public String getUserName()
	{
		return userName;
	}

	public String getStatus()
	{
		return status;
	}
		
	public String getSecurityCode()
	{
		return securityCode;
	}
	
	public String getAvatarMD5()
	{
		return avatarMD5;
	}

	public Bitmap getAvatar()
	{
		return avatar;
	}
	
	public byte[] getAvatarBytes()
	{
		return avatarBytes;
	}
	
	public UUID getUserUuid()
	{
		return userUuid;
	}

	public UUID[] getAppList()
	{
		return appList;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public boolean isAvailable()
	{
		return (flags & SESSION_AVAILABLE) == SESSION_AVAILABLE ? true : false;
	}
	
	public boolean isExpired()
	{
		return (flags & SESSION_EXPIRED) == SESSION_EXPIRED ? true : false;
	}
	
	public boolean isBusy()
	{
		return (flags & SESSION_BUSY) == SESSION_BUSY ? true : false;
	}
	
	public boolean isIdle()
	{
		return (flags & SESSION_IDLE) == SESSION_IDLE ? true : false;
	}
	
	/**
	 * Keeps only the bits in 0x00F0, so AVAILABLE and EXPIRED survive but BUSY and IDLE do not;
	 * flags 0x1012 give 0x0010.
	 */
	public int getState()
	{
		return (flags & SESSION_STATE_MASK);
	}

	public boolean isKnown()
	{
		return (flags & SESSION_KNOWN) == SESSION_KNOWN ? true : false;
	}
	
	public boolean isFavorite()
	{
		return (flags & SESSION_FAVORITE) == SESSION_FAVORITE ? true : false;
	}

	public boolean isSelf()
	{
		return (flags & SESSION_IS_SELF) == SESSION_IS_SELF ? true : false;
	}
	
	public boolean getBlocked()
	{
		return (flags & SESSION_BLOCKED) == SESSION_BLOCKED ? true : false;
	}
	
	/**
	 * Negating the other name's comparison against this one gives ascending, case-insensitive
	 * order: for this "alice" and other "Bob", "Bob" compares after "alice", the negation is
	 * negative, so alice sorts first. Both names must be non-null.
	 */
	@Override
	public int compareTo(StcUser externUser)
	{
		return (-1) * externUser.getUserName().compareToIgnoreCase(userName);
	}

}
