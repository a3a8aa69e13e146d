/*
 * Checks three of the app's own utilities under Robolectric: HTML entity decoding, the order and
 * threads of an asynchronous task's steps, and a repeating timer that stops itself. Each test runs
 * on its own, with no feeds or screens involved.
 */
package com.wellaren.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellaren.mobile.testutil.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilTest {

	@Test
	public void htmlEntitiesAreDecodedAndUnknownOnesKept() {
		// Named, decimal (&#233;) and hex (&#xE9;) references all decode to é, while the unknown
		// name &nosuch; is left as written.
		assertEquals("Tom & Jérôme <3> é é &nosuch; ",
				HtmlEntities.HTML40.unescape("Tom &amp; J&eacute;r&ocirc;me &lt;3&gt; &#233; &#xE9; &nosuch; "));
	}

	@Test
	public void asyncTaskRunsItsStepsInOrderOnTheirThreads() throws Exception {
		final List<String> steps = new ArrayList<String>();
		final Thread caller = Thread.currentThread();
		final Thread[] worker = new Thread[1];
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				assertSame(caller, Thread.currentThread());
				steps.add("pre");
			}

			@Override
			protected String doInBackground(String... params) {
				worker[0] = Thread.currentThread();
				return params[0] + "-done";
			}

			@Override
			protected void onPostExecute(String result) {
				assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
				steps.add("post " + result);
			}
		};

		task.execute("job");
		// onPreExecute has already run on the calling thread before execute returns, so only "pre"
		// is recorded and the status is RUNNING.
		assertEquals("[pre]", steps.toString());
		assertEquals(AsyncTask.Status.RUNNING, task.getStatus());

		// The "post" step is added only after this wait, and only on the main looper's thread, as
		// its assertSame checks.
		AppDriver.waitUntil("the task to finish", () -> task.getStatus() == AsyncTask.Status.FINISHED, 5000);
		assertEquals("[pre, post job-done]", steps.toString());
		assertNotSame(caller, worker[0]);

		// A task that has finished must refuse a second execute with IllegalStateException.
		try {
			task.execute("again");
			fail("a task runs once");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void aTimerStoppedFromItsOwnTickFiresNoMore() {
		final int[] ticks = new int[1];
		// A one-element array lets the tick lambda reach the timer that it is passed to.
		final TimerLite[] timer = new TimerLite[1];
		timer[0] = new TimerLite(1000, () -> {
			ticks[0]++;
			timer[0].stop();
		});
		timer[0].start();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five seconds of looper time would allow repeated ticks, so a count of exactly one shows
		// that the stop made inside the tick took hold.
		assertEquals(1, ticks[0]);
		assertFalse(timer[0].getIsTicking());
	}
}
