/*
 * Stand-in for the host's bitmaps (Robolectric's legacy graphics, which copies only the pixels of
 * 4-byte-per-pixel bitmaps to and from a buffer): a 2-byte RGB_565 bitmap's pixels are copied as
 * 16-bit values (5 bits red, 6 green, 5 blue) in little-endian byte order, the way a device stores
 * them; every other bitmap is handled as Robolectric does.
 * State kept: none of its own.
 */
package standin;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

@Implements(Bitmap.class)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap {

	/**
	 * A ByteBuffer is read or written through a duplicate, so its position never advances, and an
	 * IntBuffer fails the cast; Android advances the position and accepts IntBuffer.
	 */
	private ShortBuffer shorts(Buffer buffer) {
		return buffer instanceof ByteBuffer ? ((ByteBuffer) buffer).duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
				: (ShortBuffer) buffer;
	}

	@Implementation
	protected void copyPixelsToBuffer(Buffer dst) {
		if (getConfig() != Bitmap.Config.RGB_565) {
			super.copyPixelsToBuffer(dst);
			return;
		}
		ShortBuffer out = shorts(dst);
		for (int y = 0; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++) {
				int c = getPixel(x, y);
				out.put((short) (((c >> 19) & 0x1F) << 11 | ((c >> 10) & 0x3F) << 5 | ((c >> 3) & 0x1F)));
			}
		}
	}

	@Implementation
	protected void copyPixelsFromBuffer(Buffer src) {
		if (getConfig() != Bitmap.Config.RGB_565) {
			super.copyPixelsFromBuffer(src);
			return;
		}
		ShortBuffer in = shorts(src);
		for (int y = 0; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++) {
				int v = in.get() & 0xFFFF, r = v >> 11 & 0x1F, g = v >> 5 & 0x3F, b = v & 0x1F;
				setPixel(x, y, 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2));
			}
		}
	}
}
