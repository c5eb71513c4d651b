/*
 * Drives HofbildPictures, the screen opened from an hour row of the main screen, through stepping,
 * playback, comment jumps, retries, rotation and return. start loads the main screen, tap opens
 * the pictures screen from a row through Host.started, and open also runs its requests, so the
 * first picture is showing. The tests control when requests are answered: runServices runs until
 * none is left, while rate runs one round at a time to catch playback in progress.
 * ServedPictures's times put three pictures in the 10:00 hour and two at 11:00, the fourth with a
 * comment.
 */
package de.elradex.hofbild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PicturesScreenTest extends ServedPictures {
	/**
	 * Kept so that Host.back can return to the main screen with the pictures screen's result.
	 */
	private ActivityController<HofbildActivity> main;
	private ActivityController<HofbildPictures> controller;
	private HofbildPictures pics;

	/** Starts the app and loads its hour rows. */
	private void start() {
		main = Robolectric.buildActivity(HofbildActivity.class).setup();
		Host.runServices();
	}

	/** Taps the hour row at row; the pictures screen's requests are not yet run. */
	private void tap(int row) {
		((ListView) main.get().findViewById(R.id.hofbildListView)).performItemClick(null, row, row);
		// Host.started builds the screen from the intent that the tap started and stops the main
		// screen; its requests wait in the started list.
		controller = Host.started(main, HofbildPictures.class);
		pics = controller.get();
	}

	/** Starts the app and taps the hour row of 10:00. */
	private void open() {
		start();
		tap(0);
		Host.runServices();
	}

	private String text(int id) {
		return ((TextView) pics.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		pics.findViewById(id).performClick();
	}

	private int playPauseImage() {
		// Which drawable resource the play/pause button shows, compared with R.drawable ids.
		return shadowOf(((ImageView) pics.findViewById(R.id.PlayPauseButton)).getDrawable()).getCreatedFromResId();
	}

	/** Runs the requests, for at most ten rounds, until the status line shows a playback rate; returns it. */
	private String rate() {
		// runServices would keep answering a running playback until it ends, so this runs single
		// rounds and reads the status while playback is still going; the limit of ten keeps a
		// status that never shows a rate from looping forever.
		for (int round = 0; round < 10 && !text(R.id.hbStateView).endsWith("Bilder/sek"); round++)
			Host.runStarted();
		return text(R.id.hbStateView);
	}

	@Test
	public void openShowsTheFirstPictureOfTheHour() {
		open();
		assertEquals(hour(times[0]), text(R.id.hbDateView));
		assertEquals("", text(R.id.hbCmtView));
		assertEquals("Einzelbild", text(R.id.hbStateView));
		BitmapDrawable image = (BitmapDrawable) ((ImageView) pics.findViewById(R.id.hbImageView)).getDrawable();
		// The height of 360 matches the default size of 480x360.
		assertEquals(360, image.getBitmap().getHeight());
	}

	@Test
	public void playStepAndChangeSpeed() {
		open();
		click(R.id.StepForButton);
		Host.runServices();
		assertEquals(hour(times[1]), text(R.id.hbDateView));
		click(R.id.StepBackButton);
		Host.runServices();
		assertEquals(hour(times[0]), text(R.id.hbDateView));

		// One step up from the default shows "(4.2) Bilder/sek"; two steps down from there show
		// "(2.1)".
		click(R.id.IncSpdButton);
		click(R.id.RunForButton);
		assertEquals(R.drawable.pause, playPauseImage());
		assertTrue(rate().endsWith("(4.2) Bilder/sek"));
		// Pause switches the icon to playf, and the requests still pending end the playback at the
		// third picture.
		click(R.id.PlayPauseButton);
		assertEquals(R.drawable.playf, playPauseImage());
		Host.runServices();
		assertEquals(hour(times[2]), text(R.id.hbDateView));

		click(R.id.PlayPauseButton);
		Host.runServices();
		assertEquals(hour(times[4]), text(R.id.hbDateView));
		// Playback stops at the last picture with "keine weiteren Bilder" and the icon falls back
		// to playf.
		assertEquals("keine weiteren Bilder", text(R.id.hbStateView));
		assertEquals(R.drawable.playf, playPauseImage());

		click(R.id.DecSpdButton);
		click(R.id.DecSpdButton);
		click(R.id.RunBackButton);
		assertTrue(rate().endsWith("(2.1) Bilder/sek"));
		Host.runServices();
		assertEquals(hour(times[0]), text(R.id.hbDateView));
		assertEquals("keine weiteren Bilder", text(R.id.hbStateView));
		assertEquals(R.drawable.playb, playPauseImage());
	}

	@Test
	public void newPicturesAfterTheEndAreFetchedLater() throws Exception {
		open();
		click(R.id.RunForButton);
		// At the end a retry with a delay of a minute or more is started; runServices leaves it
		// unrun and returns it.
		List<Intent> retry = Host.runServices();
		assertEquals("keine weiteren Bilder", text(R.id.hbStateView));
		assertEquals(1, retry.size());
		picture(camera, times[4] + 60, null);
		// the retry's two minutes are the host's to wait
		Host.run(retry.get(0).putExtra("de.elradex.hofbild.DELAY", 1L));
		assertEquals("weitere Bilder erhalten", text(R.id.hbStateView));
		Host.runServices();
		assertEquals(hour(times[4] + 60), text(R.id.hbDateView));
	}

	@Test
	public void anHourWithoutPicturesShowsTheFirstThatComesLater() throws Exception {
		start();
		// the 11:00 row's pictures are gone from the server when it is tapped
		for (long time : new long[] { times[3], times[4] }) {
			// The .txt next to a picture may not exist, so only the picture file must be there to
			// delete.
			Files.delete(camera.resolve(name(time) + ".jpg"));
			Files.deleteIfExists(camera.resolve(name(time) + ".txt"));
		}
		tap(1);
		Host.runServices();
		// An hour with no pictures left shows an empty date.
		assertEquals("", text(R.id.hbDateView));
		// 41400 s is 11:30, so stepping forward reaches this picture that came later.
		picture(camera, day + 41400, null);
		click(R.id.StepForButton);
		Host.runServices();
		assertEquals(hour(day + 41400), text(R.id.hbDateView));
	}

	@Test
	public void buttonsPressedBeforeTheNamesArriveWaitForThem() {
		start();
		tap(0);
		// Both clicks come before the name list has arrived; the screen must hold them and reach
		// the commented picture once the names come.
		click(R.id.StepForButton);
		click(R.id.CmtNextButton);
		Host.runServices();
		assertEquals(hour(times[3]), text(R.id.hbDateView));
		assertEquals("Ein Kommentar", text(R.id.hbCmtView));
	}

	@Test
	public void commentsJumpToTheNearestInEachDirection() {
		open();
		click(R.id.CmtBackButton);
		Host.runServices();
		// No comment lies before the first picture, so the nocount text is shown.
		assertEquals(pics.getString(R.string.nocount), text(R.id.hbCmtView));
		click(R.id.CmtNextButton);
		Host.runServices();
		assertEquals(hour(times[3]), text(R.id.hbDateView));
		assertEquals("Ein Kommentar", text(R.id.hbCmtView));
		click(R.id.StepForButton);
		Host.runServices();
		// The fifth picture has no comment.
		assertEquals("", text(R.id.hbCmtView));
		click(R.id.CmtBackButton);
		Host.runServices();
		assertEquals(hour(times[3]), text(R.id.hbDateView));
		assertEquals("Ein Kommentar", text(R.id.hbCmtView));
	}

	@Test
	public void commentBeyondTheLoadedPicturesReplacesThem() throws Exception {
		for (int i = 1; i <= 45; i++)
			picture(camera, times[4] + 10 * i, i == 45 ? "Weit weg" : null);
		open();
		click(R.id.CmtNextButton);
		Host.runServices();
		click(R.id.CmtNextButton);
		Host.runServices();
		// The second jump finds the comment past the loaded names, and the screen then shows that
		// picture.
		assertEquals(hour(times[4] + 450), text(R.id.hbDateView));
		assertEquals("Weit weg", text(R.id.hbCmtView));
	}

	@Test
	public void backSwitchesTheMainScreenToTheDayReached() throws Exception {
		// One hour before day lies on the day before, so stepping back from the first picture
		// crosses into that day.
		picture(camera, day - 3600, null);
		open();
		click(R.id.StepBackButton);
		Host.runServices();
		assertEquals(hour(day - 3600), text(R.id.hbDateView));
		Host.back(controller, main);
		// Back hands the day reached to the main screen, which then loads that day's single hour.
		assertEquals(dayText(day - 3600), ((TextView) main.get().findViewById(R.id.textBtnDate)).getText().toString());
		ListView hours = main.get().findViewById(R.id.hofbildListView);
		assertEquals(1, hours.getAdapter().getCount());
	}

	@Test
	public void infoDialogAndSettingsMenu() {
		open();
		click(R.id.hofbildBild);
		assertEquals(pics.getString(R.string.hofbildinfo) + pics.getString(R.string.hofbild_base),
				dialogText(R.id.hofbildLastUpdView));
		Preferences settings = openSettings(pics, "CN=Android Debug");
		assertTrue(settings.getPreferenceScreen().findPreference("VERSION").getTitle().toString().endsWith(" (d)"));
	}

	@Test
	public void recreationResumesAtThePictureReached() {
		open();
		for (int step = 0; step < 3; step++) {
			click(R.id.StepForButton);
			Host.runServices();
		}
		controller = Host.rotate(controller);
		pics = controller.get();
		// Three steps from the first picture reach the fourth, whose picture and comment must
		// survive the rotation.
		assertEquals(hour(times[3]), text(R.id.hbDateView));
		assertEquals("Ein Kommentar", text(R.id.hbCmtView));
	}

	@Test
	public void failureWhilePausedShowsOnResume() {
		open();
		Host.server.stop();
		click(R.id.StepForButton);
		controller.pause();
		Host.runServices();
		controller.resume();
		// The failed step keeps the first picture on screen, and the error is shown on resume.
		assertTrue(dialogText(R.id.hofbildLastUpdView).startsWith("Anhängig:\nOnReceive: error:"));
		assertEquals(hour(times[0]), text(R.id.hbDateView));
	}
}
