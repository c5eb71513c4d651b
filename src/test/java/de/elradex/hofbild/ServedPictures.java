package de.elradex.hofbild;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A test on today's pictures, written anew for each test and served. */
public abstract class ServedPictures {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Path root;
	protected Path camera;
	protected long day;
	protected long[] times;

	@Before
	public void serve() throws Exception {
		root = folder.getRoot().toPath();
		camera = root.resolve("esqhencam1");
		day = today();
		times = pictures(root, day);
		Host.serve(root);
	}

	/** Today's midnight in seconds, as the main screen's selected day. */
	static long today() {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis() / 1000;
	}

	/** A picture's name without its ending: its time, in seconds, as yyyyMMddHHmmss in UTC. */
	static String name(long time) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.format(time * 1000);
	}

	/** Writes a JPEG picture (and its comment, unless null) taken at time, in seconds. */
	static void picture(Path camera, long time, String comment) throws IOException {
		String name = name(time);
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color((int) (time * 2654435761L) & 0xffffff));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		Files.createDirectories(camera);
		ImageIO.write(img, "jpg", camera.resolve(name + ".jpg").toFile());
		if (comment != null)
			Files.writeString(camera.resolve(name + ".txt"), comment);
	}

	/**
	 * Writes the camera folder esqhencam1 under root: three pictures in the hour from 10:00 of
	 * the day, two from 11:00, the first of these with a comment. Returns the pictures' times.
	 */
	static long[] pictures(Path root, long day) throws IOException {
		long[] times = { day + 36000, day + 37200, day + 38400, day + 40500, day + 42300 };
		for (long time : times)
			picture(root.resolve("esqhencam1"), time, time == times[3] ? "Ein Kommentar" : null);
		return times;
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	/** An hour row's or a picture's date line. */
	static String hour(long time) {
		return new SimpleDateFormat("EE dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(time * 1000);
	}

	static String dayText(long time) {
		return new SimpleDateFormat("EE dd.MM.yyyy", Locale.getDefault()).format(time * 1000);
	}

	/** Opens the settings from the options menu, the app signed with signature. */
	static Preferences openSettings(Activity from, String signature) {
		shadowOf(from).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		shadowOf(from.getPackageManager()).getInternalMutablePackageInfo(from.getPackageName()).signatures =
				new Signature[] { new Signature(signature.getBytes()) };
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}
}
