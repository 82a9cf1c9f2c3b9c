/*
 * Describes one gadget an app offers: its display strings, UUID, launcher action, player count,
 * resource ids for the icon and invitation messages, and bit flags. All fields are final, and
 * instances order by UUID ignoring case. The public constructors render the icon resource into PNG
 * bytes up front, so a parcel carries the image itself. The Parcelable creator rebuilds an
 * instance from those bytes through the private constructor, with no Context needed.
 */
package com.intel.stc.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

@SuppressWarnings("unused")

public class GadgetRegistration implements Parcelable, Comparable<GadgetRegistration>
{
	/**
	 * NO_UI, SELF_APP and USES_CLOUD_TRANSPORT are bits combined with OR into flags; NO_LIMIT
	 * equals Integer.MAX_VALUE and is not a bit.
	 */
	public static final int NO_UI = 0x01; //Gadget has no UI associated with it.
	public static final int SELF_APP = 0x02; //Gadget is self-contained application
	public static final int NO_LIMIT = 0x7FFFFFFF; //No limit to the number of active instances
	public static final int USES_CLOUD_TRANSPORT = 0x04; //Gadget uses the cloud transport.

	public final int flags;
	public final String gadgetName;
	public final String gadgetDescription;
	public final String gadgetUuid;
	public final String gadgetLauncherActivity;
	public final int numPlayers;
	public final int gadgetIconIndex;
	public final byte[] gadgetIconBytes;
	public final int gadgetInviteStringId;
	public final int gadgetInviteTimeoutStringId;


	//Private helper constructor for parcelable copy
	private GadgetRegistration(
		String name, int iconIndex, byte[] iconBytes, String uuid,
		String description, String launcher, int numPlayers,
		int gadgetInviteIndex, int gadgetInviteTimeoutIndex, int flags) {
		this.flags = flags;
		this.gadgetName = name;
		this.gadgetIconIndex = iconIndex;
		this.gadgetIconBytes = iconBytes;
		this.gadgetUuid = uuid;
		this.gadgetDescription = description;
		this.gadgetLauncherActivity = launcher;
		this.numPlayers = numPlayers;
		this.gadgetInviteStringId = gadgetInviteIndex;
		this.gadgetInviteTimeoutStringId = gadgetInviteTimeoutIndex;
	}

	public GadgetRegistration(
		String name, int iconIndex, String uuid,
		String description, String launcher, int numPlayers,
		int gadgetInviteIndex, int gadgetInviteTimeoutIndex, int flags, Context ctx)
	{
		this.flags = flags;
		this.gadgetName = name;
		this.gadgetIconIndex = iconIndex;
		this.gadgetUuid = uuid;
		this.gadgetDescription = description;
		this.gadgetLauncherActivity = launcher;
		this.numPlayers = numPlayers;
		this.gadgetInviteStringId = gadgetInviteIndex;
		this.gadgetInviteTimeoutStringId = gadgetInviteTimeoutIndex;

		//Precompute the icon bytes.
		Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), iconIndex);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 is ignored and the icon keeps full quality.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
		this.gadgetIconBytes = outputStream.toByteArray();
	}

	/**
	 * Passes flags 0, so usesCloudTransport() is false for instances built here.
	 */
	public GadgetRegistration(
		String name, int iconIndex, String uuid,
		String description, String launcher, int numPlayers,
		int gadgetInviteIndex, int gadgetInviteTimeoutIndex, Context ctx)
	{
		//Assume gadget has user interface associated with it.
		this(
				name, iconIndex, uuid,
				description, launcher, numPlayers,
				gadgetInviteIndex, gadgetInviteTimeoutIndex, 0, ctx);
	}

	@Override
	public String toString()
	{
		StringBuilder objectDescriptor = new StringBuilder();;
		objectDescriptor.append("Name:");
		objectDescriptor.append(gadgetName);
		objectDescriptor.append("\n");
		objectDescriptor.append("gadgetUuuid:");
		objectDescriptor.append(gadgetUuid);
		objectDescriptor.append("\n");
		objectDescriptor.append("gadgetDescription:");
		objectDescriptor.append(gadgetDescription);
		objectDescriptor.append("\n");
		objectDescriptor.append("gadgetInviteStringId");
		objectDescriptor.append(gadgetInviteStringId);
		objectDescriptor.append("\n");
		objectDescriptor.append("gadgetInviteTimeoutStringId");
		objectDescriptor.append(gadgetInviteTimeoutStringId);
		objectDescriptor.append("\n");
		objectDescriptor.append("gadgetIconIndex:");
		objectDescriptor.append(gadgetIconIndex);
		objectDescriptor.append("\n");
		objectDescriptor.append("gadgetIconBytes:");
		// Only the byte count is printed, never the icon data.
		objectDescriptor.append(gadgetIconBytes.length);
		objectDescriptor.append("\n");
		objectDescriptor.append("flags:");
		// Binary form shows which bits are set; flags 5, for example, prints 101, meaning NO_UI
		// and USES_CLOUD_TRANSPORT.
		objectDescriptor.append(Integer.toBinaryString(flags));
		return objectDescriptor.toString();
	}

    @Override
	public int compareTo(GadgetRegistration another) {
		// Same case-insensitive rule that AppRegisterService uses to find a gadget by UUID.
		return this.gadgetUuid.compareToIgnoreCase(another.gadgetUuid);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout is four strings, then five ints, then the icon bytes; createFromParcel reads them
		// back by these exact positions, so adding a field means editing both sides.
		dest.writeStringArray(new String[]{ gadgetName, gadgetUuid, gadgetDescription,
				gadgetLauncherActivity });
		dest.writeIntArray(new int[]{ gadgetIconIndex, numPlayers, gadgetInviteStringId, gadgetInviteTimeoutStringId, this.flags });
		dest.writeByteArray(gadgetIconBytes);
	}

	public boolean usesCloudTransport()
	{
		// True only when bit 0x04 is set: flags 0x05 gives true and 0x03 gives false.
		return (flags & USES_CLOUD_TRANSPORT) == USES_CLOUD_TRANSPORT;
	}

	public static final Parcelable.Creator<GadgetRegistration> CREATOR = new Parcelable.Creator<GadgetRegistration>() {
		public GadgetRegistration createFromParcel(Parcel in) {
			String[] strings = in.createStringArray();
			int[] ints = in.createIntArray();
			byte[] iconBytes = in.createByteArray();
			// A parcel whose arrays have any other lengths yields null instead of an instance.
			if (ints.length != 5 || strings.length != 4)
				return null;
			else
				return new GadgetRegistration(strings[0], ints[0], iconBytes, strings[1], strings[2], strings[3], ints[1], ints[2],
						ints[3], ints[4]);
		}

		public GadgetRegistration[] newArray(int size) {
			return new GadgetRegistration[size];
		}
	};
	
}
