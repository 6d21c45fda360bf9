package com.dortarex.MobiImoreClients.AntiVirus;

/**
 * Callbacks through which a scan reports its start, its end, each file, progress counts and status
 * text.
 */
public interface InterfaceAntiScan {
		
		void 	ScanThreadBegin();
		void 	ScanThreadEnd();
		void 	UpadateScanFileThread(String strFilePath, boolean bIsVirus);
		void 	UpdateProgressThread(int iAlreadyScanCount, int iAllScanCount);
		void    UpdateScanStatusThread(String strNowStatus);
}
