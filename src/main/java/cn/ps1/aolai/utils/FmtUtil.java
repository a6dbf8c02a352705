package cn.ps1.aolai.utils;

public class FmtUtil {

	/** Pads val with zeros on the left up to size characters: ("42", 5) gives "00042". */
	public static String leftPad(String val, int size) {
		StringBuilder sb = new StringBuilder();
		// A val of size characters or more comes back as it is, never cut.
		for (int i = val.length(); i < size; i++) {
			sb.append('0');
		}
		return sb.append(val).toString();
	}

	/** A plain decimal number such as "-12" or "3.50". */
	public static boolean isNumeric(String val) {
		// No leading "+", and neither ".5" nor "5." matches.
		return val != null && val.matches("-?\\d+(\\.\\d+)?");
	}
}
