/*
 * Read-only holder of one received file's header: the project name, file name and byte length that
 * FileResolve uses to place and read it.
 */
package com.example.gz2edapp.utils;

public class MyHead {
	
	private String name;
	private String pjName;
	private long length;
	
	public MyHead(String pjName, String name, long length) {
		this.name = name;
		this.pjName = pjName;
		this.length = length;
	}
	
	public  String getPjName()
	{
		return pjName;
	}
	
	public  String getName()
	{
		return name;
	}
	
	public  long getLength()
	{
		return length;
	}


}
