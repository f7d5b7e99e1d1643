/*
 * Checks the main window: module switching from the side menu and the caption colours before and
 * after connect, the cockpit's MMI values and its three remaining-value modes, which screen a
 * recreated activity shows, and that refresh timer threads end once their screens are hidden
 * again. Each test runs on the app that MMITestSupport started.
 */
package de.synevia.efix_e35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.stream.Collectors;

import de.synevia.efix_e35.E3XMainActivity.FragmentIndex;
import de.synevia.efix_e35.E3XMainActivity.Module;
import de.synevia.efix_e35.fragments.CockpitMainFragment;
import de.synevia.efix_e35.helpers.MyTimer;
import de.synevia.standin.MMIStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest extends MMITestSupport {

	/**
	 * A caption is grey only for a module with needsMMI while no connection exists, and dark
	 * otherwise; the menu row at module.ordinal() must belong to that module, or the wrong caption
	 * is checked.
	 */
	private void assertMenuColours(boolean connected) {
		ListView menu = mActivity.findViewById(R.id.left_drawer);
		for (Module module : Module.values()) {
			TextView caption = menu.getAdapter().getView(module.ordinal(), null, menu).findViewById(R.id.tvCaption);
			int colour = module.needsMMI && !connected ? R.color.disabled_text_grey : R.color.dark_text;
			assertEquals(module.name(), ContextCompat.getColor(mActivity, colour), caption.getCurrentTextColor());
		}
	}

	@Test
	public void opensOnTheCockpitAndTheSideMenuSwitchesModules() {
		waitFor(() -> true);
		assertEquals(E3XMainActivity.FragmentIndex.COCKPITMAINFRAGMENT, mActivity.getActiveFragment());
		assertTrue(CockpitMainFragment.getInstance().isVisible());
		assertEquals(" - ", text(R.id.tvRemainingValue));
		assertMenuColours(false);
		// speed and remote control send the user back to the cockpit while no MMI is connected
		ListView menu = mActivity.findViewById(R.id.left_drawer);
		// A null view is enough because the click is resolved by position; while nothing is
		// connected, the speed module's click leaves the cockpit active.
		menu.performItemClick(null, Module.MODULE_SPEED.ordinal(), 0);
		waitFor(() -> true);
		assertEquals(E3XMainActivity.FragmentIndex.COCKPITMAINFRAGMENT, mActivity.getActiveFragment());
		connect();
		// After connect, every module opens its firstScreen, which is looked up by the tag equal
		// to that screen's name.
		for (Module module : Module.values()) {
			menu.performItemClick(null, module.ordinal(), 0);
			waitFor(() -> true);
			assertEquals(module.firstScreen, mActivity.getActiveFragment());
			assertTrue(module.name(), mActivity.getSupportFragmentManager()
					.findFragmentByTag(module.firstScreen.name()).isVisible());
		}
		assertMenuColours(true);
	}

	@Test
	public void cockpitShowsTheMmiValuesAndCyclesTheRemainingModes() {
		MMIStandIn.soc = 62;
		MMIStandIn.remainingRange = 123;
		connect();
		// soc 62 is awaited as "62%" and drawn with the batterylevel65 image; remainingRange 123
		// is shown in tenths, as "12.3" km.
		waitFor(() -> text(R.id.lblSOC).equals("62%"));
		ImageView battery = view(R.id.ivSOCVisual);
		assertEquals(R.drawable.batterylevel65, shadowOf(battery.getDrawable()).getCreatedFromResId());
		assertEquals("12.3", text(R.id.tvRemainingValue));
		assertEquals("km", text(R.id.tvRemainingUnit));
		int blue = ContextCompat.getColor(mActivity, R.color.efix_blue);
		assertEquals(blue, ((TextView) view(R.id.tvDriveModeEco)).getCurrentTextColor());
		assertEquals(ContextCompat.getColor(mActivity, R.color.dark_text_grey), ((TextView) view(R.id.tvDriveModeTour)).getCurrentTextColor());

		// The right arrow cycles range, run time ("02:15" h), arrival (a time on the full or half
		// hour with a dd.MM.yyyy date), then back to range.
		clickView(R.id.ivRemainingArrowRight);
		assertEquals("02:15", text(R.id.tvRemainingValue));
		assertEquals("h", text(R.id.tvRemainingUnit));
		clickView(R.id.ivRemainingArrowRight);
		assertTrue(text(R.id.tvRemainingValue).matches(" \\d\\d:(00|30) "));
		assertTrue(text(R.id.tvRemainingUnit).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
		clickView(R.id.ivRemainingArrowRight);
		assertEquals("12.3", text(R.id.tvRemainingValue));
		// Two steps to the left from the range reach the run time again, the reverse of the
		// right-arrow order.
		clickView(R.id.ivRemainingArrowLeft);
		assertEquals(mActivity.getString(R.string.remRunTime), text(R.id.tvRemaining));
		clickView(R.id.ivRemainingArrowLeft);
		assertEquals("02:15", text(R.id.tvRemainingValue));
		clickView(R.id.ivRemainingArrowLeft);

		// Unit preference 1 switches to miles: 12.3 km times about 0.621 is 7.64, shown as "7.6".
		E3XApplication.getApplication().getAppPrefs().saveIntPreference(mActivity.getString(R.string.pref_key_unit), 1);
		waitFor(() -> text(R.id.tvRemainingUnit).equals("mi"));
		assertEquals("7.6", text(R.id.tvRemainingValue));
	}

	@Test
	public void aRecreatedMainWindowShowsOneScreen() {
		showScreen(FragmentIndex.FOREIGNVENDORLISTFRAGMENT);
		ListView vendors = view(R.id.lvForeignVendors);
		vendors.performItemClick(null, 0, 0);
		waitFor(() -> true);
		assertEquals(FragmentIndex.FOREIGNCONTACTFRAGMENT, mActivity.getActiveFragment());
		// as a turn of the phone does
		mActivity = mController.recreate().get();
		waitFor(() -> true);
		// The foreign contact screen shown before the recreate is not restored; exactly one
		// fragment is visible, and it is the cockpit.
		assertEquals(1, mActivity.getSupportFragmentManager().getFragments().stream().filter(Fragment::isVisible).count());
		assertTrue(CockpitMainFragment.getInstance().isVisible());
	}

	private static Set<Thread> runningTimers() {
		// Snapshot of the live MyTimer threads; comparing two snapshots shows which timers started
		// in between.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MyTimer && t.isAlive())
				.collect(Collectors.toSet());
	}

	@Test
	public void screensResumedWhileHiddenLeaveNoRefreshTimerRunningOnceHiddenAgain() {
		connect();
		showScreen(FragmentIndex.SPEEDFRAGMENT);
		showScreen(FragmentIndex.SETTINGSFRAGMENT);
		// Timers already running before the pause are left out, so only those started by the
		// resume or the screen changes count.
		Set<Thread> before = runningTimers();
		// the app comes back while the cockpit and speed screens are hidden
		mController.pause().resume();
		showScreen(FragmentIndex.COCKPITMAINFRAGMENT);
		showScreen(FragmentIndex.SPEEDFRAGMENT);
		showScreen(FragmentIndex.SETTINGSFRAGMENT);
		// Waits until every MyTimer started after the snapshot has ended; if one stays alive,
		// waitFor fails after ten seconds.
		waitFor(() -> {
			Set<Thread> started = runningTimers();
			started.removeAll(before);
			return started.isEmpty();
		});
	}
}
