/*
 * Holds an immutable description of one gadget that can cross processes as a Parcelable and is
 * ordered by UUID, ignoring case. The public constructors render the icon resource into PNG bytes,
 * so the icon travels with the record. The private constructor, used only by CREATOR, takes those
 * bytes as read from the parcel. writeToParcel and createFromParcel must keep the same layout:
 * four strings, then five ints, then the icon bytes.
 */
package com.intel.stc.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

public class GadgetRegistration implements Parcelable, Comparable<GadgetRegistration>
{
    public final String gadgetName;
    public final int gadgetIconIndex;
    /**
     * PNG bytes, either rendered from the gadgetIconIndex resource or read back from a parcel.
     */
    public final byte[] gadgetIconBytes;
    public final String gadgetUuid;
    public final String gadgetDescription;
    public final String gadgetLauncherActivity;
    public final int numPlayers;
    public final int gadgetInviteStringId;
    public final int gadgetInviteTimeoutStringId;
    /**
     * These are bit values for flags. The constructor without a flags argument stores 0, with
     * neither bit set.
     */
    public final static int NO_UI = 1;
    public final static int SELF_APP = 2;
    public final int flags;
    public final static int NO_LIMIT = Integer.MAX_VALUE;
    
    /**
     * Called only by CREATOR, with icon bytes already taken from the parcel instead of a resource.
     */
    private GadgetRegistration(String gadgetName, int gadgetIconIndex, byte[] gadgetIconBytes, String gadgetUuid,
            String gadgetDescription, String gadgetLauncherActivity, int numPlayers, int gadgetInviteStringId, int gadgetInviteTimeoutStringId, int flags)
            {
        this.flags = flags;
        this.gadgetName = gadgetName;
        this.gadgetIconIndex = gadgetIconIndex;
        this.gadgetIconBytes = gadgetIconBytes;
        this.gadgetUuid = gadgetUuid;
        this.gadgetDescription = gadgetDescription;
        this.gadgetLauncherActivity = gadgetLauncherActivity;
        this.numPlayers = numPlayers;
        this.gadgetInviteStringId = gadgetInviteStringId;
        this.gadgetInviteTimeoutStringId = gadgetInviteTimeoutStringId;
            }


    public GadgetRegistration(String gadgetName, int gadgetIconIndex, String gadgetUuid,
            String gadgetDescription, String gadgetLauncherActivity, int numPlayers, int gadgetInviteStringId, int gadgetInviteTimeoutStringId, int flags, Context context)
    {
        this.flags = flags;
        this.gadgetName = gadgetName;
        this.gadgetIconIndex = gadgetIconIndex;
        this.gadgetUuid = gadgetUuid;
        this.gadgetDescription = gadgetDescription;
        this.gadgetLauncherActivity = gadgetLauncherActivity;
        this.numPlayers = numPlayers;
        this.gadgetInviteStringId = gadgetInviteStringId;
        this.gadgetInviteTimeoutStringId = gadgetInviteTimeoutStringId;
        
        // gadgetIconIndex must name a drawable resource. PNG is lossless and ignores the quality
        // argument of 0.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), gadgetIconIndex);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        this.gadgetIconBytes = stream.toByteArray();
    }    

    public GadgetRegistration(String gadgetName, int gadgetIconIndex, String gadgetUuid,
            String gadgetDescription, String gadgetLauncherActivity, int numPlayers, int gadgetInviteStringId, int gadgetInviteTimeoutStringId, Context context)
    {
        // Same as the full constructor, with flags set to 0.
        this(gadgetName, gadgetIconIndex, gadgetUuid,
                gadgetDescription, gadgetLauncherActivity, numPlayers, gadgetInviteStringId, gadgetInviteTimeoutStringId, 0, context);
    }    
    
    @Override
    public String toString()
    {
        return "Name:" + gadgetName
                + "\ngadgetUuuid:" + gadgetUuid
                + "\ngadgetDescription:" + gadgetDescription
                + "\ngadgetInviteStringId" + gadgetInviteStringId
                + "\ngadgetInviteTimeoutStringId" + gadgetInviteTimeoutStringId
                + "\ngadgetIconIndex:" + gadgetIconIndex
                + "\ngadgetIconBytes:" + gadgetIconBytes.length 
                + "\nflags:" + Integer.toBinaryString(flags);
    }

    @Override
    public int compareTo(GadgetRegistration other)
    {
        // Case-insensitive, so "ABC" and "abc" compare as equal; this matches how
        // AppRegisterService looks gadgets up.
        return gadgetUuid.compareToIgnoreCase(other.gadgetUuid);
    }
    
    @Override
    public int describeContents()
    {
        // No file descriptors are written.
        return 0;
    }

    /**
     * The flags parameter shadows the field, so the record's own value is written as this.flags.
     * The write order fixes the indexes CREATOR reads. Strings: 0 name, 1 uuid, 2 description, 3
     * launcher. Ints: 0 icon index, 1 players, 2 invite string id, 3 timeout string id, 4 flags.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        {
            String[] stringArray = new String[] {
                    gadgetName,
                    gadgetUuid,
                    gadgetDescription,
                    gadgetLauncherActivity,
            };
            parcel.writeStringArray(stringArray);
        }
        {
            int[] intArray = new int[] {
                gadgetIconIndex, 
                numPlayers,
                gadgetInviteStringId,
                gadgetInviteTimeoutStringId,
                this.flags
            };
            parcel.writeIntArray(intArray);
            parcel.writeByteArray(gadgetIconBytes);
        }
    }
    
    public static final Parcelable.Creator<GadgetRegistration> CREATOR = new Parcelable.Creator<GadgetRegistration>()
    {

        @Override
        public GadgetRegistration[] newArray(int size) {
          return new GadgetRegistration[size];
        }

        // The three arrays are read back in the order writeToParcel wrote them.
        @Override
        public GadgetRegistration createFromParcel(Parcel in) {
            String[] stringParse = in.createStringArray();

            int[] intParse = in.createIntArray();
            
            byte[] appIconBytes = in.createByteArray();
            
            // Arrays of any other length yield null instead of a record.
            if (intParse.length == 5 && stringParse.length == 4)
            {
                return new GadgetRegistration(
                        stringParse[0],
                        intParse[0],
                        appIconBytes,
                        stringParse[1],
                        stringParse[2],
                        stringParse[3],
                        intParse[1],
                        intParse[2],
                        intParse[3],
                        intParse[4]
                        );
            }

            return null;
        }
      };
}
