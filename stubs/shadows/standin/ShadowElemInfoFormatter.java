/*
 * Stand-in for the native side of hm/elementinfo/ElemInfoFormatter in nativebimx (the product's
 * engine, not rebuilt): a value with its unit, by BXElemInfoType (lengths in metres, areas in
 * square metres, volumes in cubic metres, angles in degrees) and the units setting (metric,
 * decimal feet, fractional inches).
 * State kept: none.
 */
package standin;

import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.hm.elementinfo.BXElemInfoType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

@Implements(className = "com.bellano.bimx.hm.elementinfo.ElemInfoFormatter", isInAndroidSdk = false)
public class ShadowElemInfoFormatter {

	private static final double FOOT = 0.3048;

	@Implementation
	protected static String format(float value, int valueType, int unit) {
		boolean imperial = unit == Settings.Units.DECIMAL_FEET || unit == Settings.Units.FRACTIONAL_INCHES;
		switch (valueType) {
			case BXElemInfoType.Length:
				if (unit == Settings.Units.FRACTIONAL_INCHES) {
					long sixteenths = Math.round(value / FOOT * 12 * 16);
					long feet = sixteenths / (12 * 16), inches = sixteenths / 16 % 12, numerator = sixteenths % 16, denominator = 16;
					while (numerator != 0 && numerator % 2 == 0) {
						numerator /= 2;
						denominator /= 2;
					}
					return feet + "' " + inches + (numerator != 0 ? " " + numerator + "/" + denominator : "") + "\"";
				}
				return imperial ? String.format(Locale.US, "%.2f ft", value / FOOT) : String.format(Locale.US, "%.3f m", value);
			case BXElemInfoType.Angle:
				return String.format(Locale.US, "%.2f\u00b0", value);
			case BXElemInfoType.Area:
				return imperial ? String.format(Locale.US, "%.2f sq ft", value / (FOOT * FOOT))
						: String.format(Locale.US, "%.2f m\u00b2", value);
			case BXElemInfoType.Volume:
				return imperial ? String.format(Locale.US, "%.2f cu ft", value / (FOOT * FOOT * FOOT))
						: String.format(Locale.US, "%.2f m\u00b3", value);
			default:
				return String.format(Locale.US, "%.2f", value);
		}
	}
}
