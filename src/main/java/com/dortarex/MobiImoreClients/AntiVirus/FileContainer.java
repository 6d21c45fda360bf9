/*
 * Collects the regular files under a directory tree into one Vector that persists across calls, so
 * repeated traversals add to earlier results until ClearVectorData empties it.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import java.io.File;
import java.util.Vector;

public class FileContainer {
	
	private Vector<FileInfoItem> m_vectorFile ;
	
	FileContainer()
	{
		m_vectorFile = new Vector<FileInfoItem>();		
	}
	
	public void ClearVectorData()
	{
		m_vectorFile.removeAllElements();
	}
	
	/**
	 * Recurses into each subdirectory with the same shared vector and returns that vector itself.
	 * A missing or unreadable path makes listFiles return null, and the vector comes back
	 * unchanged.
	 */
	public Vector<FileInfoItem> TraversalDir(String strRootPath)
	{
		try 
		{
			File[] arrFile = new File(strRootPath).listFiles();
			if(null == arrFile)
			{
				return m_vectorFile;
			}
			for (int i = 0; i < arrFile.length; i++) 
			{
			 //If it's not directory, add it to the list			
				if (!arrFile[i].isDirectory()) 
				{
					String strPath = arrFile[i].getAbsolutePath();	
					long lFileLen = arrFile[i].length();
					FileInfoItem fileInfoItem = new FileInfoItem();
					fileInfoItem.SetPath(strPath);
					fileInfoItem.SetIsDir(false);
					fileInfoItem.SetFileLenth(lFileLen);
					
					// Inserting at index 0 puts later finds first: a root listing [a, sub, b] with
					// sub holding c gives [a], then [c, a], then [b, c, a].
					m_vectorFile.insertElementAt(fileInfoItem, 0);
				} else {
					 // If it is a sub-directory, continue to traversal recursively
					String strPath = arrFile[i].getAbsolutePath();
				    TraversalDir(strPath);
					}
			}
			
		}
		catch (Exception e) 
		{
			// An exception inside a subdirectory is caught in that recursive call, so the outer
			// walk goes on and the caller still gets every entry gathered.
			e.printStackTrace();
		}
		
		return m_vectorFile;
	}
	
	public int GetAllFileCount()
	{
		return m_vectorFile.size();
	}
	
}
