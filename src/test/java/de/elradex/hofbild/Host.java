package de.elradex.hofbild;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.HofbildServer;

/**
 * The host's part, which Android does and Robolectric does not: the camera server stand-in on
 * base_url's port, HofbildDataService run on each intent the app starts, and an activity the app
 * starts built from the intent it started, a rotation as Android does it for the app's target,
 * and managed dialogs as Android shows them.
 */
public final class Host {
	static HofbildServer server;

	private Host() {
	}

	/** Serves root on base_url's port with the built-in camera's user, in place of the last one served. */
	static void serve(Path root) throws IOException {
		if (server != null)
			server.stop();
		server = new HofbildServer(root, 8080, "demo:PASSWORD");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs HofbildDataService on each request the app has started so far, not on those that their
	 * answers start, idling the main looper so that its broadcasts reach the app's receivers. A
	 * request with a delay of a minute or more (the retry at the end of the pictures) is left
	 * unrun and returned.
	 */
	static List<Intent> runStarted() {
		idle();
		List<Intent> started = new ArrayList<Intent>();
		List<Intent> delayed = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			started.add(intent);
		for (Intent request : started) {
			if (request.getLongExtra("de.elradex.hofbild.DELAY", 0) >= 60000)
				delayed.add(request);
			else
				run(request);
		}
		return delayed;
	}

	/** Runs the service as runStarted does until no request is left. */
	static List<Intent> runServices() {
		List<Intent> delayed = runStarted();
		while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
			delayed.addAll(runStarted());
		return delayed;
	}

	/** Runs HofbildDataService on one request and idles the main looper. */
	static void run(Intent intent) {
		Robolectric.buildIntentService(HofbildDataService.class, intent).create().handleIntent();
		idle();
	}

	/** Builds the activity that from started, from the intent it started; from stops meanwhile. */
	static <T extends Activity> ActivityController<T> started(ActivityController<?> from, Class<T> type) {
		Intent intent = shadowOf(from.get()).peekNextStartedActivity();
		from.pause();
		ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
		from.stop();
		return started;
	}

	/**
	 * Rotates the device as Android does for the app's target: before API 28 the state is saved
	 * before the stop and a new activity is built from it, from 28 on Robolectric's recreate()
	 * saves it after the stop. The new activity's requests are run; its controller is returned.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> rotate(ActivityController<T> controller) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 28)
			controller.recreate();
		else {
			Bundle state = new Bundle();
			controller.pause().saveInstanceState(state).stop().destroy();
			controller = Robolectric.buildActivity((Class<T>) controller.get().getClass(), controller.getIntent())
					.setup(state);
		}
		runServices();
		return controller;
	}

	/** Presses Back in child and returns to parent with its result, as Android does. */
	static void back(ActivityController<?> child, ActivityController<?> parent) {
		Activity finished = child.get();
		finished.onBackPressed();
		child.pause();
		parent.restart();
		shadowOf(parent.get()).receiveResult(shadowOf(parent.get()).getNextStartedActivity(),
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		parent.resume();
		child.stop().destroy();
		runServices();
	}

	/**
	 * Robolectric's showDialog prepares a managed dialog only once and before it is created;
	 * Android creates it, then prepares it before every show. This runs Android's own code.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ActivityDirect.class, activity).showDialog(id, args);
		}
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
