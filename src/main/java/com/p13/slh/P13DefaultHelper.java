package com.p13.slh;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class P13DefaultHelper {
	/**
	 * TAG for logging
	 */
	private static final String TAG = "P13DefaultHelper";

	/**
	 * Returns true if the string is null or empty after trimming.
	 * 
	 * @param str
	 *            the string to be examined
	 * @return true if str is null or zero length after trimming
	 */
	public static boolean isStringEmptyOrNull(String str) {
		// Whitespace-only strings count as empty because the check runs on the trimmed value.
		if (str == null || "".equals(str.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the negation from isStringEmptyOrNull() mehtod
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isStringNotNullOrEmpty(String str) {
		return !isStringEmptyOrNull(str);
	}

	/**
	 * Gets the children of a given view using a breadth-first search traversal.
	 * 
	 * @param root
	 *            the view to get the children for.
	 * @return A List<View> containing the root view and all views below it
	 */
	public static List<View> getAllChildrenBFS(View root) {
		List<View> visited = new ArrayList<View>();
		List<View> unvisited = new ArrayList<View>();
		unvisited.add(root);

		while (!unvisited.isEmpty()) {
			// Removing from the front gives first-in-first-out order, so views come out level by
			// level, with the root first.
			View child = unvisited.remove(0);
			visited.add(child);
			// Leaf views are recorded but have no children to queue.
			if (!(child instanceof ViewGroup))
				continue;
			ViewGroup group = (ViewGroup) child;
			final int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++)
				unvisited.add(group.getChildAt(i));
		}

		return visited;
	}

	/**
	 * Compress a given String using GZIP.
	 * 
	 * @param str
	 *            String to be compressed
	 * @return Returns the compressed bytes
	 * @throws IOException
	 *             IOException
	 */
	public static byte[] compress(String str) throws IOException {
		// Create a byte stream
		ByteArrayOutputStream oStream = new ByteArrayOutputStream(
				str.length());

		GZIPOutputStream pStream = new GZIPOutputStream(oStream);

		// getBytes uses the platform default charset, so decompress must run with the same charset
		// to get the text back.
		pStream.write(str.getBytes());
		// Closing the GZIP stream writes the trailer; the bytes must be read only after this, or
		// the output is incomplete.
		pStream.close();

		byte[] compressed = oStream.toByteArray();
		oStream.close();
		return compressed;

	}

	/**
	 * Decompresses a GZIP compressed byte Array
	 * 
	 * @param buff
	 *            byte buffer to be transformed into a String
	 * @return Null, if buffer is null, otherwise the decompressed content
	 * @throws IOException
	 *             IOException
	 */
	public static String decompress(byte[] buff) throws IOException {
		ByteArrayOutputStream outBytes = null;
		if (buff != null) {
			// Create a Streams
			ByteArrayInputStream bais = new ByteArrayInputStream(buff);

			// A 32-byte input buffer is small, so large payloads take many reads.
			GZIPInputStream gzin = new GZIPInputStream(bais, 32);

			outBytes = new ByteArrayOutputStream();

			byte[] readBuffer = new byte[32];
			int read;
			while ((read = gzin.read(readBuffer)) != -1) {
				outBytes.write(readBuffer, 0, read);
			}
			gzin.close();
			bais.close();
		}
		// decode once at the end so multi-byte characters split across reads stay intact
		return outBytes == null ? null : new String(outBytes.toByteArray());
	}

	/**
	 * Check if network is available
	 * 
	 * @param activity
	 *            Activity used to get the connectivity service
	 * @return returns true is network is available
	 */
	public static boolean isNetworkAvailable(final Activity activity) {
		NetworkInfo activeNetworkInfo = null;
		ConnectivityManager manager = null;

		manager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which is checked next.
		activeNetworkInfo = manager.getActiveNetworkInfo();

		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Save Bytearrayoutputstream to File
	 * 
	 * @param output
	 *            Bytearrayoutputstream to be saved into a file
	 * @param file
	 *            Outputfile
	 */
	public static void save(ByteArrayOutputStream output, File file) {
		try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			// The file is always opened and truncated, even when the buffer is empty.
			output.writeTo(fileOutputStream);
			output.flush();
			fileOutputStream.flush();
			output.close();
			fileOutputStream.close();
		} catch (IOException e) {
			// IO errors are logged and not rethrown, so callers cannot tell whether the file was
			// written.
			P13Log.errorLog(TAG,
					"error while writing file " + e.getMessage());
		}
	}

	/**
	 * Gets the extensionname for a file (e.g.: "png")
	 * 
	 * @param file
	 *            File to get the extension for
	 * @return Returns the extension for the file or null if file does not exist
	 */
	public static String getExtention(File file) {
		String ext = null;
		if (file != null && file.exists()) {
			// The name is split on every dot, so "a.tar.gz" yields "gz" and a name with no dot
			// yields the whole name.
			final String[] nameParts = file.getName().split("\\.");
			ext = nameParts[nameParts.length - 1];
		}
		return ext;
	}

	/**
	 * Validates a given edittext view for emptiness
	 * 
	 * @param t
	 *            The Edittext view that should be validated
	 * @param msg
	 *            The message that appears, if the value is null or 0 in length
	 * @param valid
	 * @return Returns false if the value is empty, otherwise valid
	 */
	public static boolean validateTextFieldForEmpty(EditText t, String msg,
			boolean valid) {
		// The passed-in valid value is returned unchanged when the field has text, so several
		// calls can be chained to keep a running result.
		final String str = t.getText().toString().trim();
		if (isStringEmptyOrNull(str)) {
			setErrorToTextField(t, msg);
			valid = false;
		}

		return valid;
	}

	/**
	 * Set the error for an edittext.
	 * 
	 * @param editText
	 * @param msg
	 */
	private static void setErrorToTextField(EditText editText, String msg) {
		editText.setError(msg);
	}

	/**
	 * Copy a file to a new location.
	 * 
	 * @param src
	 *            A source of type {@link File}
	 * @param dest
	 *            A destination of type {@link File}
	 * @throws IOException
	 *             IOException
	 */
	public static void copy(File src, File dest) throws IOException {
		// FileOutputStream truncates dest anyway, so an existing destination is overwritten.
		if (!dest.exists())
			dest.createNewFile();
		try (FileInputStream fIn = new FileInputStream(src);
				FileOutputStream fOut = new FileOutputStream(dest)) {

			FileChannel fIChan, fOChan;

			fIChan = fIn.getChannel();
			fOChan = fOut.getChannel();
			// A single transferTo call may move fewer bytes than requested, so it runs until the
			// whole file is copied.
			long position = 0;
			while (position < fIChan.size())
				position += fIChan.transferTo(position, fIChan.size() - position, fOChan);
		}
	}

	/**
	 * Get a random integer value between the given range
	 * 
	 * @param min
	 *            int Minimum value
	 * @param max
	 *            int Maximum Value
	 * @return Random integer
	 */
	public static int randInt(int min, int max) {
		// NOTE: Usually this should be a field rather than a method
		// variable so that it is not re-seeded every call.
		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Formats a given floatnumber (in meters) to a string representation:<br>
	 * <ul>
	 * <li>105.3 -> 105 m</li>
	 * <li>1921.3 -> 1 km</li>
	 * </ul>
	 * 
	 * @param meters
	 * @return String representation of that value
	 */
	public static String formatMetersToString(float meters) {
		final String formattedString;
		// Kilometres are truncated, not rounded: 1921.3 gives "1 km", and exactly 1000 stays "1000
		// m".
		if (meters > 1000) {
			meters = meters / 1000;
			formattedString = (int) meters + " km";
		} else {
			formattedString = (int) meters + " m";
		}
		return formattedString;
	}

	/**
	 * Checks if a given string contains a given search string in a case
	 * in-sensitive way.
	 * 
	 * @param toContain
	 *            String to search in
	 * @param contains
	 *            Search string
	 * @return Returns true, if the string contains the search string
	 */
	public static boolean containtsStringCaseInsensitive(String toContain,
			String contains) {
		// Pattern.quote makes regex characters in the search string match literally, and (?s) lets
		// the dots pass line breaks; String.valueOf turns a null search string into "null".
		return toContain.matches("(?is).*" + Pattern.quote(String.valueOf(contains)) + ".*");
	}

	/**
	 * Given a check for null or empty of a given {@link Collection}
	 * 
	 * @param collection
	 * @return Returns true if the collection is filled
	 */
	public static boolean isNotNullOrEmpty(Collection collection) {
		if (collection != null && !collection.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Encodes a HTTP(S) Url so that special character like German umlauts are
	 * valid for current versions of Android
	 * 
	 * @param url
	 * @return
	 */
	public static String encodeUrl(String url) {
		String encodedUrlString = null;
		try {
			// Passing the parts through the multi-argument URI constructor escapes characters that
			// are illegal in a URI. On any parse failure this returns null.
			URL obj = new URL(url);
			encodedUrlString = new URI(obj.getProtocol(), obj.getUserInfo(),
					obj.getHost(), obj.getPort(), obj.getPath(),
					obj.getQuery(), obj.getRef()).toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return encodedUrlString;
	}

	/**
	 * Encodes a get parameter within a http(s) url.
	 * 
	 * @param param
	 * @return
	 */
	public static String encodeUrlParam(String param) {
		try {
			// On an unsupported charset the original, unencoded value is returned.
			param = URLEncoder.encode(param, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return param;
	}

	/**
	 * Returns the readable byte for a given byte count.<br>
	 * To show binary units (KiB for example) use base10 = false
	 * 
	 * @param bytes
	 * @param base10
	 *            if the readable bytes should be shown in SI (base 1000)
	 * @return
	 */
	public static String humanReadableByteCount(long bytes, boolean base10) {
		int unit = base10 ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp picks the unit: for 1536 bytes in base 1024, exp is 1, giving "1.5 KiB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (base10 ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (base10 ? "" : "i");
		return String
				.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Inverts a possible negative long to a positive long. If long is positive
	 * nothing is changed.
	 * 
	 * @param longToInvert
	 * @return
	 */
	public static long makePositive(long longToInvert) {
		// Long.MIN_VALUE has no positive counterpart, so negating it gives Long.MIN_VALUE again.
		if (longToInvert < 0) {
			return longToInvert * -1;
		} else {
			return longToInvert;
		}
	}
}
