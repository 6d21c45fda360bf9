/*
 * Offers the same interface discovery and counter getters as NetTrafficCounter_15, but the mobile
 * and per-UID counters come from android.net.TrafficStats instead of files. Interface names are
 * still found by probing /sys/class/net carrier files and cached in static fields. WiFi byte
 * counts are still read by ReadLong from each interface's statistics files, and a null name gives
 * 0. The lower-case getMobile and getWifi methods parse /proc/net/dev instead: they load the whole
 * file through readInStream, locate the device's row by name and pick one numeric column from it.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.net.TrafficStats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetTrafficCounter_20
{
  private static final String m_strSysClassNet = "/sys/class/net/";
    private static final String m_strCarrier = "/carrier";
    private static final String m_strRxBytes = "/statistics/rx_bytes";
    private static final String m_strTxBytes = "/statistics/tx_bytes";
    
    /**
     * Tried in order by GetCell; the first name whose carrier file is readable is cached.
     */
    private static String[] m_arrCellFields = new String[]{
      "rmnet0", "pdp0", "ppp0"
    };
    
    /**
     * Tried in order by GetWiFi, with eth0 ahead of wlan0.
     */
    private static String[] m_arrWIFIFields = new String[] {
      "eth0", "tiwlan0", "wlan0", "athwlan0", "eth1"
    };
    
    /**
     * Shared cache for GetCell and GetWiFi. Null means no name has been found yet, and the scan
     * repeats on every call until one is.
     */
    private static String m_strCellField = null; 
    private static String m_strWiFiField = null;
    
    public static String GetCell()
    {
      if( m_strCellField == null )
      {
        for( String inter : m_arrCellFields )
        {
           if( IsUp( inter ) )
           {
              m_strCellField = inter;
              break;
           }
        }
      }
      
      return m_strCellField;
    }
    
    public static String GetWiFi()
    {
      if( m_strWiFiField == null )
      {
        for( String inter : m_arrWIFIFields )
        {
           if( IsUp( inter ) )
           {
              m_strWiFiField = inter;
              break;
           }
        }
      }
      
      return m_strWiFiField;
    }
    
    /**
     * Lists the cell name before the WiFi name and leaves out any that is null; with neither
     * found, the array is empty.
     */
    public synchronized String[] GetFields()
    {
      List<String> listFields = new ArrayList<String>();
      
      if( GetCell() != null )
        listFields.add( GetCell() );
      
      if( GetWiFi() != null )
        listFields.add( GetWiFi() );
      
      return listFields.toArray( new String[listFields.size()] );
    }
    
    /**
     * Presence test only: returns true when /sys/class/net/<name>/carrier, e.g.
     * /sys/class/net/wlan0/carrier, can be read, without reading its value.
     */
    public static boolean IsUp( String strField )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( m_strSysClassNet )
          .append( strField )
          .append( m_strCarrier );

        boolean bRet = new File( sb.toString() ).canRead();
        
        return bRet;
    }
    
    /**
     * A null name, which GetWiFi returns when no interface was found, yields 0 without touching
     * the file system.
     */
    public static long GetWifiRxBytes( String strField )
    {
        return strField == null ? 0 : ReadLong( strField, m_strRxBytes );
    }

    public static long GetWifiTxBytes( String strField )
    {
        return strField == null ? 0 : ReadLong( strField, m_strTxBytes );
    }

    /**
     * The argument is not used. The figure is TrafficStats' total across mobile interfaces, so it
     * is not tied to the name from GetCell.
     */
    public static long GetMobileRxBytes( String strField )
    {
        return TrafficStats.getMobileRxBytes(); 
    }

    public static long GetMobileTxBytes( String strField )
    {
        return TrafficStats.getMobileTxBytes(); 
    }

    /**
     * Per-UID totals come from TrafficStats here rather than from /proc/uid_stat as in
     * NetTrafficCounter_15.
     */
    public static long GetRxByteByUid( int iUid )
    {
      return TrafficStats.getUidRxBytes( iUid );
    }
    
    public static long GetTxByteByUid( int iUid )
    {
      return TrafficStats.getUidTxBytes( iUid );
    }
    
    private static RandomAccessFile GetFile( String strFileName ) throws IOException
    {
        File file = new File( strFileName );
        RandomAccessFile randomFile = new RandomAccessFile( file, "r" );
        return randomFile;
    }

    /**
     * Reads the first line of /sys/class/net/<name><suffix>, e.g. wlan0 with /statistics/rx_bytes,
     * and parses it as a long. Any exception prints its trace and gives 0, and the file is closed
     * in finally.
     */
    private static long ReadLong( String strField, String strFile ) 
    {
        StringBuilder sb = new StringBuilder();
        sb.append( m_strSysClassNet )
          .append( strField )
          .append( strFile );

        RandomAccessFile fileStatistics = null;
        try
        {
            fileStatistics = GetFile( sb.toString() );
            long lRet = Long.valueOf( fileStatistics.readLine() );

            return lRet;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if( fileStatistics != null )
                try
                {
                    fileStatistics.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        return 0;
    }
    
    /**
     * Drains the stream in 1024-byte chunks, closes it, and returns the text in the platform
     * default charset; on an IOException it returns null.
     */
    public static String readInStream(FileInputStream inStream) 
    {
    	try {
	        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int length = -1;
	        while((length = inStream.read(buffer)) != -1 )  
	        {
	            outStream.write(buffer, 0, length);
	        }
	        outStream.close();
	        inStream.close();
	        
	        return outStream.toString();
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    	
    	return null;
    }

    /**
     * 获取指定设备上面的全部流量统计
     * @param strField 网络设备名
     * @return 指定网络设备在过去接收的流量总和
     */
      public static long getMobileRxBytes(String strField) {
    	  long lRet = 0;
          try {
          	// /proc/net/dev holds one row per device: the name and a colon, then the receive
          	// columns, then the transmit columns. Only a missing file is caught below, and it
          	// leaves lRet at 0.
          	File file = new File("/proc/net/dev");
          	FileInputStream inStream = new FileInputStream(file);
          	String strTraffic = readInStream(inStream);
          	// A name that never appears gives 0. Text up to the name and its colon is dropped, so
          	// the matches that follow come from that device's row.
          	int iStartPos = strTraffic.indexOf(strField);
          	if( -1 == iStartPos )
          		lRet = 0;
          	else
          	{
          		// The + 1 skips the colon; for example, "wlan0" found at position 200 leaves the
          		// text starting at position 206.
          		strTraffic = strTraffic.substring( iStartPos + strField.length() + 1 );
       	        	// The first number after the name's colon is the receive byte count, the row's
       	        	// first column.
       	        	Pattern p = Pattern.compile("\\d+");
       	        	Matcher m = p.matcher(strTraffic);
       	        	if( m.find() )
       	        		lRet = Long.parseLong( m.group().trim() );
          	}
          } catch (FileNotFoundException e) {
		e.printStackTrace();
	}
         return lRet;
     }

    /**
     * 获取指定设备上面的全部流量统计
     * @param strField 网络设备名
     * @return 指定网络设备在过去发送的流量总和
     */
    public static long getMobileTxBytes(String strField) {
    	long lRet = 0;
    	// Position of the current numeric match in the row. It reaches 8 once the eight receive
    	// columns (bytes, packets, errs, drop, fifo, frame, compressed, multicast) have been
    	// passed.
    	int iCount = 0;
        try {
        	File file = new File("/proc/net/dev");
	        	FileInputStream inStream = new FileInputStream(file);
	        	String strTraffic = readInStream(inStream);
	        	int iStartPos = strTraffic.indexOf(strField);
	        	if( -1 == iStartPos )
	        		lRet = 0;
	        	else
	        	{
	        		strTraffic = strTraffic.substring( iStartPos + strField.length() + 1 );
	     	        	Pattern p = Pattern.compile("\\d+");
	     	        	Matcher m = p.matcher(strTraffic);
	     	        	// the ninth number after the device name is the transmitted byte count
	     	        	while( m.find() )
	     	        	{
	     	        		if( iCount == 8 )
	     	        		{
	     	        			lRet = Long.parseLong( m.group().trim() );
	     	        			break;
	     	        		}
	     	        		// The counter moves up only after the check, so the match tested when
	     	        		// iCount is 8 is the ninth one. A row with fewer numbers ends the loop
	     	        		// with lRet still 0.
	     	        		iCount++;
	     	        	}
	        	}
        } catch (FileNotFoundException e) {
     			e.printStackTrace();
        }
       return lRet;
    }

    /**
     * 获取指定设备上面的全部流量统计
     * @param strField 网络设备名
     * @return 指定网络设备在过去接收的流量总和
     */
      public static long getWifiRxBytes( String strField ) {
    	  long lRet = 0;
          try {
          	File file = new File("/proc/net/dev");
          	FileInputStream inStream = new FileInputStream(file);
          	String strTraffic = readInStream(inStream);
          	// Uses the same parsing as getMobileRxBytes: the first number after the name and
          	// colon, which is the receive byte count, or 0 when the name does not appear.
          	int iStartPos = strTraffic.indexOf(strField);
          	if( -1 == iStartPos )
          		lRet = 0;
          	else
          	{
          		strTraffic = strTraffic.substring( iStartPos + strField.length() + 1 );
       	        	Pattern p = Pattern.compile("\\d+");
       	        	Matcher m = p.matcher(strTraffic);
       	        	if( m.find() )
       	        		lRet = Long.parseLong( m.group().trim() );
          	}
          } catch (FileNotFoundException e) {
		e.printStackTrace();
	}
         return lRet;
     }

    /**
     * 获取指定设备上面的全部流量统计
     * @param strField 网络设备名
     * @return 指定网络设备在过去发送的流量总和
     */
      public static long getWifiTxBytes(String strField) {
    	  long lRet = 0;
      	int iCount = 0;
          try {
          	File file = new File("/proc/net/dev");
  	        	FileInputStream inStream = new FileInputStream(file);
  	        	String strTraffic = readInStream(inStream);
  	        	// Uses the same parsing as getMobileTxBytes: the ninth number after the name,
  	        	// which is the transmit byte count. It stays 0 when the name is missing or the row
  	        	// is short.
  	        	int iStartPos = strTraffic.indexOf(strField);
  	        	if( -1 == iStartPos )
  	        		lRet = 0;
  	        	else
  	        	{
  	        		strTraffic = strTraffic.substring( iStartPos + strField.length() + 1 );
  	     	        	Pattern p = Pattern.compile("\\d+");
  	     	        	Matcher m = p.matcher(strTraffic);
  	     	        	// the ninth number after the device name is the transmitted byte count
  	     	        	while( m.find() )
  	     	        	{
  	     	        		if( iCount == 8 )
  	     	        		{
  	     	        			lRet = Long.parseLong( m.group().trim() );
  	     	        			break;
  	     	        		}
  	     	        		iCount++;
  	     	        	}
  	        	}
          } catch (FileNotFoundException e) {
       			e.printStackTrace();
          }
         return lRet;
      }
}
