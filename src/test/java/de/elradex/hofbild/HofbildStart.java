package de.elradex.hofbild;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in its host, Robolectric, with the camera server stand-in on base_url's
 * port serving -Dpictures=DIR (which holds esqhencam1/), or else a few pictures of the current
 * hour, and prints what the main screen and then the pictures screen of the first hour show.
 * mvn -q test -Dtest=HofbildStart [-Dpictures=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class HofbildStart {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		String pictures = System.getProperty("pictures");
		Path root = pictures == null ? folder.getRoot().toPath() : Paths.get(pictures).toAbsolutePath();
		if (pictures == null) {
			long hour = System.currentTimeMillis() / 3600000 * 3600;
			for (int i = 0; i < 3; i++)
				ServedPictures.picture(root.resolve("esqhencam1"), hour + 600 * i, i == 1 ? "Ein Kommentar" : null);
		}
		Host.serve(root);

		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<HofbildActivity> main = Robolectric.buildActivity(HofbildActivity.class, launch).setup();
		Host.runServices();
		View screen = main.get().getWindow().getDecorView();

		// the day of the newest picture, chosen in the date dialog as a user would
		screen.findViewById(R.id.textBtnDate).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.findViewById(R.id.hofbildDatePicker);
		if (picker.getMinDate() > 0) {
			Calendar newest = Calendar.getInstance();
			newest.setTimeInMillis(picker.getMaxDate());
			picker.updateDate(newest.get(Calendar.YEAR), newest.get(Calendar.MONTH), newest.get(Calendar.DAY_OF_MONTH));
			dialog.findViewById(R.id.hofbildDateOkButton).performClick();
			Host.runServices();
		} else {
			dialog.findViewById(R.id.hofbildDateAbortButton).performClick();
		}

		System.out.println("Kamera: " + text(screen, R.id.hofbildCamName));
		System.out.println("Tag:    " + text(screen, R.id.textBtnDate));
		ListView hours = screen.findViewById(R.id.hofbildListView);
		for (int i = 0; i < hours.getAdapter().getCount(); i++) {
			View row = hours.getAdapter().getView(i, null, hours);
			System.out.println("  " + text(row, R.id.rowDate) + "  " + text(row, R.id.rowCount));
		}
		if (hours.getAdapter().getCount() == 0)
			return;

		hours.performItemClick(null, 0, 0);
		View pics = Host.started(main, HofbildPictures.class).get().getWindow().getDecorView();
		Host.runServices();
		System.out.println("Bild:      " + text(pics, R.id.hbDateView));
		System.out.println("Kommentar: " + text(pics, R.id.hbCmtView));
		System.out.println("Status:    " + text(pics, R.id.hbStateView));
	}
}
