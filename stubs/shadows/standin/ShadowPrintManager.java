/*
 * Stand-in for the system print service (the print spooler and a printer: a device service, not
 * part of the app). PrintManager.print runs the job's document adapter the way the spooler does —
 * start, layout for one ISO A4 page at 300 dpi without margins, write of all pages into a PDF file,
 * finish — each step on the main looper, and keeps the jobs: name, document info and the file
 * written (null until the adapter reports the write finished).
 * State kept: the jobs printed since the test began.
 */
package standin;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManager {

	/** A print job as the spooler saw it. */
	public static final class Job {
		public String name;
		public PrintDocumentInfo info;
		public File pdf;
	}

	private static final List<Job> jobs = new ArrayList<Job>();

	@Resetter
	public static synchronized void reset() {
		jobs.clear();
	}

	/** The jobs printed so far. */
	public static synchronized List<Job> jobs() {
		return new ArrayList<Job>(jobs);
	}

	/**
	 * The attributes argument is ignored in favour of the fixed page built below, and null is
	 * always returned where Android normally returns the job's PrintJob.
	 */
	@Implementation
	protected PrintJob print(String printJobName, final PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		final Job job = new Job();
		job.name = printJobName;
		synchronized (ShadowPrintManager.class) {
			jobs.add(job);
		}
		final PrintAttributes page = new PrintAttributes.Builder()
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("standin", "300 dpi", 300, 300))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
				.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
				.build();
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			@Override
			public void run() {
				documentAdapter.onStart();
				documentAdapter.onLayout(null, page, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
					@Override
					public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
						job.info = info;
						main.post(new Runnable() {
							@Override
							public void run() {
								write(job, documentAdapter);
							}
						});
					}
				}, new Bundle());
			}
		});
		return null;
	}

	private static void write(final Job job, final PrintDocumentAdapter documentAdapter) {
		try {
			final File file = File.createTempFile("print", ".pdf");
			final ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
			documentAdapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, destination, new CancellationSignal(),
					new PrintDocumentAdapter.WriteResultCallback() {
						@Override
						public void onWriteFinished(PageRange[] pages) {
							job.pdf = file;
							close(destination);
							documentAdapter.onFinish();
						}

						@Override
						public void onWriteFailed(CharSequence error) {
							close(destination);
							documentAdapter.onFinish();
						}
					});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Closes the file itself (ParcelFileDescriptor.close needs java.io opened to reflection). */
	private static void close(ParcelFileDescriptor descriptor) {
		try {
			new FileOutputStream(descriptor.getFileDescriptor()).close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
