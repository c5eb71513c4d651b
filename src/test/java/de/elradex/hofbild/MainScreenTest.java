/*
 * Drives the main screen of HofbildActivity against the served pictures and checks what it shows
 * and what it stores in its private preferences. start builds and resumes the activity, then runs
 * the data requests it started, so the hour rows are loaded before a test looks at them. Dialog
 * clicks go through pressInDialog whenever a button can start requests, because Host.runServices
 * must run before their answers reach the screen. storeCameras writes a camera list in the app's
 * stored form before start, so the app starts with those cameras instead of the built-in one.
 * Rotation and returns from the settings screen go through Host and the Robolectric shadows, in
 * the order that Android uses.
 */
package de.elradex.hofbild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServedPictures {
	/**
	 * Reassigned by start and by rotations; the pause/stop checks go through it.
	 */
	private ActivityController<HofbildActivity> controller;
	private HofbildActivity main;

	/**
	 * setup() runs create, start and resume, and the hour requests sent during those steps are
	 * then answered by runServices.
	 */
	private HofbildActivity start() {
		controller = Robolectric.buildActivity(HofbildActivity.class).setup();
		main = controller.get();
		Host.runServices();
		return main;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
	}

	/**
	 * Types into the newest dialog, which is the one that the last click opened.
	 */
	private static void type(int id, String text) {
		type(dialog(), id, text);
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/**
	 * Runs the started requests after the click, because OK buttons such as those for the date or
	 * the camera make the screen reload.
	 */
	private static void pressInDialog(int id) {
		dialog().findViewById(id).performClick();
		Host.runServices();
	}

	/** Each hour row as "date time = count". */
	private List<String> rows() {
		ListView list = main.findViewById(R.id.hofbildListView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row fresh from the adapter with no view to reuse, so the text is the
			// adapter's current data and not what is drawn on screen.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.rowDate)).getText() + " = "
					+ ((TextView) row.findViewById(R.id.rowCount)).getText());
		}
		return rows;
	}

	private static SharedPreferences stored() {
		// The activity's private preferences file holds CAMERA_LIST, SELECTED_CAMERA and
		// PIC_PARAMS; the settings screen's values live in the default preferences instead.
		return RuntimeEnvironment.getApplication().getSharedPreferences("HofbildActivity", Context.MODE_PRIVATE);
	}

	/** Stores a camera list as the app stores it, the first selected. */
	private static void storeCameras(HofbildCam... cams) {
		// cams[0] must exist; with no cameras this call fails on the index.
		stored().edit().putString("CAMERA_LIST", JSONArray.toJSONString(Arrays.asList(cams)))
				.putString("SELECTED_CAMERA", cams[0].getName()).commit();
	}

	private static HofbildCam newCamera(String name, String base, String user) {
		return new HofbildCam(name, base, "http://localhost:8080/hofbild", user);
	}

	@Test
	public void startShowsAndStoresTheBuiltInCamera() {
		start();
		assertEquals("esqhencam1 lokal", text(R.id.hofbildCamName));
		// Without stored settings the screen shows 3 bps and 480x360.
		assertEquals("3 bps", text(R.id.textBtnSpeed));
		assertEquals("480x360", text(R.id.textBtnWH));
		assertEquals(dayText(day), text(R.id.textBtnDate));
		// The JSON writer escapes each '/' as "\/", which is why the expected text has "\\/" in
		// the Java string.
		assertEquals("[{\"camName\":\"esqhencam1 lokal\",\"camBase\":\"..\\/esqhencam1\",\"urlspec\":"
				+ "\"http:\\/\\/localhost:8080\\/hofbild\",\"userInfo\":\"demo:PASSWORD\"}]",
				stored().getString("CAMERA_LIST", null));
		// aapt gave the resources the ids of R.java
		assertEquals("activity_hofbild", main.getResources().getResourceEntryName(R.layout.activity_hofbild));
		assertEquals("base_url", main.getResources().getResourceEntryName(R.string.base_url));
		assertEquals("hofbildListView", main.getResources().getResourceEntryName(R.id.hofbildListView));
	}

	@Test
	public void dayViewShowsHoursWithCountsAndRefreshReloads() throws Exception {
		start();
		// The day starts with two rows: 10:00 with three pictures and 11:00 with two.
		assertEquals(Arrays.asList(hour(day + 36000) + " = 3", hour(day + 39600) + " = 2"), rows());
		// 43300 s falls 100 s into the 12:00 hour (43200 s), so after a refresh a third row with
		// one picture is expected.
		picture(camera, day + 43300, null);
		click(R.id.hofbildCamRefresh);
		Host.runServices();
		assertEquals(Arrays.asList(hour(day + 36000) + " = 3", hour(day + 39600) + " = 2", hour(day + 43200) + " = 1"),
				rows());
	}

	@Test
	public void failuresShowInTheErrorDialog() {
		// The only stored camera has a wrong password, so the very first load answers with an
		// error.
		storeCameras(newCamera("falsch", "../esqhencam1", "demo:falsch"));
		start();
		assertTrue(dialogText(R.id.hofbildFehlerView).startsWith("error:"));
		Host.server.stop();
		click(R.id.hofbildCamRefresh);
		Host.runServices();
		assertTrue(dialogText(R.id.hofbildFehlerView).startsWith("error:"));
		// After failed loads no hour rows are left.
		assertTrue(rows().isEmpty());
	}

	/** Chooses the day of time in the date dialog. */
	private void chooseDay(long time) {
		click(R.id.textBtnDate);
		Calendar cal = Calendar.getInstance();
		// The test times are in seconds, while Calendar takes milliseconds; the picker is then set
		// to the date fields in the local time zone.
		cal.setTimeInMillis(time * 1000);
		((DatePicker) dialog().findViewById(R.id.hofbildDatePicker)).updateDate(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		pressInDialog(R.id.hofbildDateOkButton);
	}

	@Test
	public void chooseTheDayWithinTheTimeRange() throws Exception {
		// 50000 s into the day before: 13:53:20 when day is the start of a day.
		long yesterday = day - 86400 + 50000;
		picture(camera, yesterday, null);
		start();
		click(R.id.textBtnDate);
		DatePicker picker = dialog().findViewById(R.id.hofbildDatePicker);
		// The picker's range runs from the oldest picture to the newest, both as milliseconds.
		assertEquals(yesterday * 1000, picker.getMinDate());
		assertEquals(times[4] * 1000, picker.getMaxDate());
		picker.updateDate(2000, 0, 1);
		// Abort throws away the picker change to the year 2000, so the label still shows the first
		// day.
		pressInDialog(R.id.hofbildDateAbortButton);
		assertEquals(dayText(day), text(R.id.textBtnDate));

		chooseDay(yesterday);
		assertEquals(dayText(yesterday), text(R.id.textBtnDate));
		// yesterday - 3200 is 46800 s, or 13*3600, past the start of the day before, which is the
		// start of the hour that holds its one picture.
		assertEquals(Arrays.asList(hour(yesterday - 3200) + " = 1"), rows());
	}

	/** Starts with the built-in camera and a second one, "zweite", with a picture at 9:00. */
	private void startWithTwoCameras() throws Exception {
		// 32400 s is 9*3600, so cam2 holds one picture at 9:00.
		picture(root.resolve("cam2"), day + 32400, null);
		storeCameras(newCamera("esqhencam1 lokal", "../esqhencam1", "demo:PASSWORD"), newCamera("zweite", "../cam2", "demo:PASSWORD"));
		start();
	}

	@Test
	public void chooseAnotherCamera() throws Exception {
		startWithTwoCameras();
		click(R.id.hofbildCamName);
		ListView list = dialog().findViewById(R.id.hofbildCamList);
		// Position 1 is "zweite", the second stored camera.
		list.performItemClick(null, 1, 1);
		Host.runServices();
		assertEquals("zweite", text(R.id.hofbildCamName));
		assertEquals(Arrays.asList(hour(day + 32400) + " = 1"), rows());
	}

	private static Dialog fillCamera(Dialog dialog, String name, String base, String user, String password) {
		// Host, port and path together make the stored urlspec, and user and password are joined
		// into userInfo as "user:password".
		String[] values = { name, "localhost", "8080", "/hofbild", base, user, password };
		int[] ids = { R.id.NewCamName, R.id.NewCamHost, R.id.NewCamPort, R.id.NewCamPath, R.id.NewCamBase,
				R.id.NewCamUser, R.id.NewCamPassword };
		for (int i = 0; i < ids.length; i++)
			type(dialog, ids[i], values[i]);
		return dialog;
	}

	@Test
	public void addACameraStoresTheList() {
		start();
		click(R.id.hofbildCamAdd);
		// A new camera dialog suggests port 80.
		assertEquals("80", dialogText(R.id.NewCamPort));
		fillCamera(dialog(), "garten", "../cam2", "demo", "PASSWORD");
		pressInDialog(R.id.hofbildNCOkButton);
		// The newest dialog is still the camera dialog, and it must be closed after an accepted
		// OK.
		assertFalse(dialog().isShowing());
		assertTrue(stored().getString("CAMERA_LIST", "").contains(
				"{\"camName\":\"garten\",\"camBase\":\"..\\/cam2\",\"urlspec\":\"http:\\/\\/localhost:8080\\/hofbild\","
						+ "\"userInfo\":\"demo:PASSWORD\"}"));
	}

	@Test
	public void cameraDialogRefusesAndWarns() {
		start();
		click(R.id.hofbildCamAdd);
		Dialog add = dialog();
		fillCamera(add, "", "../cam2", "demo", "PASSWORD");
		add.findViewById(R.id.hofbildNCOkButton).performClick();
		assertEquals(main.getString(R.string.errEmptyCamName), dialogText(R.id.hofbildFehlerView));
		fillCamera(add, "esqhencam1 lokal", "../cam2", "demo", "PASSWORD");
		add.findViewById(R.id.hofbildNCOkButton).performClick();
		assertEquals(main.getString(R.string.errAlreadyCamName), dialogText(R.id.hofbildFehlerView));
		fillCamera(add, "garten", "../cam2", "demo", "PASSWORD");
		// A negative and an empty port are both refused as an invalid URL, and nothing is stored.
		for (String port : new String[] { "-2", "" }) {
			((EditText) add.findViewById(R.id.NewCamPort)).setText(port);
			add.findViewById(R.id.hofbildNCOkButton).performClick();
			assertTrue(dialogText(R.id.hofbildFehlerView).startsWith(main.getString(R.string.errInvalidURL)));
			assertFalse(stored().getString("CAMERA_LIST", "").contains("garten"));
		}

		// An empty base, user or password is accepted with a warning. With both user and password
		// empty, only the user warning is expected.
		String[][] warnings = { { "", "demo", "PASSWORD", "Die Basis ist leer. Trotzdem übernommen." },
				{ "../cam2", "", "", "Der Benutzer ist leer. Trotzdem übernommen." },
				{ "../cam2", "demo", "", "Das Passwort ist leer. Trotzdem übernommen." } };
		for (int i = 0; i < warnings.length; i++) {
			String[] w = warnings[i];
			click(R.id.hofbildCamAdd);
			add = dialog();
			fillCamera(add, "cam" + i, w[0], w[1], w[2]);
			add.findViewById(R.id.hofbildNCOkButton).performClick();
			assertEquals(w[3], dialogText(R.id.hofbildFehlerView));
			assertTrue(stored().getString("CAMERA_LIST", "").contains("cam" + i));
		}
	}

	@Test
	public void editTheSelectedCamera() {
		start();
		// The edit dialog splits the stored urlspec and userInfo back into host, port, path, user
		// and password.
		click(R.id.hofbildCamEdit);
		assertEquals("esqhencam1 lokal", dialogText(R.id.NewCamName));
		assertEquals("localhost", dialogText(R.id.NewCamHost));
		assertEquals("8080", dialogText(R.id.NewCamPort));
		assertEquals("/hofbild", dialogText(R.id.NewCamPath));
		assertEquals("../esqhencam1", dialogText(R.id.NewCamBase));
		assertEquals("demo", dialogText(R.id.NewCamUser));
		assertEquals("PASSWORD", dialogText(R.id.NewCamPassword));
		type(R.id.NewCamBase, "../cam2");
		pressInDialog(R.id.hofbildNCOkButton);
		String list = stored().getString("CAMERA_LIST", "");
		// Only the base was changed, and the list holds the new base in place of the old one.
		assertTrue(list.contains("..\\/cam2"));
		assertFalse(list.contains("..\\/esqhencam1"));
	}

	@Test
	public void deleteACameraButNotTheLast() throws Exception {
		startWithTwoCameras();
		click(R.id.hofbildCamDel);
		((ListView) dialog().findViewById(R.id.hofbildCamList)).performItemClick(null, 0, 0);
		Host.runServices();
		assertEquals("zweite", text(R.id.hofbildCamName));
		assertEquals(Arrays.asList(hour(day + 32400) + " = 1"), rows());

		click(R.id.hofbildCamDel);
		((ListView) dialog().findViewById(R.id.hofbildCamList)).performItemClick(null, 0, 0);
		// The last camera is refused with errDontDelLastCam and stays selected.
		assertEquals(main.getString(R.string.errDontDelLastCam), dialogText(R.id.hofbildFehlerView));
		assertEquals("zweite", text(R.id.hofbildCamName));
	}

	@Test
	public void pictureSizeAndSpeedAreStoredOnStop() {
		start();
		click(R.id.textBtnWH);
		Dialog wh = dialog();
		type(wh, R.id.hofbildWidthEditText, "640");
		type(wh, R.id.hofbildHeightEditText, "");
		// With an empty height, OK leaves the dialog open and the label unchanged; the speed
		// dialog behaves the same on an empty value.
		wh.findViewById(R.id.hofbildWHOkButton).performClick();
		assertTrue(wh.isShowing());
		assertEquals("480x360", text(R.id.textBtnWH));
		type(wh, R.id.hofbildHeightEditText, "480");
		wh.findViewById(R.id.hofbildWHOkButton).performClick();
		click(R.id.textBtnSpeed);
		Dialog speed = dialog();
		assertEquals("3", dialogText(R.id.hofbildSpeedEditText));
		type(speed, R.id.hofbildSpeedEditText, "");
		speed.findViewById(R.id.hofbildSpeedOkButton).performClick();
		assertTrue(speed.isShowing());
		type(speed, R.id.hofbildSpeedEditText, "5");
		speed.findViewById(R.id.hofbildSpeedOkButton).performClick();
		assertEquals("640x480", text(R.id.textBtnWH));
		assertEquals("5 bps", text(R.id.textBtnSpeed));
		// The size and speed reach storage on stop as "WIDTHxHEIGHT/speed", here "640x480/5", and
		// a new start reads them back.
		controller.pause().stop();
		assertEquals("640x480/5", stored().getString("PIC_PARAMS", null));
		controller.destroy();

		start();
		assertEquals("640x480", text(R.id.textBtnWH));
		assertEquals("5 bps", text(R.id.textBtnSpeed));
	}

	@Test
	public void settingsAreAppliedOnReturn() {
		start();
		// The signer name picks the version suffix: " (d)" for the debug certificate, " (r)" for
		// the release one.
		Preferences settings = openSettings(main, "CN=Android Debug");
		assertEquals(main.getString(R.string.version_title) + " (d)",
				settings.getPreferenceScreen().findPreference("VERSION").getTitle().toString());
		assertTrue(settings.getPreferenceScreen().findPreference("PICTURE_SPEED") instanceof android.preference.EditTextPreference);
		((android.preference.EditTextPreference) settings.getPreferenceScreen().findPreference("PICTURE_SPEED")).setText("7");
		// The settings are applied on return even with RESULT_CANCELED, so the speed dialog then
		// shows the stored 7.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		click(R.id.textBtnSpeed);
		assertEquals("7", dialogText(R.id.hofbildSpeedEditText));
	}

	@Test
	public void settingsTellReleaseBuildsAndRefuseNoNumber() {
		start();
		Preferences settings = openSettings(main, "CN=Hofbild Release");
		assertTrue(settings.getPreferenceScreen().findPreference("VERSION").getTitle().toString().endsWith(" (r)"));
		// A width that is not a number is refused on return with the errloadsetting message.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("PICTURE_WIDTH", "breit").commit();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(dialogText(R.id.hofbildFehlerView).startsWith(main.getString(R.string.errloadsetting)));
	}

	@Test
	public void titlePictureShowsTheInfo() {
		start();
		click(R.id.hofbildBild);
		assertEquals(main.getString(R.string.hofbildinfo) + main.getString(R.string.hofbild_base),
				dialogText(R.id.hofbildLastUpdView));
	}

	@Test
	public void backAsksBeforeLeavingUnlessTurnedOff() {
		start();
		main.onBackPressed();
		assertEquals(main.getString(R.string.quitmessage), dialogText(R.id.hofbildAskView));
		assertFalse(main.isFinishing());
		pressInDialog(R.id.hofbildOkButton);
		assertTrue(main.isFinishing());
		assertTrue(stored().contains("PIC_PARAMS"));
		controller.pause().stop().destroy();

		// With ASK_FOR_EXIT off, Back finishes at once and opens no new dialog, so the newest
		// dialog stays the one from before.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("ASK_FOR_EXIT", false).commit();
		start();
		Dialog before = dialog();
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(before, dialog());
	}

	@Test
	public void messagesWhilePausedShowOnResume() {
		start();
		Host.server.stop();
		click(R.id.hofbildCamRefresh);
		controller.pause();
		Host.runServices();
		// No dialog is shown while paused; the error is kept and shown on resume with the
		// "Anhängig:" prefix.
		assertNull(dialog());
		controller.resume();
		assertTrue(dialogText(R.id.hofbildLastUpdView).startsWith("Anhängig:\nerror:"));
	}

	@Test
	public void recreationRestoresDayHoursAndTimeRange() throws Exception {
		long yesterday = day - 86400 + 50000;
		picture(camera, yesterday, null);
		start();
		chooseDay(yesterday);
		// With refresh on rotation turned off, the saved day, rows and time range must come back
		// without a reload.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("REFRESH_ON_ORIENTATION", false).commit();
		// an hour that only a reload shows
		picture(camera, yesterday + 3600, null);

		controller = Host.rotate(controller);
		main = controller.get();
		assertEquals(dayText(yesterday), text(R.id.textBtnDate));
		// The added picture's hour is missing, which shows that the rows came from the saved
		// state.
		assertEquals(Arrays.asList(hour(yesterday - 3200) + " = 1"), rows());
		click(R.id.textBtnDate);
		assertEquals(yesterday * 1000, ((DatePicker) dialog().findViewById(R.id.hofbildDatePicker)).getMinDate());

		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("REFRESH_ON_ORIENTATION", true).commit();
		controller = Host.rotate(controller);
		main = controller.get();
		// yesterday + 3600 lies in the hour at 50400 s, which is 14*3600 and equal to yesterday +
		// 400, and only the reload on rotation shows it.
		assertEquals(Arrays.asList(hour(yesterday - 3200) + " = 1", hour(yesterday + 400) + " = 1"), rows());
	}
}
