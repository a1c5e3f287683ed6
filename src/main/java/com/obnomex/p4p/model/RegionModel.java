/*
 * Holds a main region plus any number of added regional variants of a group and tracks which one
 * is selected. The main region is kept apart from the added list but is included in the combined
 * list; the selection defaults to the main region whenever nothing is selected, the code is null
 * or no region has the given code.
 */
package com.obnomex.p4p.model;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * provides regional versions of a group, with one selected region
 */


public class RegionModel {
	
	/**
	 * An inner class, so each Region is bound to its model and can check whether it is the model's
	 * selection.
	 */
	public class Region {
		
		private PdfGroup group;
		private String name, code;
		
		
		public Region(String code, String name, PdfGroup group){
			
			this.code = code;
			this.name = name;
			this.group = group;
		}
		
		public String getCode(){
			return code;
		}
		public PdfGroup getGroup(){
			return group;
		}
		public String getName(){
			return name;
		}
		/**
		 * Compares identity with the model's current selection, so a new Region with the same code
		 * is not selected.
		 */
		public boolean isSelected(){
			return this == RegionModel.this.getSelectedRegion();
		}
	}


	/**
	 * Orders regions by name with the default locale's Collator, which follows language collation
	 * rules rather than plain character order.
	 */
	private static Comparator<Region> regionNameComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			Region region1 = (Region) lhs;
			Region region2 = (Region) rhs;

			Collator c = Collator.getInstance();
			return c.compare(region1.getName(), region2.getName());
		}
	};

	private Region mainRegion;
	private Vector<Region> regions = new Vector<Region>();
	/**
	 * Contains the main region plus every added region, while regions contains only the added
	 * ones.
	 */
	private Vector<Region> allRegions = new Vector<Region>();
	private Region selectedRegion;
	
	public RegionModel(String mainRegionCode, String mainRegionName, PdfGroup mainDoc){
				
		this.mainRegion = new Region(mainRegionCode, mainRegionName, mainDoc);
		allRegions.add(mainRegion);
	}
	

	/**
	 * add region version of group
	 * @return false if any argument is null
	 */
	
	public boolean addRegion(String code, String name, PdfGroup doc){
		
		if(code != null && name != null && doc != null){
			Region v = new Region(code, name, doc);
			regions.add(v);
			allRegions.add(v);
			return true;
		}
		return false;
		
	}
	
	/**
	 * main region and all added regions
	 */
	public Vector<Region> getAllRegions(){
		return allRegions;
	}
	
	public Region getMain(){
		return mainRegion;
	}
	
	public Vector<Region> getRegions(){
		return regions;
	}
	
	public Region getSelectedRegion(){
		if(selectedRegion == null){
			selectedRegion = mainRegion;
		}
		return selectedRegion;
	}
	
	/**
	 * select region by code
	 * @return selected region or default to main region
	 */
	public Region selectRegion(String code){
		// Checks the main code first, then the added regions in list order; the first match wins
		// when codes repeat.
		if(code != null){
			if(mainRegion.code.equals(code)){
				selectedRegion = mainRegion;
			}
			else{
				for(int i=0;i<regions.size();i++){
					Region r = regions.elementAt(i);
					if(r.code.equals(code)){
						selectedRegion = r;
						return r;
					}
				}
				//default to main
				selectedRegion = mainRegion;
				return selectedRegion;
			}
		}
		else{
			selectedRegion = mainRegion;
			return selectedRegion;
		}
		
	return selectedRegion;
	}
	
	/**
	 * Sorts both lists in place, so after sorting the main region is no longer guaranteed to be
	 * first in allRegions.
	 */
	public void sortRegionsByName(){
		Collections.sort(regions, regionNameComparator);
		Collections.sort(allRegions, regionNameComparator);
	}
}
