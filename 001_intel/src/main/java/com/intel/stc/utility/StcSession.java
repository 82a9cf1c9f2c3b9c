package com.intel.stc.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Date;
import java.util.UUID;

/**
 * Type for holding data on an StcSession.
 */
public class StcSession implements Comparable<StcSession> {

    /**
     * Tag used for the out-of-memory error logs below.
     */
    private static final String TAG = "STCSDK";

    /**
     * Indicates that the StcSession is blocked
     */
    private static final int SESSION_BLOCKED         = 0x0000100;
    /**
     * Indicates that this StcSession is busy
     */
    private static final int SESSION_BUSY            = 0x0000001;
    /**
     * Indicates that this StcSession is in idle state
     */
    private static final int SESSION_IDLE            = 0x0000002;
    /**
     * Indicates that this StcSession is available via LAN discovery
     */
    private static final int SESSION_AVAILABLE       = 0x0000010;
    /**
     * Indicates that this StcSession is expired
     */
    private static final int SESSION_EXPIRED         = 0x0000020;
    /**
     * Indicates that this StcSession is available in the cloud
     */
    private static final int SESSION_AVAILABLE_CLOUD = 0x0000040;
    /**
     * Mask selecting the state bits of the flags
     */
    private static final int SESSION_STATE_MASK      = 0x00000F0;
    /**
     * Indicates that the session is known
     */
    private static final int SESSION_KNOWN           = 0x0001000;
    /**
     * Indicates that the this StcSession represents the local session.
     */
    private static final int SESSION_IS_SELF         = 0x8000;

    /**
     * All flag queries below read the single flags int. STATE_MASK covers the available, expired
     * and cloud bits. Busy, idle, blocked, known and self lie outside the mask.
     */
    private String userName;
    private String status;
    private String securityCode;
    private UUID sessionUuid;
    private byte[] publicAvatarBytes;
    private String publicAvatarHash;
    private String privateAvatarHash;
    private Bitmap publicAvatar;
    private Bitmap privateAvatar;
    private UUID userId;
    private int flags;
    private UUID appList[];
    private byte[] privateAvatarBytes;
    private String sessionName;
    private String mIdentityIssuer;
    private Date identityExpiration = null;

    /**
     * Creates an empty StcSession object. All data like userUuid, sessionUuid etc, will be empty
     * after calling this method.
     *
     * @return The StcSession object with empty/default values.
     */
    public static StcSession getEmptySession() {
        // Flags are 0, so every is/get flag query returns false and getState() returns 0.
        // securityCode, appList and identityExpiration are null. The issuer is empty, so
        // isRegisteredWithCloud() returns false.
        return new StcSession(new String(), new String(),
                new UUID(0, 0), "", new UUID(0, 0),
                0, null, null, "", "", null);
    }

    /**
     * Create an StcSession with the provided data.
     *
     * @param userName      The display name of the user
     * @param status        The status string of the user
     * @param sessionUUid      The UUID of the StcSession that this user connected with.
     * @param avatarHash    The hash of the avatar belonging to this user
     * @param userUUID      The UUID of the user
     * @param flags         Flags that define the user's status
     * @param appUuids      The app UUIDs of this session
     */
    public StcSession(String userName, String status, UUID sessionUUid, String avatarHash, UUID userUUID,
                      int flags, String securityCode, UUID appUuids[], String identityIssuer, String sessionName,
                      Date identityExpiration) {

        // All arguments are stored by reference. A caller that later changes the appUuids array
        // will see the change through getAppList().
        this.userName = userName;
        this.status = status;
        sessionUuid = sessionUUid;
        publicAvatarHash = avatarHash;
        userId = userUUID;
        this.flags = flags;
        appList = appUuids;
        this.securityCode = securityCode;
        this.sessionName = sessionName;
        this.identityExpiration = identityExpiration;
        // isRegisteredWithCloud() dereferences this field, so a session built with a null issuer
        // throws there.
        mIdentityIssuer = identityIssuer;
    }

    /**
     * Sets the avatar image using the byte array. The image data must be one
     * of the supported formats: PNG, JPG, etc.
     *
     * @param avatarBytes The byte array containing the avatar image data.
     * @deprecated use setPublicAvatar(byte [] avatarBytes)
     */
    @Deprecated
    public void setAvatar(byte[] avatarBytes) {
        // This doesn't check if that data is a valid image file. We'll leave that to the calling application.
        if (avatarBytes != null) {
            // The bytes are stored before decoding, so getPublicAvatarBytes() still returns them
            // when decoding fails. BitmapFactory returns null for data it cannot decode, which
            // leaves the Bitmap null. A null argument leaves both fields unchanged.
            publicAvatarBytes = avatarBytes;
            StcLog.warn("StcSession", "setAvatar()", String.format("setting %s's avatar", getUserName()));
            // Decoding may throw OutOfMemoryError
            try {
                publicAvatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
            } catch (OutOfMemoryError oome) {
                // Catching the error keeps one oversized avatar from ending the process. The raw
                // bytes stay set while the Bitmap is cleared.
                StcLog.error(TAG, "setAvatar", "Ran out of memory decoding avatar, setting to null.\n" + oome.toString());
                publicAvatar = null;
            }
        }
    }

    /**
     * Sets the public avatar image using the byte array. The image data must be one
     * of the supported formats: PNG, JPG, etc.
     *
     * @param avatarBytes The byte array containing the avatar image data.
     */
    public void setPublicAvatar(byte[] avatarBytes) {
        // This doesn't check if that data is a valid image file. We'll leave that to the calling application.
        if (avatarBytes != null) {
            // Same behaviour as setAvatar(): bytes are kept first, and the Bitmap is null when
            // decoding fails or runs out of memory.
            publicAvatarBytes = avatarBytes;
            StcLog.warn("StcSession", "setAvatar()", String.format("setting %s's avatar", getUserName()));
            // Decoding may throw OutOfMemoryError
            try {
                publicAvatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
            } catch (OutOfMemoryError oome) {
                StcLog.error(TAG, "setAvatar", "Ran out of memory decoding avatar, setting to null.\n" + oome.toString());
                publicAvatar = null;
            }
        }
    }

    /**
     * Returns the UUID of the StcSession the user connected to.
     *
     * @return The UUID of the StcSession.
     */
    public UUID getSessionUuid() {
        return sessionUuid;
    }

    /**
     * Returns the display name of the user.
     *
     * @return The display name of the user.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the status string of the user.
     *
     * @return The status string of the user.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Returns the session name of the user.
     */
    public String getSessionName() {
        return sessionName;
    }

    /**
     * Returns the security code of the user.
     *
     * @return the security code
     */
    public String getSecurityCode() {
        return securityCode;
    }

    /**
     * Returns the avatarHash of the user's avatar.
     *
     * @return The avatarHash of the user's avatar.
     * @deprecated use getPublicAvatarHash()
     */
    @Deprecated
    public String getAvatarHash() {
        return publicAvatarHash;
    }

    /**
     * Returns the public avatarHash of the user's avatar.
     *
     * @return The avatarHash of the user's avatar.
     */
    public String getPublicAvatarHash() {
        return publicAvatarHash;
    }

    /**
     * Returns the avatar image, if present, as a Bitmap.
     *
     * @return The avatar image, if present, as a Bitmap.
     * @deprecated use getPublicAvatar()
     */
    @Deprecated
    public Bitmap getAvatar() {
        return publicAvatar;
    }

    /**
     * Returns the public avatar image, if present, as a Bitmap.
     *
     * @return The avatar image, if present, as a Bitmap.
     */
    public Bitmap getPublicAvatar() {
        return publicAvatar;
    }

    /**
     * Returns the avatar image as a byte array.
     *
     * @return The avatar image as a byte array.
     * @deprecated use getPublicAvatarBytes()
     */
    @Deprecated
    public byte[] getAvatarBytes() {
        return publicAvatarBytes;
    }

    /**
     * Returns the public avatar image as a byte array.
     *
     * @return The avatar image as a byte array.
     */
    public byte[] getPublicAvatarBytes() {
        return publicAvatarBytes;
    }

    /**
     * Returns the user UUID of the user
     *
     * @return The UUID of the user
     */
    public UUID getUserId() {
        return userId;
    }

    /**
     * Returns an array of known app uuids that this session must support
     *
     * @return the app uuids of this session
     */
    public UUID[] getAppList() {
        return appList;
    }

    /**
     * Returns the registration status of the session
     *
     * @return true if the session has an identity issuer, false otherwise
     */
    public boolean isRegisteredWithCloud() {
        // True for any non-empty issuer. A null issuer throws NullPointerException.
        return !(mIdentityIssuer.compareTo("") == 0);
    }

    /**
     * Returns availability of the user.
     *
     * @return boolean Is the user available?
     * @deprecated use isAvailableProximity()
     */
    @Deprecated
    public boolean isAvailable() {

        return isAvailableProximity();
    }


    /**
     * poll current availability of the user in proximity discovery.
     *
     * @return boolean Is the user available?
     */
    public boolean isAvailableProximity() {
        // Tests only the proximity bit (0x10). Cloud availability is a separate bit, so a session
        // can be cloud-only.
        return (0 != (SESSION_AVAILABLE & flags));

    }

    /**
     * poll current availability of the user in cloud discovery.
     *
     * @return boolean Is the user available?
     */
    public boolean isAvailableCloud() {
        return (0 != (SESSION_AVAILABLE_CLOUD & flags));
    }


    /**
     * poll current online status of the user in LAN or Cloud discovery.
     *
     * @return boolean Is the user online?
     */
    public boolean isOnline() {
        // Example: flags 0x40 (cloud only) gives isAvailableProximity() false but isOnline() true.
        return (isAvailableProximity() || isAvailableCloud());
    }


    public boolean isBusy() {
        // Busy and idle lie outside STATE_MASK, so getState() never reports them.
        return (0 != (SESSION_BUSY & flags));
    }


    public boolean isIdle() {
        return (0 != (SESSION_IDLE & flags));
    }

    public int getState() {
        // Keeps only bits 0xF0. Example: flags 0x1051 (known, cloud, available, busy) gives 0x50.
        return flags & SESSION_STATE_MASK;
    }

    public boolean isSelf() {
        // Bit 0x8000 marks the local device's own session.
        return (0 != (SESSION_IS_SELF & flags));
    }

    public boolean getBlocked() {
        // Bit 0x100 lies outside STATE_MASK, so blocking does not change getState().
        return (0 != (SESSION_BLOCKED & flags));
    }

    @Override
    public int compareTo(StcSession s) {
        // The negated reverse comparison orders sessions ascending by user name, ignoring case.
        // Names that differ only in case compare as 0, so a sorted set keeps just one of them. A
        // null user name on either side throws.
        return -1 * s.getUserName().compareToIgnoreCase(userName);
    }
}
