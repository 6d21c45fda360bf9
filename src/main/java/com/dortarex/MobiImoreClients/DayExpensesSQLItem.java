/*
 * Mutable holder of public fields for one daily expense entry; ints start at zero and strings at
 * null until assigned.
 */
package com.dortarex.MobiImoreClients;

public class DayExpensesSQLItem 
{
	public int  m_DayExpensesID;
	public String m_DayExpensesDate;
	public String m_DayExpensesImage;
	public String m_DayExpensesMenu;
	public String m_DayExpensesReportPerson;
	public int m_DayExpensesRealNumber;
	public int m_DayExpensesState;
	public int m_DayExpensesReservedint;
	public String m_DayExpensesReservedstr;
}
