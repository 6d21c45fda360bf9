/*
 * Mutable holder of public fields for one daily-expense line item; numbers start at zero and
 * strings at null.
 */
package com.dortarex.MobiImoreClients;

public class DayExpensesItemSQLItem 
{
	public int  m_DayExpensesItemID;
	public int  m_DayExpensesItemItemID;
	public String m_DayExpensesItemDataID;
	public String m_DayExpensesItemDataTitle;
	public double m_DayExpensesItemCount;
	public int m_DayExpensesItemReservedint;
	public String m_DayExpensesItemReservedstr;
}
