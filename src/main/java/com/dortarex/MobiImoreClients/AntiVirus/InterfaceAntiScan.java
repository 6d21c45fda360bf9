/*
 * Callbacks a scan reports through: its start and end, each scanned file with its verdict,
 * progress counts and status text.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

public interface InterfaceAntiScan {
		
		void 	ScanThreadBegin();
		void 	ScanThreadEnd();
		void 	UpdateScanFileThread(String strFilePath, boolean bIsVirus);
		void 	UpdateProgressThread(int iAllScanCount, int iAlreadyScanCount);
		void    UpdateScanStatusThread(String strNowStatus);
}
