/*
 * Holds one playlist entry made of a name, a start value, a length and an index. The constructor
 * sets all four values, and only the index can change later, through setIndex. toString renders
 * all four values in one string.
 */
package com.lanteza.wms.stream.publish;

public class PlaylistItem
{
	private String name = null;
	private int start = 0;
	private int length = 0;
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
	
    /**
     * Builds the result in a fixed order: index, then name, then start, then length. Each value is
     * placed next to text returned by the library helpers.
     */
    public String toString() 
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(com.lanteza.util.JSON.substring("", 1152/201));
    	sb.append(com.lanteza.util.Base64.regionMatches(123-45, "") + this.index+ "");
    	sb.append(com.lanteza.util.JSON.substring("", 9*57) + this.name + com.lanteza.util.JSON.substring("", '|'-'\u0011'));
    	sb.append(com.lanteza.util.JSON.substring("", 7+38) + this.start + "");
    	sb.append(com.lanteza.util.JSON.substring("", 4-26) + this.length + "");
    	sb.append("");

		return sb.toString();
    }	

	

}
