/*
 * Holds the filters for a location search and parses free text. Building and floor references are
 * pulled out of the text into their fields. For example, "Building 5, floor 2 meeting" sets
 * building to "5" and floor to 2 and leaves the query "meeting". The token regexes are static, so
 * every constructor or setTokens call replaces them for all instances.
 */
package com.zendabex.data;

import com.zendabex.models.MapExtend;
import com.zendabex.models.Point;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationQuery {
	private static String buildingPattern = null;
	private static String floorPattern = null;

	public List<String> categories;
	public List<String> types;
	public Point near;
	/**
	 * Integer.MIN_VALUE is the default for radius, floor and max when a caller sets nothing.
	 */
	public int radius = Integer.MIN_VALUE;
	public int floor = Integer.MIN_VALUE;
	public String venue = "all";
	public String orderBy = OrderBy.NAME;
	public String sortOrder = SortOrder.ASC;
    public String building = "all";
	public MapExtend mapExtend;
	public int max = Integer.MIN_VALUE;
	public String solutionId;
	
	public static final class OrderBy {
		public static final String NAME = "name";
		public static final String VENUE = "venue";
		public static final String TYPE = "type";
		public static final String ROOMID = "roomid";
		public static final String BUILDING = "building";
		public static final String FLOOR = "floor";
		public static final String RELEVANCE = "relevance";
	}
	
	public static final class SortOrder
	{
		public static final String ASC = "asc";
		public static final String DESC = "desc";
	}
		
	private String query;	
	private String[] buildingTokens = new String[]{"bygn","build"};
	private String[] floorTokens = new String[]{"etage","level","floor"};
	
	/**
	 * Rebuilds the shared patterns from this instance's default tokens, which overwrites tokens
	 * set earlier through setTokens.
	 */
	public LocationQuery()
	{
		this.radius = Integer.MIN_VALUE;
		this.floor = Integer.MIN_VALUE;
		buildingPattern = getPattern(buildingTokens);
		floorPattern = getPattern(floorTokens);
	}
	public LocationQuery(String solutionId)
	{
		this.radius = Integer.MIN_VALUE;
		this.floor = Integer.MIN_VALUE;
		buildingPattern = getPattern(buildingTokens);
		floorPattern = getPattern(floorTokens);
		this.solutionId = solutionId;
	}
	
	public void setTokens(String[] buildingTokens, String floorTokens[]){
        this.buildingTokens = buildingTokens.clone();
        this.floorTokens = floorTokens.clone();
        buildingPattern = getPattern(buildingTokens);
        floorPattern = getPattern(floorTokens);
	}
	
	public String getQuery() {
		return query;
	}
	/**
	 * Building is extracted before floor, and each step removes its match from the text. Separator
	 * cleanup runs last so that the removed pieces leave no commas behind. A null input leaves
	 * every field as it was.
	 */
	public void setQuery(String inputQuery) {
		
		if (inputQuery != null)
		{
			query = inputQuery.trim().toLowerCase(Locale.US);
			findBuilding();
			findFloor();
		
			// Cleanup query from commas, double spaces etc.
			query = query.replace(",", " ").replace("  "," ").trim();
		}
	}
	
	private void findBuilding(){
		Pattern pattern = Pattern.compile(buildingPattern);
        Matcher matcher = pattern.matcher(query);
        
        if (matcher.find())
        {
        	// A match covering the whole query is left as search text, so the input "build 5" on
        	// its own stays a query.
        	if (matcher.group().length() < query.length())
        	{
	        	// Keeps only the digits and dots of the match, so "building-5" yields "5".
	        	building = matcher.toMatchResult().group().replaceAll("[^\\d.]", "");
	    		query = query.replace(matcher.toMatchResult().group(), "");
        	}
        }	
	}
	
	private void findFloor(){
		
		Pattern pattern = Pattern.compile(floorPattern);
        Matcher matcher = pattern.matcher(query);
             
        if (matcher.find())
        {
        	if (matcher.group().length() < query.length())
        	{
	        	// The digits are parsed as an int, so a digit run beyond the int range makes
	        	// parseInt throw NumberFormatException.
	        	floor = Integer.parseInt(matcher.toMatchResult().group().replaceAll("[^\\d]", ""));
	    		query = query.replace(matcher.toMatchResult().group(), "");
        	}
        }		
	}

	/**
	 * Joins the tokens into an alternation, which must be followed by optional word characters,
	 * any dots, spaces or hyphens, and then digits. The tokens are inserted as regex text without
	 * escaping.
	 */
	private String getPattern(String[] tokenList) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < tokenList.length; i++) {
			builder.append(tokenList[i]);
			if (i < tokenList.length-1)
				builder.append('|');
		}
		return "("+builder.toString()+")\\w*(\\.| |-)*\\d+"; 
	}
}
