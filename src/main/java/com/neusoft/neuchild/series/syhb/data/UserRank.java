package com.neusoft.neuchild.series.syhb.data;

public class UserRank {
	
	/**
	 * -1 means no rank id has been assigned.
	 */
	private int id =-1; 
	
	/** 排行榜的名称. */
	private String name;

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/** 
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

}
