/*
 * Tests the service module: its four menu buttons; the manual's topics, preview grid, links, back
 * step and videos; the first-aid code list with its search, details and result back to the main
 * window; the contact screen's dial, web and mail intents with the form data; and the vendor
 * list's order and nearest-vendor choice. Activities other than the main one are built straight
 * from the intent the app started, and their results go back through receiveResult. The idle()
 * helper moves the looper clock forward, which waitFor does not.
 */
package de.synevia.efix_e35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.synevia.efix_e35.E3XMainActivity.FragmentIndex;
import de.synevia.efix_e35.E3XMainActivity.Module;
import de.synevia.efix_e35.service.ActivityImageButton;
import de.synevia.efix_e35.service.FirstAidActivity;
import de.synevia.efix_e35.service.ManualActivity;
import de.synevia.efix_e35.service.MorseCodeDrawingPanel;
import de.synevia.efix_e35.service.VideoActivity;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends MMITestSupport {

	/**
	 * Moves the main looper's clock 300 ms ahead and runs every task due by then, so delayed posts
	 * run too; waitFor only runs tasks that are already due.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * Depth-first walk that keeps ActivityImageButton views in layout order and does not look
	 * inside them; other leaf views are skipped.
	 */
	private static void collectButtons(View view, List<ActivityImageButton> buttons) {
		if (view instanceof ActivityImageButton) {
			buttons.add((ActivityImageButton) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectButtons(((ViewGroup) view).getChildAt(i), buttons);
			}
		}
	}

	private List<ActivityImageButton> serviceButtons() {
		// Opens the service module and collects the buttons below R.id.buttons on the shown
		// screen.
		mActivity.selectModule(Module.MODULE_SERVICE);
		waitFor(() -> true);
		List<ActivityImageButton> buttons = new ArrayList<>();
		collectButtons(view(R.id.buttons), buttons);
		return buttons;
	}

	@Test
	public void theMenuShowsTheFourButtonsAndEachOpensItsScreen() {
		List<ActivityImageButton> buttons = serviceButtons();
		// Buttons 0 and 3 are identified by their captions; button 0 starts ManualActivity, and
		// button 1 starts FirstAidActivity for a result.
		assertEquals(4, buttons.size());
		assertEquals("Quick manual", buttons.get(0).getText().toString());
		assertEquals("Vendor search", buttons.get(3).getText().toString());
		buttons.get(0).performClick();
		assertEquals(ManualActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		buttons.get(1).performClick();
		assertEquals(FirstAidActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Button 2 switches the main window to the general contact screen.
		buttons.get(2).performClick();
		waitFor(() -> true);
		assertEquals(FragmentIndex.GENERALCONTACTFRAGMENT, mActivity.getActiveFragment());
		// The buttons are collected again after the service module is reopened, since the earlier
		// list belongs to the screen that was left.
		buttons = serviceButtons();
		buttons.get(3).performClick();
		waitFor(() -> true);
		assertEquals(FragmentIndex.VENDORSEARCHFRAGMENT, mActivity.getActiveFragment());
	}

	private static String pageText(Activity manual) {
		return ((TextView) manual.findViewById(R.id.pageText)).getText().toString();
	}

	/**
	 * Builds and resumes a ManualActivity; with a null link the extra is left out and the topic
	 * list appears, while a link such as "basics:2" names a topic and a page index.
	 */
	private static ManualActivity manual(String link) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualActivity.class);
		if (link != null) intent.putExtra(ManualActivity.INTENT_EXTRA_LINK, link);
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
		idle();
		return manual;
	}

	@Test
	public void manualTopicsGridPagesLinksAndVideo() {
		ManualActivity manual = manual(null);
		// The topic list is the first child of the content container; the manual has 2 topics, and
		// the first one has 3 previews.
		ListView topics = (ListView) ((ViewGroup) manual.findViewById(R.id.content)).getChildAt(0);
		assertEquals(2, topics.getAdapter().getCount());
		topics.performItemClick(null, 0, 0);
		idle();
		GridView grid = manual.findViewById(R.id.previewGrid);
		assertEquals(3, grid.getAdapter().getCount());
		// Preview 1 opens the topic's second page.
		grid.performItemClick(null, 1, 1);
		idle();
		assertEquals("The display and its symbols.", pageText(manual));
		// after the grid, a link still opens the page it names
		manual.findViewById(R.id.btnPrevPage).performClick();
		((LinearLayout) manual.findViewById(R.id.pageLinks)).getChildAt(0).performClick();
		// The previous page's first link leads to the charge state page.
		idle();
		assertEquals("The charge state lights.", pageText(manual));

		// A start link goes straight to the page it names, here index 2 of basics.
		assertEquals("Choosing the drive mode.", pageText(manual("basics:2")));

		// an area's link jumps to another topic's page, back returns to where it came from
		ManualActivity linked = manual("basics:0");
		LinearLayout links = linked.findViewById(R.id.pageLinks);
		// Page 0 of basics has a single link.
		assertEquals(1, links.getChildCount());
		links.getChildAt(0).performClick();
		idle();
		assertEquals("The charge state lights.", pageText(linked));
		// Back returns to the page the link was followed from, not to the topic list.
		linked.onBackPressed();
		idle();
		assertEquals("Switching the drive on and off.", pageText(linked));
		// a page names its topic upper-cased, as BaseFragment passes it on
		linked.onListNavigationItemChanged("CHARGING");
		idle();
		assertEquals("Connecting the charger.", pageText(linked));

		// In a new manual, topic 1 lists videos, and preview 2 starts VideoActivity with the file
		// name in the file extra.
		ManualActivity videos = manual(null);
		ListView topicList = (ListView) ((ViewGroup) videos.findViewById(R.id.content)).getChildAt(0);
		topicList.performItemClick(null, 1, 1);
		idle();
		((GridView) videos.findViewById(R.id.previewGrid)).performItemClick(null, 2, 2);
		Intent video = shadowOf(videos).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("intro.mp4", video.getStringExtra("file"));
	}

	@Test
	public void firstAidListsFiltersShowsDetailsAndLeadsToTheService() {
		// The activity is built from the intent the main window started for a result, so its
		// result can later be sent back.
		mActivity.startFirstAidActivity();
		Intent start = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		FirstAidActivity firstAid = Robolectric.buildActivity(FirstAidActivity.class, start).setup().get();
		idle();
		ListView list = firstAid.findViewById(R.id.errorCodeListView);
		assertEquals(4, list.getAdapter().getCount());
		SearchView search = firstAid.findViewById(R.id.errorCodeSearchView);
		// The query "e 1" keeps 2 of the 4 codes; "x9" matches none and shows the no-result text
		// and the contact block; the empty query brings the full list back.
		search.setQuery("e 1", false);
		assertEquals(2, list.getAdapter().getCount());
		search.setQuery("x9", false);
		assertEquals(View.VISIBLE, firstAid.findViewById(R.id.syneviaContactRoot).getVisibility());
		assertEquals(View.VISIBLE, firstAid.findViewById(R.id.noSearchResult).getVisibility());
		search.setQuery("", false);

		// The first code's details show its description, its solution and one
		// MorseCodeDrawingPanel.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals("Battery low.", ((TextView) firstAid.findViewById(R.id.singleDescriptionValue)).getText().toString());
		assertEquals("Charge the battery.", ((TextView) firstAid.findViewById(R.id.singleSolutionValue)).getText().toString());
		ViewGroup morse = firstAid.findViewById(R.id.morseContainer);
		assertEquals(1, morse.getChildCount());
		assertTrue(morse.getChildAt(0) instanceof MorseCodeDrawingPanel);
		// The link button starts ManualActivity with the link "charging:1".
		firstAid.findViewById(R.id.linkButton).performClick();
		Intent manual = shadowOf(firstAid).getNextStartedActivity();
		assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());
		assertEquals("charging:1", manual.getStringExtra("link"));

		// The service button finishes the activity with RES_CODE_SYNEVIA_SERVICE; once that result
		// goes back through receiveResult, the main window shows the general contact screen.
		firstAid.findViewById(R.id.serviceButton).performClick();
		assertTrue(firstAid.isFinishing());
		assertEquals(FirstAidActivity.RES_CODE_SYNEVIA_SERVICE, shadowOf(firstAid).getResultCode());
		shadowOf(mActivity).receiveResult(start, shadowOf(firstAid).getResultCode(), shadowOf(firstAid).getResultIntent());
		waitFor(() -> true);
		assertEquals(FragmentIndex.GENERALCONTACTFRAGMENT, mActivity.getActiveFragment());
	}

	@Test
	public void firstAidGoesBackToOneListWhichATurnKeeps() {
		mActivity.startFirstAidActivity();
		Intent start = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		ActivityController<FirstAidActivity> controller = Robolectric.buildActivity(FirstAidActivity.class, start).setup();
		FirstAidActivity firstAid = controller.get();
		idle();
		((ListView) firstAid.findViewById(R.id.errorCodeListView)).performItemClick(null, 0, 0);
		idle();
		// Back from the details leaves a single child in content and an empty back stack.
		firstAid.onBackPressed();
		idle();
		assertEquals(1, ((ViewGroup) firstAid.findViewById(R.id.content)).getChildCount());
		assertEquals(0, firstAid.getSupportFragmentManager().getBackStackEntryCount());
		// After recreate, content still holds that one child, and the list shows all 4 codes.
		firstAid = controller.recreate().get();
		idle();
		assertEquals(1, ((ViewGroup) firstAid.findViewById(R.id.content)).getChildCount());
		assertEquals(4, ((ListView) firstAid.findViewById(R.id.errorCodeListView)).getAdapter().getCount());
	}

	/**
	 * Fills the input inside a form row; focus is taken before and dropped after the edit, as when
	 * a user enters and leaves the field, and the later mail body check expects these values.
	 */
	private void setField(int row, String value) {
		EditText input = view(row).findViewById(R.id.input);
		input.requestFocus();
		input.setText(value);
		input.clearFocus();
	}

	@Test
	public void contactCallsOpensTheWebAndMailsTheFilledCallbackTemplate() {
		showScreen(FragmentIndex.GENERALCONTACTFRAGMENT);
		// The call, call-back and mail buttons each start an intent: ACTION_DIAL with the tel:
		// number, the website, and a mailto: whose text is the callback template.
		clickView(R.id.callSyneviaButton);
		Intent dial = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + mActivity.getString(R.string.syneviaPhoneNumber), dial.getData().toString());
		clickView(R.id.callBackButton);
		assertEquals(mActivity.getString(R.string.syneviaWebsite), shadowOf(mActivity).getNextStartedActivity().getData().toString());
		clickView(R.id.emailSyneviaButton);
		Intent mail = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("mailto:" + mActivity.getString(R.string.syneviaMail), mail.getData().toString());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// With an empty form, the template keeps its placeholders and its unknown values.
		assertTrue(body, body.contains("System number: unknown") && body.contains("Phone: (unknown)")
				&& body.contains("[first name] [last name]") && body.contains("Mobility Plus: No"));

		// The fields are filled on the settings screen, then the mail is built again from them.
		mActivity.selectModule(Module.MODULE_SETTINGS);
		waitFor(() -> true);
		setField(R.id.formFirstname, "Anna");
		setField(R.id.formName, "Berg");
		setField(R.id.formMobile, "0170 123");
		setField(R.id.formSystemNo, "E35-42");
		setField(R.id.formCity, "Ulm");
		showScreen(FragmentIndex.GENERALCONTACTFRAGMENT);
		clickView(R.id.emailSyneviaButton);
		body = shadowOf(mActivity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("System number: E35-42") && body.contains("Phone: 0170 123")
				&& body.contains("Anna Berg") && body.contains("Ulm"));
	}

	/**
	 * Builds the row view at that position through the adapter and reads its country.
	 */
	private String vendorRow(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvVendorCountry)).getText().toString();
	}

	@Test
	public void vendorsAreSortedTheNearestIsShownAndATapOpensItsChannels() {
		showScreen(FragmentIndex.FOREIGNVENDORLISTFRAGMENT);
		ListView list = view(R.id.lvForeignVendors);
		// Rows are sorted by country; position 3 is the last row checked.
		assertEquals("Austria", vendorRow(list, 0));
		assertEquals("France", vendorRow(list, 1));
		assertEquals("Switzerland", vendorRow(list, 3));
		TextView nearest = view(R.id.nextVendor).findViewById(R.id.tvVendorName);
		// Without a known location, the nearest vendor shows not_available.
		assertEquals(mActivity.getString(R.string.not_available), nearest.getText().toString());

		Location munich = new Location(LocationManager.GPS_PROVIDER);
		munich.setLatitude(48.137);
		munich.setLongitude(11.575);
		LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		// After the last known GPS location is set, the screen is reopened by way of the cockpit
		// so the nearest vendor is worked out again.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, munich);
		mActivity.selectModule(Module.MODULE_COCKPIT);
		showScreen(FragmentIndex.FOREIGNVENDORLISTFRAGMENT);
		nearest = view(R.id.nextVendor).findViewById(R.id.tvVendorName);
		assertEquals("Mobil Zuerich", nearest.getText().toString());

		list = view(R.id.lvForeignVendors);
		// Tapping row 3 opens its contact screen, where only the call button is visible and the
		// mail and website buttons are gone.
		list.performItemClick(null, 3, 3);
		waitFor(() -> true);
		assertEquals(FragmentIndex.FOREIGNCONTACTFRAGMENT, mActivity.getActiveFragment());
		assertEquals("Mobil Zuerich", text(R.id.tvVendorName));
		assertEquals(View.VISIBLE, view(R.id.callVendorButton).getVisibility());
		assertEquals(View.GONE, view(R.id.emailVendorButton).getVisibility());
		assertEquals(View.GONE, view(R.id.websiteVendorButton).getVisibility());
	}
}
