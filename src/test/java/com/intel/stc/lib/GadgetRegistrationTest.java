/*
 * Checks GadgetRegistration as a Parcelable and as a Comparable, using the two gadgets that
 * Gadgets lists. One gadget round-trips through a marshalled install intent with its fields
 * intact. Sorting goes by uuid regardless of case, and a parcel with a different layout yields no
 * gadget.
 */
package com.intel.stc.lib;

import static example.AppServicesExample.DEMO;
import static example.AppServicesExample.GO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import example.AppServicesExample.Gadgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GadgetRegistrationTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Writes the intent to a parcel, flattens it to bytes and reads those bytes into a fresh
	 * parcel rewound to the start, so unparcelling works from the bytes alone.
	 */
	private static Parcel marshalled(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		byte[] bytes = p.marshall();
		p.recycle();
		Parcel in = Parcel.obtain();
		in.unmarshall(bytes, 0, bytes.length);
		in.setDataPosition(0);
		return in;
	}

	@Test
	public void travelsInTheInstallIntentWithEveryField() {
		// Index 1 is the Go gadget in the list's own order; sorting puts it first.
		GadgetRegistration go = new Gadgets().getGadgetList(ctx).get(1);
		Intent install = new Intent("com.intel.mw.StcServ").putExtra(AppRegisterService.GADGET, go);
		Intent received = Intent.CREATOR.createFromParcel(marshalled(install));
		// Without this class loader the extras bundle could not rebuild the GadgetRegistration.
		received.setExtrasClassLoader(GadgetRegistration.class.getClassLoader());
		GadgetRegistration back = received.getParcelableExtra(AppRegisterService.GADGET);
		assertEquals(go.toString(), back.toString());
		assertEquals(go.gadgetLauncherActivity, back.gadgetLauncherActivity);
		assertEquals(go.numPlayers, back.numPlayers);
		assertArrayEquals(go.gadgetIconBytes, back.gadgetIconBytes);
	}

	@Test
	public void ordersByUuidIgnoringCaseAndReadsNoGadgetFromAnotherLayout() {
		List<GadgetRegistration> gadgets = new ArrayList<GadgetRegistration>(new Gadgets().getGadgetList(ctx));
		Collections.sort(gadgets);
		assertEquals(GO, gadgets.get(0).gadgetUuid);
		assertEquals(DEMO, gadgets.get(1).gadgetUuid);
		// compareTo looks only at the uuid: the other fields differ, yet a lower-cased GO compares
		// equal.
		assertEquals(0, gadgets.get(0).compareTo(new GadgetRegistration("x", android.R.drawable.sym_def_app_icon,
				GO.toLowerCase(), "", "", 1, 0, 0, ctx)));

		Parcel p = Parcel.obtain();
		// Three strings, five ints and an empty byte array form a layout that CREATOR rejects by
		// returning null rather than throwing.
		p.writeStringArray(new String[] {"Go", GO, "go for two"});
		p.writeIntArray(new int[] {1, 2, 0, 0, 0});
		p.writeByteArray(new byte[0]);
		p.setDataPosition(0);
		assertNull(GadgetRegistration.CREATOR.createFromParcel(p));
		p.recycle();
	}
}
