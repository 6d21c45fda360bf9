/*
 * Mutable public-field holder for one income entry; numbers default to zero and strings to null.
 */
package com.dortarex.MobiImoreClients;

public class IncomeSQLItem 
{
	public int      m_IncomeID;
	public String   m_IncomeDate;
	public double   m_IncomeCount;
	public String   m_IncomeRemarks;
	public String   m_IncomeImage;
	public int 	    m_IncomeState = 0;
	public int      m_IncomeReservedint;
	public String   m_IncomeReservedStr;
}
