/*
 * Runs HofbildDataService straight on requests shaped like the app's own and checks the broadcast
 * answers for each action against the pictures that ServedPictures serves. ask builds the request,
 * has Host run the service on it and takes the newest broadcast. The success form of ask also
 * checks that the answer is JSON, and the names helper reads the name list from it. The expected
 * values trace the served times: three pictures in the 10:00 hour, two in the 11:00 hour, and a
 * comment on the fourth picture.
 */
package de.elradex.hofbild;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest extends ServedPictures {
	/**
	 * The server's path of each served picture, in the same order as times, so that a sublist is
	 * the expected name list of an answer.
	 */
	private final List<String> entries = new ArrayList<String>();

	/**
	 * Runs before each test, so the list is filled from the times that the test's ServedPictures
	 * holds.
	 */
	@Before
	public void entries() {
		for (long time : times)
			entries.add("../esqhencam1/" + name(time) + ".jpg");
	}

	/** Runs the service on a request as the app makes it and returns the broadcast answer. */
	private static Intent ask(String action, String script, String user) {
		Intent request = new Intent(RuntimeEnvironment.getApplication(), HofbildDataService.class)
				.setAction(HofbildDataService.PACK_PREFIX + action)
				.setData(Uri.parse("http://localhost:8080/hofbild/" + script + "&user=" + user));
		// Host.run idles the main looper after the service, so the answer's broadcast has already
		// been sent when the list is read.
		Host.run(request);
		// The shadow keeps every broadcast sent during the test, so the answer to this request is
		// the last one in the list.
		List<Intent> answers = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return answers.get(answers.size() - 1);
	}

	private static Intent ask(String action, String script) {
		Intent answer = ask(action, script, "demo:PASSWORD");
		// Fails the test on any answer whose original result does not start with "json:", so the
		// error answers are tested only through the three-argument ask.
		assertEquals("json:", answer.getStringExtra("de.elradex.hofbild.origErg").substring(0, 5));
		return answer;
	}

	private List<String> names(Intent answer) {
		return answer.getStringArrayListExtra("de.elradex.hofbild.NAMESLIST");
	}

	@Test
	public void eachRequestIsAnsweredAndParsed() throws Exception {
		String base = "?base=../esqhencam1";
		Intent a = ask("get_times", "getStartEndTimes.php" + base);
		assertEquals(HofbildDataService.RESP_TIMES_ACTION, a.getAction());
		assertArrayEquals(new long[] { times[0], times[4] }, a.getLongArrayExtra("de.elradex.hofbild.TIMES"));

		// from and to cover the whole day, because 86399 is 86400 seconds less one.
		a = ask("get_hours", "getHours.php" + base + "&from=" + day + "&to=" + (day + 86399));
		// 36000 s and 39600 s after the day's start are the 10:00 and 11:00 hours, holding three
		// and two pictures.
		assertArrayEquals(new long[] { day + 36000, day + 39600 }, a.getLongArrayExtra("de.elradex.hofbild.TIMES"));
		assertEquals(Arrays.asList("3", "2"), a.getStringArrayListExtra("de.elradex.hofbild.COUNTSTRINGS"));

		a = ask("get_count", "getCount.php" + base + "&from=" + (day + 39600) + "&index=2");
		assertArrayEquals(new int[] { 2, 2 }, a.getIntArrayExtra("de.elradex.hofbild.COUNTS"));

		a = ask("get_names", "getfilename.php" + base + "&from=" + times[1] + "&lastbild=&offset=1&nrfiles=2");
		assertEquals(entries.subList(1, 3), names(a));
		// Going back from the second picture with room for five names yields only the first,
		// because no other picture comes before it.
		a = ask("get_names", "getfilename.php" + base + "&from=" + times[1] + "&lastbild=&offset=-1&nrfiles=5");
		assertEquals(entries.subList(0, 1), names(a));
		// The prefix "../esqhencam1/" has 14 characters, so this keeps only the file name that
		// lastbild carries.
		String last = entries.get(3).substring(14);
		a = ask("get_names", "getfilename.php" + base + "&from=" + times[3] + "&lastbild=" + last + "&offset=-1&nrfiles=2");
		assertEquals(entries.subList(1, 3), names(a));

		a = ask("get_picture", "getPictureJSON.php?entry=" + entries.get(3) + "&mode=1&picsize=32x32");
		assertEquals("Ein Kommentar", a.getStringExtra("de.elradex.hofbild.PICTEXT"));
		// The picture comes back Base64-encoded; flag 0 is Base64.DEFAULT.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(
				Base64.decode(a.getStringExtra("de.elradex.hofbild.PICDATA"), 0)));
		// The answer fits the 32x32 box as 32 wide by 24 high, so the picture's side ratio is
		// kept.
		assertEquals(Arrays.asList(32, 24), Arrays.asList(img.getWidth(), img.getHeight()));

		String find = "findEntryWithComment.php" + base + "&from=" + times[0] + "&lastbild=" + entries.get(0).substring(14)
				+ "&nrfiles=3&offset=";
		a = ask("find_comment", find + "1&mintime=" + times[0] + "&maxtime=" + times[4]);
		// Searching forward from the first picture within the whole time range finds the commented
		// fourth picture, named both by FROM and ERGFILE, with no name list.
		assertEquals(times[3], a.getLongExtra("de.elradex.hofbild.FROM", 0));
		assertEquals(entries.get(3), a.getStringExtra("de.elradex.hofbild.ERGFILE"));
		assertTrue(names(a).isEmpty());
		// With maxtime at the second picture the comment lies outside the range; the expected
		// answer is the names of the third to fifth pictures instead.
		a = ask("find_comment", find + "1&mintime=" + times[0] + "&maxtime=" + times[1]);
		assertEquals(entries.subList(2, 5), names(a));
		a = ask("find_comment", find + "-1&mintime=" + times[0] + "&maxtime=" + times[4]);
		// The default of -1 makes this check pass only when FROM is present and 0, which here
		// means that no comment was found backwards from the first picture.
		assertEquals(0, a.getLongExtra("de.elradex.hofbild.FROM", -1));
	}

	@Test
	public void failuresAreAnsweredAsErrors() {
		// A wrong password still gets an answer, but its result starts with "error:".
		Intent a = ask("get_times", "getStartEndTimes.php?base=../esqhencam1", "demo:falsch");
		assertTrue(a.getStringExtra("de.elradex.hofbild.origErg").startsWith("error:"));
		Host.server.stop();
		a = ask("get_times", "getStartEndTimes.php?base=../esqhencam1", "demo:PASSWORD");
		// With the server stopped the service answers with the error action.
		assertEquals(HofbildDataService.RESP_ERRA_ACTION, a.getAction());
		assertTrue(a.getStringExtra("de.elradex.hofbild.origErg").startsWith("error:"));
	}
}
