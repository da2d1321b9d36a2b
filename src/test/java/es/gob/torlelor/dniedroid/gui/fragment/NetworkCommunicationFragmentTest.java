/*
 * Checks NetworkCommunicationFragment inside HostActivity under Robolectric. The host's download
 * callable runs off the main thread while the fragment shows a progress bar and the downloading
 * title. The download survives a pause, stop and restart of the activity without starting again;
 * when it completes, both views are hidden and the host logs netConnDone:false. A second fragment
 * whose download throws an IOException leads to netConnDone:true, the failure title and the
 * generic network error text.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import static es.gob.torlelor.dniedroid.nfc.HostActivity.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.nfc.HostActivity;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Descarga de otra app con el fragmento de conexi&oacute;n: progreso, &eacute;xito y error. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCommunicationFragmentTest {

	@Test
	public void runsTheDownloadWithProgressAndReportsTheMappedError() throws Exception {
		final ActivityController<HostActivity> screen = Robolectric.buildActivity(HostActivity.class).setup();
		final HostActivity host = screen.get();
		// Keeps the download running until released, so the lifecycle changes happen mid-download.
		final CountDownLatch release = new CountDownLatch(1);
		final Thread[] worker = new Thread[1];
		final AtomicInteger downloads = new AtomicInteger();
		host.download = () -> {
			// Records the running thread, which is compared with the main thread below.
			worker[0] = Thread.currentThread();
			downloads.incrementAndGet();
			release.await();
			return null;
		};
		NetworkCommunicationFragment fragment = new NetworkCommunicationFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		final ProgressBar bar = fragment.getView().findViewById(R.id.progressRead);
		// Waits until the download has started and the bar is visible.
		waitFor(() -> worker[0] != null && bar.getVisibility() == View.VISIBLE);
		assertNotEquals(host.getMainLooper().getThread(), worker[0]);
		assertEquals(host.getString(R.string.lib_netcomm_downloading), fragment.titleView.getText().toString());
		// Pantalla apagada y encendida durante la descarga: sigue la misma, no empieza otra
		screen.pause().stop().restart().start().resume();
		release.countDown();
		waitFor(() -> host.events.contains("netConnDone:false"));
		// Queues an empty task on AsyncTask's serial executor and waits for it, so work queued
		// there earlier has run before the count is read.
		final FutureTask<Void> queued = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		queued.get(10, TimeUnit.SECONDS);
		// Only one download ran despite the restart.
		assertEquals(1, downloads.get());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, fragment.titleView.getVisibility());

		host.download = () -> {
			throw new IOException("Illegal character in query at index 12");
		};
		final NetworkCommunicationFragment failing = new NetworkCommunicationFragment();
		// replace swaps in a new fragment, which starts its own download with the throwing
		// callable.
		host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, failing).commitNow();
		waitFor(() -> host.events.contains("netConnDone:true"));
		assertEquals(host.getString(R.string.lib_result_fail_title), failing.titleView.getText().toString());
		// The exception's message is not shown. The description is two library strings joined by
		// the platform line separator.
		assertEquals(host.getString(R.string.lib_netcomm_error) + System.lineSeparator() + host.getString(R.string.lib_netcomm_errorResult),
				failing.descriptionView.getText().toString());
		assertEquals(View.VISIBLE, failing.descriptionView.getVisibility());
	}
}
