package de.synevia.efix_e35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.synevia.efix_e35.bluetooth.DeviceSearchActivity;
import de.synevia.efix_e35.mmi.E3XCommunication;
import de.synevia.efix_e35.mmi.E3XMMIData;
import de.synevia.standin.MMIStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends MMITestSupport {

	@Test
	public void connectHandshakeCyclicUpdatesAndDisconnect() {
		MMIStandIn.soc = 62;
		MMIStandIn.remainingRange = 17;
		connect();
		E3XMMIData data = E3XMMIData.getInstance();
		assertEquals("00:11:22:33:44:55", data.getMac());
		assertEquals(2, data.getMmiHWVersion());
		assertEquals(5, data.getMmiSWVersion());
		assertEquals(11, data.getRightWheelSWVersion());
		assertEquals(62, data.getSoc());
		assertEquals(17, data.getRemainingRange());
		assertEquals(E3XMMIData.DriveMode.values()[MMIStandIn.driveMode], data.getDriveMode());
		// Pins the preference key text, then checks that the connected address was saved under it.
		assertEquals(mActivity.getString(R.string.pref_key_lastConnectedMAC), "lastConnectedMAC");
		assertEquals(MMI_ADDRESS, E3XApplication.getApplication().getAppPrefs()
				.getStringPreference(mActivity.getString(R.string.pref_key_lastConnectedMAC)));

		MMIStandIn.soc = 55;
		// Polls until a later update carries the new charge value, without reconnecting.
		waitFor(() -> E3XMMIData.getInstance().getSoc() == 55);

		shadowOf(mActivity).clickMenuItem(R.id.action_disconnect);
		waitFor(() -> !mActivity.isMMIConnected());
		// The communication has to mark this disconnect as intended.
		assertTrue(E3XCommunication.getInstance().isIntendedDisconnect());
		assertEquals(mActivity.getString(R.string.mmi_not_connected), mActivity.getSupportActionBar().getSubtitle());
	}

	@Test
	public void searchListsOnlyDevicesWithThePrefix() {
		DeviceSearchActivity search = Robolectric.buildActivity(DeviceSearchActivity.class).setup().get();
		ListView paired = search.findViewById(R.id.listViewPairedDevices);
		assertEquals(1, paired.getAdapter().getCount());
		assertEquals(MMI_ADDRESS, ((android.bluetooth.BluetoothDevice) paired.getAdapter().getItem(0)).getAddress());
		// Without connect the activity stays unconnected.
		assertFalse(mActivity.isMMIConnected());
	}
}
