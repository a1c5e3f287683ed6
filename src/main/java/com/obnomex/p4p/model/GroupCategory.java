package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GroupCategory models an entry in the menu, i.e. a list of
 * groups that were defined for the category.
 *
 * A category may be configured with a parent category, which
 * makes the categories structured.
 */
public class GroupCategory implements P4PCache.P4PCacheable {
	private int categoryId;
	private int parentId;
	private String name;

	/**
	 * 1 if the category is a subscriberbundle, 0 if it's not
	 */
	private int bundle = 0;
	
	private List<Integer> pdfGroupIds = new ArrayList<Integer>();
	
	private HashMap<String, String> localizedNames = new HashMap<String, String>();

	/**
	 * Constructs a {@link GroupCategory} from deserialized json
	 *
	 * @param n json object of the category
	 * @return the parsed category
	 * @throws JSONException if a required value is missing
	 */
	public static GroupCategory fromJSON(JSONObject n) throws JSONException {
		
		GroupCategory category = new GroupCategory();
		category.categoryId = n.getInt("id");
		category.bundle = n.optInt("bundle", 0);
		// A parentId of -1 marks a main category, as isMainCategory checks, so a missing
		// "parentId" yields a top-level entry.
		category.parentId = n.optInt("parentId", -1);
		category.name = n.getString("name");
		
		JSONObject localizedName = n.optJSONObject("names");
		if (localizedName != null) {
			Iterator<String> iterator = localizedName.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = localizedName.getString(key);
				category.localizedNames.put(key, value);
			}
		}
		
		// Duplicate ids in "pdfPlaces" are kept as given, so getPdfGroups returns the matching
		// group once per occurrence.
		JSONArray pdfPlaces = n.optJSONArray("pdfPlaces");
		if (pdfPlaces != null) {
			for (int i = 0; i < pdfPlaces.length(); ++i) {
				category.pdfGroupIds.add(pdfPlaces.getInt(i));
			}
		}

		return category;
	}	

	/**
	 * Returns true if the group is contained within the category 
	 * 
	 * @param pdfGroup group to check
	 * @return true if contained, false otherwise or for null
	 */
	public boolean containsPdfGroup(PdfGroup pdfGroup) {
		if (pdfGroup != null) {
			return this.containsPdfGroupById(pdfGroup.getGroupId());
		}
		else {
			return false;
		}
	}

	/**
	 * Checks if the category contains a group by its id
	 *
	 * @param groupId id of the group
	 * @return true if contained
	 */
	public boolean containsPdfGroupById(int groupId) {
		return this.pdfGroupIds.contains(groupId);
	}

	/**
	 * Returns all documents that are contained within the groups of this
	 * category
	 * 
	 * @param withSubgroups include subgroup documents into resulting list
	 * @return list of documents
	 */
	public List<PdfDocument> getAllDocs(boolean withSubgroups) {
		ArrayList<PdfDocument> docs = new ArrayList<PdfDocument>();

		// getPdfGroups returns null when there is no app state, so an empty list is returned then.
		List<PdfGroup> pdfGroups = this.getPdfGroups();
		if (pdfGroups == null) {
			return docs;
		}
		for (PdfGroup pdfGroup : pdfGroups) {
			docs.addAll(pdfGroup.getDocuments());
			
			// Only one level of subgroups is collected, and subgroup documents that also sit in a
			// listed group get added twice.
			List<PdfGroup> subgroups = pdfGroup.getSubGroups();
			if (withSubgroups && subgroups != null) {
				for (PdfGroup subgroup : subgroups) {
					docs.addAll(subgroup.getDocuments());
				}
			}
		}
		
		return docs;
	}
	
	/**
	 * @return the categoryId
	 */
	public int getCategoryId() {
		return this.categoryId;
	}

	/**
	 * Returns the localized name for target language
	 * 
	 * @param language code to return
	 * @return localized name, or NULL if not found
	 */
	public String getLocalizedName(String language) {
		if (this.localizedNames.containsKey(language))
			return this.localizedNames.get(language);

		return null;
	}
	
	public String getLocalizedName(String language, String defaultText) {
		if (this.localizedNames.containsKey(language))
			return this.localizedNames.get(language);

		return defaultText;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Use this method to get a list of the pdfgroups that are contained within
	 * this subscription. Needs a valid P4pstate state object.
	 * 
	 * @return List of PdfGroups or null for unknown state
	 */
	public List<PdfGroup> getPdfGroups() {
		if (App.get().getState() == null) {
			return null;
		}
		
		return this.getPdfGroups(App.get().getState().getPdfPlaces());
	}

	/**
	 * Allows access to the raw identifiers of the contained places.
	 *  
	 * @return ids of the contained PdfGroups
	 */
	public List<Integer> getPdfGroupsId() {
		// The internal list is returned as it is, so changes through it alter this category and
		// what gets serialized later.
		return this.pdfGroupIds;
	}
	
	/**
	 * Use this method to get a list of the pdfgroups that are contained within
	 * this subscription. Needs a valid P4pstate state object.
	 * Returns only main-places.
	 * 
	 * @return List of PdfGroups or null on error
	 */
	public List<PdfGroup> getPdfMainGroups() {
		if (App.get().getState() == null) {
			return null;
		}
		return this.getPdfMainGroups(App.get().getState().getPdfPlaces());
	}

	/**
	 * Returns the list of subcategories that are structured under 
	 * this category
	 * 
	 * @return List of {@link GroupCategory}'s or null if state or
	 *         categories are not available
	 */
	public List<GroupCategory> getSubCategories() {
		if (App.get().getState() == null) {
			return null;
		}
		
		final Categories categories = App.get().getState().getCategories();
		if (categories == null) {
			return null;
		}
		
		ArrayList<GroupCategory> children = new ArrayList<GroupCategory>();
		// Scans every category for a matching parentId, giving direct children only, in the order
		// the Categories hold them.
		for (GroupCategory o : categories.getCategories()) {
			if (o.parentId == categoryId) {
				children.add(o);
			}
		}
		return children;
	}
	
	/**
	 * @return true if this is a bundle, false if it's not
	 */
	public boolean isBundle() {
		return bundle == 1;
	}
	
	/**
	 * This category is main because it has no parent
	 * 
	 * @return true if object has no parent (i.e. is main)
	 */
	public boolean isMainCategory() {
		return this.parentId == -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obnomex.p4p.model.P4PCache.P4PCacheable#p4pCacheDeserialize(java.io
	 * .DataInput)
	 */
	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		// The version written first lets older cache entries load; version 1 entries end after the
		// localized names and leave bundle at its default of 0.
		int version = in.readInt();
		this.categoryId = in.readInt();
		this.parentId = in.readInt();
		this.name = in.readUTF();
		
		int pdfGroupsSize = in.readInt();
		for (int i = 0; i < pdfGroupsSize; ++i) {
			this.pdfGroupIds.add(in.readInt());
		}
		
		int localizedNamesSize = in.readInt();
		for (int i = 0; i < localizedNamesSize; ++i) {
			String key = in.readUTF();
			String value = in.readUTF();
			
			this.localizedNames.put(key, value);
		}
		
		// The bundle field was appended after the version 1 layout, so it is read only when the
		// stored version is 2 or higher.
		if (version > 1) {
			bundle = in.readInt();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obnomex.p4p.model.P4PCache.P4PCacheable#p4pCacheSerialize(java.io
	 * .DataOutput)
	 */
	@Override
	public void p4pCacheSerialize(DataOutput output) throws Throwable {
		// Field order here must match p4pCacheDeserialize exactly; new fields go after bundle,
		// with a higher version number and a guard on the reading side.
		output.writeInt(2); // version
		
		output.writeInt(this.categoryId);
		output.writeInt(this.parentId);
		output.writeUTF(this.name);
		
		int pdfGroupsSize = this.pdfGroupIds.size();
		output.writeInt(pdfGroupsSize);
		for (int j = 0; j < pdfGroupsSize; ++j) {
			output.writeInt(this.pdfGroupIds.get(j));
		}
		
		// The names are written in HashMap iteration order, so the byte layout can differ between
		// runs while the map read back is the same.
		output.writeInt(this.localizedNames.size());
		for (Map.Entry<String, String> entry : this.localizedNames.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			
			output.writeUTF(key);
			output.writeUTF(value);
		}
		
		output.writeInt(bundle);
	}

	/**
	 * Use this method to get a list of the pdfgroups that are contained within
	 * this subscription, looked up in the given places.
	 *
	 * @param pdfPlaces places to look the groups up in
	 * @return List of PdfGroups or null if no places are given
	 */
	public List<PdfGroup> getPdfGroups(PdfPlaces pdfPlaces) {
		if (pdfPlaces == null) {
			return null;
		}
		
		ArrayList<PdfGroup> result = new ArrayList<PdfGroup>();

		// Ids that the places cannot resolve are skipped silently, so the result can be shorter
		// than pdfGroupIds.
		for (Integer pdfGroupId : pdfGroupIds) {
			PdfGroup pdfGroup = pdfPlaces.findGroupById(pdfGroupId);

			if (pdfGroup != null) result.add(pdfGroup);
		}

		return result;
	}

	/**
	 * Use this method to get a list of the main pdfgroups that are contained
	 * within this subscription, looked up in the given places.
	 *
	 * @param pdfPlaces places to look the groups up in
	 * @return List of PdfGroups or null if no places are given
	 */
	public List<PdfGroup> getPdfMainGroups(PdfPlaces pdfPlaces) {
		if (pdfPlaces == null) {
			return null;
		}

		ArrayList<PdfGroup> result = new ArrayList<PdfGroup>();

		for (Integer pdfGroupId : pdfGroupIds) {
			PdfGroup pdfGroup = pdfPlaces.findMainGroupById(pdfGroupId);

			if (pdfGroup != null) result.add(pdfGroup);
		}

		return result;
	}
}
