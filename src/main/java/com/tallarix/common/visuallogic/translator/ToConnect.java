package com.tallarix.common.visuallogic.translator;

/**
 * Holds a connection between a connector of one block and a connector of another block.
 *
 */

public class ToConnect
{

	private Integer startID;
	private String startConnector;
	private Integer endID;
	private String endConnector;
	
	
	/**
	 * There are no setters, so a connection stays as built. Both IDs are boxed Integers, so either
	 * may be null.
	 */
	public ToConnect(Integer start, String startConn, Integer end, String endConn)
	{
		startID = start;
		startConnector = startConn;
		endID = end;
		endConnector = endConn;
	}
	

	
	
	public Integer getStartID()
	{
		return startID;
	}
	
	public String getStartConnector()
	{
		return startConnector;
	}

	public Integer getEndID()
	{
		return endID;
	}
	
	public String getEndConnector()
	{
		return endConnector;
	}
	
	
}
