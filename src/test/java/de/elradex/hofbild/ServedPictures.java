package de.elradex.hofbild;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.widget.TextView;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A test on today's pictures (Host.pictures), written anew for each test and served. */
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
		day = Host.today();
		times = Host.pictures(root, day);
		Host.serve(root);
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
