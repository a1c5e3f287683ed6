package com.obnomex.pdf.interactive;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes interactive objects as JSON files:
 * <ul>
 * <li>a page file: {"objects": [object, ...]}</li>
 * <li>the issue file: {"1": [object, ...], "2": [...]} keyed by 1-based page number</li>
 * <li>a state file: the object's stateToJson()</li>
 * </ul>
 * Files are written to a temporary file first and then renamed, so a reader never sees half a file.
 */
public class InteractiveObjectIO {

	public static final String TAG = "InteractiveObjectIO";
	public static final String K_OBJECTS = "objects";

	/**
	 * Always UTF-8, whatever the platform default charset is.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static boolean saveObjectsToJsonFile(File file, List<InteractiveObject> objects) {
		// Any failure, including a null entry in the list, is logged and returned as false.
		try {
			JSONObject root = new JSONObject();
			root.put(K_OBJECTS, objectsToJson(objects));
			return writeTextFile(file, root.toString());
		} catch (Throwable t) {
			Log.e(TAG, "saveObjectsToJsonFile " + file, t);
			return false;
		}
	}

	/**
	 * @param objectsByPageNo objects keyed by 1-based page number
	 */
	public static boolean saveInteractiveObjects(File file, HashMap<Integer, List<InteractiveObject>> objectsByPageNo) {
		try {
			JSONObject root = new JSONObject();
			// Pages are written in ascending number order. Each key is the decimal page number,
			// e.g. 3 becomes "3".
			List<Integer> pageNos = new ArrayList<Integer>(objectsByPageNo.keySet());
			Collections.sort(pageNos);
			for (Integer pageNo : pageNos) {
				root.put(Integer.toString(pageNo), objectsToJson(objectsByPageNo.get(pageNo)));
			}
			return writeTextFile(file, root.toString());
		} catch (Throwable t) {
			Log.e(TAG, "saveInteractiveObjects " + file, t);
			return false;
		}
	}

	public static boolean saveObjectStateToJsonFile(File file, InteractiveObject object) {
		try {
			JSONObject state = object.stateToJson();
			// A null state writes nothing and returns false.
			return state != null && writeTextFile(file, state.toString());
		} catch (Throwable t) {
			Log.e(TAG, "saveObjectStateToJsonFile " + file, t);
			return false;
		}
	}

	/**
	 * @return the file's JSON object, or null when it is missing or not a JSON object
	 */
	public static JSONObject loadJsonFile(File file) {
		try {
			String text = readTextFile(file);
			// Unlike the loaders, this returns null without logging.
			return text == null ? null : new JSONObject(text);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Loads a page file; a bare JSON array of objects is accepted as well.
	 *
	 * @return the objects, or null when the file cannot be read or an object in it is malformed
	 */
	public static List<InteractiveObject> loadObjectsFromFile(File file, InteractiveObjectFactory factory) {
		try {
			String text = readTextFile(file);
			if (text == null) return null;
			// Trimmed so leading whitespace cannot hide the '[' of a bare array.
			text = text.trim();
			JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray(K_OBJECTS);
			ArrayList<InteractiveObject> ret = new ArrayList<InteractiveObject>(array.length());
			for (int i = 0; i < array.length(); i++) {
				// One malformed or unknown object makes the whole load return null, not just skip
				// that entry.
				ret.add(factory.createFromJson(array.getJSONObject(i)));
			}
			return ret;
		} catch (Throwable t) {
			Log.e(TAG, "loadObjectsFromFile " + file, t);
			return null;
		}
	}

	protected static JSONArray objectsToJson(List<InteractiveObject> objects) throws JSONException {
		JSONArray array = new JSONArray();
		if (objects != null) {
			for (InteractiveObject obj : objects) {
				array.put(obj.toJson());
			}
		}
		return array;
	}

	protected static String readTextFile(File file) {
		// A null path, a missing file or a directory yields null instead of an exception.
		if (file == null || !file.isFile()) return null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Presized to the file length, with a minimum of 16, so a whole file usually fits
			// without regrowing.
			ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.max(16, file.length()));
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file. The > 0 test also stops on a 0 count.
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			// The file is decoded in one piece, so multi-byte characters split across reads stay
			// intact.
			return new String(bos.toByteArray(), UTF8);
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Throwable t) {
			}
		}
	}

	protected static boolean writeTextFile(File file, String text) {
		File dir = file.getAbsoluteFile().getParentFile();
		// The mkdirs result is not checked. A failure shows up when the temporary file is opened.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// The temporary file lives next to the target, so the rename stays within one directory.
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			out.write(text.getBytes(UTF8));
			// Closed before the rename so every byte is written. Nulling it keeps finally from
			// closing it again.
			out.close();
			out = null;
			// renameTo may not replace an existing file, so the old one is deleted first. Until
			// the rename, a reader finds no file rather than a partial one.
			if (file.exists() && !file.delete()) {
				tmp.delete();
				return false;
			}
			return tmp.renameTo(file);
		} catch (Throwable t) {
			// Leaves no .tmp file behind on failure.
			tmp.delete();
			return false;
		} finally {
			try {
				if (out != null) out.close();
			} catch (Throwable t) {
			}
		}
	}
}
