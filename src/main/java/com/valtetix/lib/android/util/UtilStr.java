package com.valtetix.lib.android.util;

/**
 * String helpers for building JSON text by hand.
 */
public class UtilStr {
	
	/**
	 * Escapes text for use inside a JSON string: backslash, quote and control characters.
	 */
	public static String makeJsonSafe(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\\' || c == '"') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
