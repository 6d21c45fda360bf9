/*
 * Mutable public-field holder for one item, with its unit and inventory quantity.
 */
package com.dortarex.MobiImoreClients;

public class ItemSQLItem 
{
	public int    m_ItemID;
	public String m_ItemDataID;
	public String m_ItemName;
	public String m_ItemUnit;
	public double m_ItemInventory;
	public int    m_ItemReservedint;
	public String m_ItemReservedStr;
}
