/*
 * String and display helpers: an email pattern check, two table-driven accent mappers, UTF-8
 * encoding, joining with a delimiter, wrapping HTML for a WebView and formatting distances.
 * ekezetCsere and ekezetNelkul search the same UNICODE table and differ only in which replacement
 * table they index. No state changes after the class is loaded.
 */
package com.dalrator.trafikterkep.util;

import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Pattern;

public class Util {
	
	public static boolean isEmailValid(final String email) {
		java.util.regex.Pattern rfc2822 = java.util.regex.Pattern.compile(
			    "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
			    java.util.regex.Pattern.CASE_INSENSITIVE
			    );
		return rfc2822.matcher(email).matches();
	}
	
	/**
	 * The three tables run in parallel: the character at index pos of UNICODE is replaced by the
	 * character at the same index of PLAIN_ASCII or PLAIN_ASCII_NA, so they must stay aligned.
	 */
	private static final String UNICODE = "ÀàÈèÌìÒòÙùÁáÉéÍíÓóÚúÂâÊêÎîÔôÛûÃãÕõÄäËëÏïÖöÜüÅåŐőŰű";
	private static final String PLAIN_ASCII = "ÁáÉéÍíÓóÚúÁáÉéÍíÓóÚúÁáÉéÍíÖöÜüÁáÖöÁáÉéÍíÖöÜüÁáÖöÜü";
	private static final String PLAIN_ASCII_NA = "AaEeIiOoUuAaEeIiOoUuAaEeIiOoUuAaOoAaEeIiOoUuAaOoUu";
	
	public static String ekezetCsere(String input) {
	   // Create a builder for the output
	   if (input == null) return null;
		StringBuilder output = new StringBuilder(input.length());
	    boolean stripped = false;
	   
		for (int i = 0, l = input.length(); i < l; i++) {
	        // Replace the accent of this character
	        char c = input.charAt(i);
	        // Characters up to '~' are ASCII and never appear in the table, so their lookup is
	        // skipped.
	        if (c > '~') {
	          int pos = UNICODE.indexOf(c); //Fast search for accent
	          if (pos > -1) {
	              output.append(PLAIN_ASCII.charAt(pos));
	              stripped = true;
	          } else {
	              output.append(c);
	          }
	        } else {
	            output.append(c);
	        }
	    }
	    
	    // When nothing was replaced, the original string object is returned instead of the copy.
	    if (!stripped) return input;
	    return output.toString();
	}
	
	public static String ekezetNelkul(String input) {
	   // Create a builder for the output
	   if (input == null) return null;
		StringBuilder output = new StringBuilder(input.length());
	    boolean stripped = false;
	   
		for (int i = 0, l = input.length(); i < l; i++) {
	        // Strip the accents from this character
	        char c = input.charAt(i);
	        if (c > '~') {
	          int pos = UNICODE.indexOf(c); //Fast search for accent
	          if (pos > -1) {
	                // Same walk as ekezetCsere, but it indexes the table of unaccented letters, so
	                // à becomes a instead of á.
	                output.append(PLAIN_ASCII_NA.charAt(pos));
	                stripped = true;
	        } else {
	              output.append(c);
	          }
	        } else {
	            output.append(c);
	        }
	    }
	    
	    if (!stripped) return input;
	    return output.toString();
	}
	
	public static ByteBuffer convertToUtf8(String str) {
		try {
			Charset utf8charset = Charset.forName("UTF-8");
		    // Returns null instead of throwing when encoding fails, for example for a null string.
		    return utf8charset.encode(str);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static String implode(String delim, List<?> arr) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		// The delimiter goes before every element except the first, so [a, b, c] with ", " gives
		// "a, b, c", and an empty list gives "".
		for (Object o: arr) {
			if (first) {
				first = false;
			}
			else {
				builder.append(delim);
			}
			builder.append(o.toString());
		}
		return builder.toString();
	}
	
	public static <T> String implode(String delim, T[] arr) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (T o: arr) {
			if (first) {
				first = false;
			}
			else {
				builder.append(delim);
			}
			builder.append(o.toString());
		}
		return builder.toString();
	}
	
	public static void setWebviewContent(WebView webview, String htmlContent) {
		final String mimeType = "text/html";
		final String baseURL = null;
		final String encoding = "utf-8";
		
		// The body is wrapped in a page whose meta tag declares UTF-8, matching the encoding
		// passed to loadDataWithBaseURL.
		String content = "<html><head>"
			+ "<META HTTP-EQUIV='Content-Type' CONTENT='" + mimeType + "; charset=UTF-8'></head><body>";
		
		content += htmlContent;
		content += "</body></html>";
		
		webview.loadDataWithBaseURL(baseURL, content, mimeType, encoding, null);
	}
	
	public static String distanceToString(int meters) {
		if (meters < 1000) {
			return meters + " m";
		}
		else {
			// Under 1000, whole meters are shown; from 1000 on, kilometers with one decimal are
			// shown, in the locale's format. For example, 999 gives 999 m, 1500 gives 1.5 km and
			// 12345 gives 12.3 km.
			return new DecimalFormat("#.0").format(meters/1000.) + " km";
		}
	}
	
}
