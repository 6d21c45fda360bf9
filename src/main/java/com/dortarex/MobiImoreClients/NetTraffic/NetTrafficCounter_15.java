/*
 * Reads network and per-app traffic counters straight from kernel files. GetCell and GetWiFi probe
 * fixed lists of interface names in order. Each takes the first name whose
 * /sys/class/net/<name>/carrier file is readable and caches it in a static field shared by every
 * caller; GetFields gathers whichever of the two were found. The byte getters pass an interface
 * name to ReadLong, which reads one number from that interface's statistics directory, while the
 * UID getters read /proc/uid_stat files through readInStream. A missing counter file gives 0
 * rather than an exception.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class NetTrafficCounter_15
{
  private static final String m_strSysClassNet = "/sys/class/net/";
    private static final String m_strCarrier = "/carrier";
    private static final String m_strRxBytes = "/statistics/rx_bytes";
    private static final String m_strTxBytes = "/statistics/tx_bytes";
    
    /**
     * Tried in this order by GetCell; the first name that passes IsUp wins, so the order sets
     * priority.
     */
    private static String[] m_arrCellFields = new String[]{
      "rmnet0", "pdp0", "ppp0"
    };
    
    /**
     * Tried in this order by GetWiFi, so eth0 is chosen over wlan0 when both carrier files are
     * readable.
     */
    private static String[] m_arrWIFIFields = new String[] {
      "eth0", "tiwlan0", "wlan0", "athwlan0", "eth1"
    };
    
    /**
     * Cached answer of GetCell. It stays null until some name is found, and once set it is never
     * rescanned, so a later change of interface is not picked up.
     */
    private static String m_strCellField = null; 
    private static String m_strWiFiField = null;
    
    public static String GetCell()
    {
      // Scans only while nothing is cached; if no name passes IsUp the field stays null and the
      // next call scans again.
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
     * Puts the cell name before the WiFi name and skips either one that is null. For example,
     * finding only wlan0 gives a one-element array, and finding neither gives an empty array.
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
     * Treats an interface as present when its carrier file can be read, e.g.
     * /sys/class/net/wlan0/carrier; the file's content is never looked at.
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
     * The Wifi and Mobile getters differ only by suffix: each reads rx_bytes or tx_bytes under
     * whatever interface name the caller passes.
     */
    public static long GetWifiRxBytes( String strField ) throws IOException
    {
        long lRet = ReadLong( strField, m_strRxBytes );
        return lRet;
    }

    public static long GetWifiTxBytes( String strField ) throws IOException
    {
        long lRet = ReadLong( strField, m_strTxBytes );
        return lRet;
    }

    public static long GetMobileRxBytes( String strField ) throws IOException
    {
        long lRet = ReadLong( strField, m_strRxBytes );
        return lRet;
    }

    public static long GetMobileTxBytes( String strField ) throws IOException
    {
        long lRet = ReadLong( strField, m_strTxBytes );
        return lRet;
    }
    
    private static RandomAccessFile GetFile( String strFileName ) throws IOException
    {
        File file = new File( strFileName );
        RandomAccessFile randomFile = new RandomAccessFile( file, "r" );
        return randomFile;
    }

    /**
     * Joins the base directory, interface name and suffix, so ("rmnet0", "/statistics/tx_bytes")
     * opens /sys/class/net/rmnet0/statistics/tx_bytes, then parses the first line as a long. Any
     * exception, such as a missing file or text that is not a number, is printed and 0 is
     * returned. The finally block closes the file on both paths.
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
     * Reads the stream to its end in 1024-byte chunks and decodes the bytes with the platform
     * default charset. On success it closes the passed stream itself, so callers must not reuse
     * it. On an IOException it prints the trace and returns null.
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
   * 获取指定UID的流量统计
   * @see android.net.TrafficStats#getUidRxBytes(int)
   * @param uid 指定的uid 
   * @return 指定UID在过去接收流量总和
   */
    public static long getUidRxBytes(int uid) {
    	long ReturnLong = 0;
        String RX = null;
        // Builds the per-UID receive path; for example, uid 10023 reads
        // /proc/uid_stat/10023/tcp_rcv. When that file does not exist, nothing is read and 0 is
        // returned.
        String url = "/proc/uid_stat/"+String.valueOf(uid)+"/tcp_rcv";
        File file = new File(url);
        if( file.exists() )
        {
        	FileInputStream inStream;
			try {
				inStream = new FileInputStream(file);
	            RX = readInStream(inStream).trim();
	            ReturnLong = Long.parseLong(RX);	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
        }
        return ReturnLong;
    }
    
    /**
     * 获取指定UID的流量统计
     * @see android.net.TrafficStats#getUidTxBytes(int)
     * @param uid 指定的uid 
     * @return 指定UID在过去发送流量总和
     */
    public static long getUidTxBytes(int uid) {
    	long ReturnLong = 0;
    	String TX = null;
        // Same steps as getUidRxBytes but with tcp_snd, the send counter file.
        String url = "/proc/uid_stat/"+String.valueOf(uid)+"/tcp_snd";
        File file = new File(url);
        if( file.exists() )
        {
        	FileInputStream inStream;
			try {
				inStream = new FileInputStream(file);
		        TX = readInStream(inStream).trim();
	            ReturnLong = Long.parseLong(TX);	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
        }
        return ReturnLong;
    }
    
    /**
     * Shares its name with the method in NetTrafficCounter_20, which asks TrafficStats instead of
     * reading /proc.
     */
    public static long GetRxByteByUid( int iUid )
    {
      return getUidRxBytes( iUid );
    }
    
    public static long GetTxByteByUid( int iUid )
    {
      return getUidTxBytes( iUid );
    }
}
