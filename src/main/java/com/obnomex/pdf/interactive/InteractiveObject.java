package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object on a page the reader can interact with (e.g. a crossword). Its layout is stored as
 * JSON: {"type", "pageWidth", "pageHeight", "rect": [l, t, r, b], "data": {class specific}}; what
 * the user entered is kept apart as its state (stateToJson / stateFromJson).
 */
public abstract class InteractiveObject extends Box {

	/**
	 * INVALID covers every unrecognised type string, so typeFromStr never returns null.
	 */
	public enum TYPE {INVALID, CROSSWORD}

	public static final String K_TYPE = "type";
	public static final String K_PAGE_WIDTH = "pageWidth";
	public static final String K_PAGE_HEIGHT = "pageHeight";
	public static final String K_RECT = "rect";
	public static final String K_DATA = "data";

	public static final String TYPE_CROSSWORD = "crossword";
	public static final String TYPE_INVALID = "invalid";

	protected TYPE mType;
	protected boolean mActivated = false;
	protected Object mOwner;
	/**
	 * Set on the first getHashString call. Later setupPageAndRect calls do not change it.
	 */
	private String mHashString;

	protected InteractiveObject(TYPE type) {
		mType = type;
	}

	/**
	 * Reads only the common keys and leaves "data" to the subclass. A missing key or fewer than
	 * four rect entries throws JSONException.
	 */
	protected InteractiveObject(JSONObject jo) throws JSONException {
		mType = typeFromStr(jo.getString(K_TYPE));
		JSONArray rect = jo.getJSONArray(K_RECT);
		setupPageAndRect(jo.getInt(K_PAGE_WIDTH), jo.getInt(K_PAGE_HEIGHT),
				rect.getInt(0), rect.getInt(1), rect.getInt(2), rect.getInt(3));
	}

	/**
	 * typeFromStr(typeToStr(t)) returns t for both types.
	 */
	public static String typeToStr(TYPE type) {
		if (type == TYPE.CROSSWORD) return TYPE_CROSSWORD;
		return TYPE_INVALID;
	}

	public static TYPE typeFromStr(String value) {
		if (TYPE_CROSSWORD.equals(value)) return TYPE.CROSSWORD;
		return TYPE.INVALID;
	}

	public TYPE getType() {
		return mType;
	}

	public boolean isActivated() {
		return mActivated;
	}

	public void activate() {
		mActivated = true;
	}

	public void deactivate() {
		mActivated = false;
	}

	/**
	 * The page (or other holder) this object belongs to.
	 */
	public Object getOwner() {
		return mOwner;
	}

	public void setOwner(Object owner) {
		mOwner = owner;
	}

	/**
	 * Identifies the object by its layout; computed once.
	 */
	public String getHashString() {
		if (mHashString == null) {
			mHashString = genHashString();
		}
		return mHashString;
	}

	/**
	 * The class specific part of a JSON written by {@link #toJson()}.
	 */
	protected JSONObject getClassSpecificJsonData(JSONObject jo) throws JSONException {
		return jo.getJSONObject(K_DATA);
	}

	/**
	 * Writes only the layout. Scale, activation, owner and user state are not saved here.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(K_TYPE, typeToStr(mType));
		jo.put(K_PAGE_WIDTH, mPageWidth);
		jo.put(K_PAGE_HEIGHT, mPageHeight);
		JSONArray rect = new JSONArray();
		rect.put(mLeft);
		rect.put(mTop);
		rect.put(mRight);
		rect.put(mBottom);
		jo.put(K_RECT, rect);
		// Read back through getClassSpecificJsonData.
		jo.put(K_DATA, genClassSpecificJsonData());
		return jo;
	}

	protected abstract JSONObject genClassSpecificJsonData() throws JSONException;

	public abstract String genHashString();

	/**
	 * Restores what the user entered; a null state leaves the object as it is.
	 *
	 * @return false when the state could not be read
	 */
	public abstract boolean stateFromJson(JSONObject state);

	public abstract JSONObject stateToJson() throws JSONException;
}
