/*
 * Stand-in for the platform's PDF writer (android.graphics.pdf.PdfDocument, whose native side, the
 * Skia PDF back end, Robolectric lacks). A page's canvas has the page's size in points and draws
 * nothing (legacy graphics do not rasterize): each bitmap drawn on it is noted as the line
 * "%image <width>x<height>" in the page's content. writeTo writes a valid PDF of these pages.
 * State kept: per document, the pages finished (size and content).
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

	private final List<PdfDocument.PageInfo> infos = new ArrayList<PdfDocument.PageInfo>();
	private final List<StringBuilder> contents = new ArrayList<StringBuilder>();
	private StringBuilder current;

	/**
	 * Android throws IllegalStateException when the previous page is not finished or the document
	 * is closed; this stub starts the new page anyway, and the open page's content is dropped.
	 */
	@Implementation
	protected PdfDocument.Page startPage(final PdfDocument.PageInfo pageInfo) {
		final StringBuilder content = new StringBuilder();
		current = content;
		Canvas canvas = new Canvas() {
			@Override
			public int getWidth() {
				return pageInfo.getPageWidth();
			}

			@Override
			public int getHeight() {
				return pageInfo.getPageHeight();
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				note(bitmap);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				note(bitmap);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				note(bitmap);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				note(bitmap);
			}

			private void note(Bitmap bitmap) {
				content.append("%image ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append('\n');
			}
		};
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
	}

	/**
	 * Any page is accepted, with no check that it is the current page or not yet finished, unlike
	 * Android, which throws for both.
	 */
	@Implementation
	protected void finishPage(PdfDocument.Page page) {
		infos.add(page.getInfo());
		contents.add(current);
		current = null;
	}

	@Implementation
	protected List<PdfDocument.PageInfo> getPages() {
		return new ArrayList<PdfDocument.PageInfo>(infos);
	}

	/**
	 * Does nothing here, whereas in Android later calls on a closed document throw
	 * IllegalStateException.
	 */
	@Implementation
	protected void close() {
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		int pages = infos.size();
		write(pdf, "%PDF-1.4\n");
		offsets.add(pdf.size());
		write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(3 + 2 * i).append(" 0 R ");
		}
		offsets.add(pdf.size());
		write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages + " >> endobj\n");
		for (int i = 0; i < pages; i++) {
			PdfDocument.PageInfo info = infos.get(i);
			byte[] content = contents.get(i).toString().getBytes(StandardCharsets.US_ASCII);
			offsets.add(pdf.size());
			write(pdf, (3 + 2 * i) + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " "
					+ info.getPageHeight() + "] /Contents " + (4 + 2 * i) + " 0 R >> endobj\n");
			offsets.add(pdf.size());
			write(pdf, (4 + 2 * i) + " 0 obj << /Length " + content.length + " >> stream\n");
			pdf.write(content);
			write(pdf, "endstream endobj\n");
		}
		int xref = pdf.size();
		write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			write(pdf, String.format("%010d 00000 n \n", offset));
		}
		write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		pdf.writeTo(out);
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		out.write(bytes, 0, bytes.length);
	}
}
