/*
 * Holds five string properties (version, project, object name and two ids) and a list of
 * SubXMLItem children, through plain getters and setters. Every string starts empty rather than
 * null and the list starts empty, so reads before any set return empty values. A setter given null
 * makes its getter return null.
 */
package com.dortarex.MobiImoreClients;

import java.util.ArrayList;

public class MainXMLItem {
	private String	Version = "";
	private String	Project = "";
	private String	ProId = "";
	private String	ObjectName = "";
	private String	ObjectId = "";
	private ArrayList<SubXMLItem>	Sublist = new ArrayList<SubXMLItem>();

	public MainXMLItem (){
		
	}	
	
	public String getVersion() {
		return Version;
	}

	public String getProject() {
		return Project;
	}

	public String getProId() {
		return ProId;
	}	

	public String getObjectName() {
		return ObjectName;
	}
	
	public String getObjectId() {
		return ObjectId;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so adding to it changes this object; setSublist
	 * likewise keeps the caller's list reference.
	 */
	public ArrayList<SubXMLItem> getSublist() {
		return Sublist;
	}
	
	
	public void setVersion(String strVersion){
		Version = strVersion;
	}

	public void setProject(String strProject){
		Project = strProject;
	}
	
	public void setProId(String strProId){
		ProId = strProId;
	}
	
	public void setObjectId(String strObjectId){
		ObjectId = strObjectId;
	}
	
	public void setObjectName(String strObjectName){
		ObjectName = strObjectName;
	}
	
	public void setSublist(ArrayList<SubXMLItem> arr_Sublist){
		Sublist = arr_Sublist;
	}
}
