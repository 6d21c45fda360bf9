/*
 * Mutable holder of public fields for one expense entry; doubles and ints default to zero and
 * strings to null, and the state field is also set to zero explicitly.
 */
package com.dortarex.MobiImoreClients;

public class ExpensesSQLItem 
{
	public int  m_ExpensesID;
	public String m_ExpensesDate;
	public String m_ExpensesDataID;
	public double m_ExpensesUnitPrice;
	public double m_ExpensesCount;
	public String m_ExpensesRemarks;
	public String m_ExpensesImage;
	public double m_ExpensesTotal;
	public int m_ExpensesState = 0;
	public int m_ExpensesReservedint;
	public String m_ExpensesReservedstr;
}
