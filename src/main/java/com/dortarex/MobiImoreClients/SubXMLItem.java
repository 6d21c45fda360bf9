/*
 * Holds the three strings the SAX handler reads from an Item's DataId, DataTitle and Unit
 * elements; each starts as an empty string, so getters never return null for an absent element.
 */
package com.dortarex.MobiImoreClients;

public class SubXMLItem {
	
	private String DataId = "";
    private String DataTitle = "";
    private String Unit = "";
    
  
    public String getDataId()
    {
    	return this.DataId;
    }
    public String getDataTitle()
    {
    	return this.DataTitle;
    }
    public String getUnit()
    {
    	return this.Unit;
    }

    public void setDataId(String strDataId)
    {
    	this.DataId = strDataId;
    }
    public void setDataTitle(String strDataTitle)
    {
    	this.DataTitle = strDataTitle;
    }
    public void setUnit(String strUnit)
    {
    	this.Unit = strUnit;
    }
}
