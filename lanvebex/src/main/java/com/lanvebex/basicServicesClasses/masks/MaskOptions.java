/*
 * Holds an optional merge mode for a mask element, null when unset, written to and read from JSON
 * as the text "replace" or "merge".
 */
package com.lanvebex.basicServicesClasses.masks;

public class MaskOptions  {

	protected enum MergeOption  
	{
		REPLACE("replace"),
		MERGE("merge");			

	    private final String mergeOption;
	    
	    private MergeOption(String option)
	    {
	    	mergeOption = option;
	    }
	    @Override
	    public String toString()
	    {
	    	return mergeOption;
	    }
	    
	    /**
	     * Matches ignoring case, so "MERGE" gives MERGE; null or unknown text gives null.
	     */
	    public static MergeOption fromString(String str)
	    {
	    	if (str != null)
		    	 for (MergeOption elt : MergeOption.values()) 
		    		 if (str.equalsIgnoreCase(elt.toString())) {
		    			return elt;
		    		}
	    	return null;
	    }
	} 
	
	private MergeOption mergeOption = null;
	
	
	public MergeOption getMergeOption()
	{
		return mergeOption;
	}
	
	public void setMergeOption(MergeOption mergeOption)
	{
		this.mergeOption = mergeOption;
	}
}
