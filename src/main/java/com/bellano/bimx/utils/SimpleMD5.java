/*
 * Hashes a string with MD5 over its ISO-8859-1 bytes and returns the 16-byte digest as 32
 * lowercase hex characters.
 */
package com.bellano.bimx.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SimpleMD5 {

	private static String convertToHex(byte[] data) {
		StringBuffer buffer = new StringBuffer();
		for ( int i = 0; i < data.length; i++ ) {
			// The high nibble is emitted first, then the low nibble is swapped in at the loop's
			// end. Example: 0x3A gives "3a".
			int halfbyte = ( data[i] >>> 4 ) & 0x0F;
			int two_halfs = 0;
			do {
				if ( ( 0 <= halfbyte ) && ( halfbyte <= 9 ) )
					buffer.append ( (char) ( '0' + halfbyte ) );
				else
					buffer.append ( (char) ( 'a' + ( halfbyte - 10 ) ) );
				halfbyte = data[i] & 0x0F;
			} while ( two_halfs++ < 1 );
		}
		return buffer.toString();
	}

	public static String MD5(String text)throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance ( "MD5" );

		byte[] mDigestedRawValue;
		// ISO-8859-1 gives one byte per char, so text.length() equals the byte count.
		md.update ( text.getBytes ( "iso-8859-1" ), 0, text.length() );
		mDigestedRawValue = md.digest();
		return convertToHex ( mDigestedRawValue );
	}
}
