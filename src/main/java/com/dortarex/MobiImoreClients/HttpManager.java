/*
 * Static HTTP helpers: a GET that returns the body text, a file download with an optional
 * zip-signature check, four POST uploads that send raw octet-stream bodies, a status-only POST and
 * a connectivity check. The GET, download and status helpers catch checked protocol and I/O
 * exceptions and signal failure through their return value (null, false or 0). The upload helpers
 * throw IOException instead, including when the response code is not 200. Each call opens its own
 * connection.
 */
package com.dortarex.MobiImoreClients;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpManager {
	/**
	 * Returns the trimmed body only on status 200; any other status or a caught exception gives
	 * null. EntityUtils.toString uses the entity's declared charset and falls back to ISO-8859-1
	 * when none is given.
	 */
	public static String HttpGetData(String strUrl)
	{
		String strRet = null;
		
		try
		{
			HttpGet httpGetReq = new HttpGet(strUrl);
			HttpResponse httpResp = new DefaultHttpClient().execute(httpGetReq);
			if(httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				strRet = EntityUtils.toString(httpResp.getEntity()).trim();
			}
		}
		catch(ClientProtocolException e)
		{
		} 
		catch (ParseException e) 
		{
		} 
		catch (IOException e) 
		{
		}
		
		return strRet;
	}
	
	
	/**
	 * Copies the response into strSaveFile, replacing any existing file, and returns true once the
	 * stream ends. A reported content length below 1, including -1 for an unknown length, returns
	 * false before the file is touched.
	 */
	public static boolean HttpDownloadFile(String strUrl, String strSaveFile, boolean bIsApk)
	{
		boolean bRet = false;
		URL url;
		try {
			url = new URL(strUrl);


		URLConnection urlConn = url.openConnection();
		urlConn.connect();
		
		InputStream inStream = urlConn.getInputStream();
		if (null == inStream) {
			return bRet;
		}

		if (urlConn.getContentLength() < 1) {
			return bRet;
		} else {
			File fileSave = new File(strSaveFile);
			if (fileSave.exists()) {
				fileSave.delete();
			}
			fileSave.createNewFile();

			boolean bFirstRead = true;
			FileOutputStream fileOutStream = new FileOutputStream(fileSave);
			byte[] bBufRead = new byte[1024];
			int iRead = 0;
			while ((iRead = inStream.read(bBufRead)) > 0) {
				// Only the first chunk is checked. On a mismatch the partly written file is closed
				// and deleted and false is returned. If that first read yields one byte, index 1
				// still holds 0 from the new buffer, so the check fails.
				if (bIsApk && bFirstRead) {
					// An APK is a zip archive and must start with "PK"
					int iFirst = bBufRead[0];
					int iSecond = bBufRead[1];
					if (!((iFirst == 0x50) && (iSecond == 0x4B))) {
						fileOutStream.close();
						fileSave.delete();
						return bRet;
					}
					bFirstRead = false;
				}

				fileOutStream.write(bBufRead, 0, iRead);
			}

			fileOutStream.close();
		}
		bRet = true;
		} catch (MalformedURLException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return bRet;
	}
	
	/**
	 * Posts the platform-default-charset bytes of strUploadData and returns 0 on a 200 response,
	 * without reading the response body. getResponseCode completes the request, and any code other
	 * than 200 throws IOException.
	 */
	public static int UploadData(String strUrl, String strUploadData) throws IOException
	{
		URL url = new URL(strUrl);

		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setUseCaches(false);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("connection", "keep-alive");
		httpConn.setRequestProperty("Charsert", "UTF-8");
		httpConn.setRequestProperty("Content-Type", "application/octet-stream");

		DataOutputStream outStream = new DataOutputStream(
				httpConn.getOutputStream());
		outStream.write(strUploadData.getBytes());

		outStream.flush();

		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HttpRequest failed! ");

		outStream.close();

		httpConn.disconnect();
		
		return 0;
	}
	
	/**
	 * True only when an active network exists and reports itself both available and connected;
	 * with no active network getActiveNetworkInfo returns null and the result is false.
	 */
	public static boolean GetNetStatus(Context context)
	{
	    boolean bNetStatus = false;
	    ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	 
	    NetworkInfo infoNet = conn.getActiveNetworkInfo();
	    if(infoNet != null && infoNet.isAvailable() && infoNet.isConnected())
	    {
	        bNetStatus = true;
	    }
	    
	    return bNetStatus;
	}
	
	/**
	 * Sends the same request as UploadData, then collects the whole response before decoding it as
	 * UTF-8, so multibyte characters are decoded intact.
	 */
	public static String UploadDataReturnString(String strUrl, String strUploadData) throws IOException
	{
		URL url = new URL(strUrl);

		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setUseCaches(false);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("connection", "keep-alive");
		httpConn.setRequestProperty("Charsert", "UTF-8");
		httpConn.setRequestProperty("Content-Type", "application/octet-stream");

		DataOutputStream outStream = new DataOutputStream(
				httpConn.getOutputStream());
		outStream.write(strUploadData.getBytes());

		outStream.flush();

		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HttpRequest failed! ");

		InputStream inputStream = httpConn.getInputStream();
		
		int iRead = 0;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		while ((iRead = inputStream.read()) != -1) 
		{
			byteBuffer.write(iRead);
		}

		outStream.close();
		httpConn.disconnect();
		
		return byteBuffer.toString("UTF-8");
	}
	
	/**
	 * Sends strHeaderData's bytes followed by the file's raw bytes in 1024-byte chunks as one
	 * body, with no separator between them. Each response byte becomes one char from 0 to 255,
	 * unlike UploadDataReturnString: the two UTF-8 bytes of é come back as two chars.
	 */
	public static String UploadFile(String strUrl, String strFile, String strHeaderData) throws IOException{
		URL url = new URL(strUrl);	

		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setUseCaches(false);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("connection", "keep-alive");
		httpConn.setRequestProperty("Charsert", "UTF-8");
		httpConn.setRequestProperty("Content-Type", "application/octet-stream");

		DataOutputStream outStream = new DataOutputStream(
				httpConn.getOutputStream());
		outStream.write(strHeaderData.getBytes());
		
		FileInputStream fileStream = new FileInputStream(strFile);
		int iBufSize = 1024;
		byte[] Buffer = new byte[iBufSize];
		int iReadLen = 0;
		
		while((iReadLen = fileStream.read(Buffer)) != -1)
		{
			outStream.write(Buffer, 0, iReadLen);
		}
		
		fileStream.close();
		
		outStream.flush();

		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HttpRequest failed! ");
		
		InputStream inputStream = httpConn.getInputStream();
		
		int iRead = 0;
		StringBuffer strBuffer = new StringBuffer();
		while ((iRead = inputStream.read()) != -1) 
		{
			strBuffer.append((char) iRead);
		}

		outStream.close();
		httpConn.disconnect();
		
		return strBuffer.toString();
	}
	
	/**
	 * Posts the byte array unchanged and converts the reply byte by byte, as UploadFile does.
	 */
	public static String UploadFileByEnc(String strUrl, byte[] byteUpload) throws IOException{
		URL url = new URL(strUrl);	

		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setUseCaches(false);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("connection", "keep-alive");
		httpConn.setRequestProperty("Charsert", "UTF-8");
		httpConn.setRequestProperty("Content-Type", "application/octet-stream");

		DataOutputStream outStream = new DataOutputStream(
				httpConn.getOutputStream());

		outStream.write(byteUpload);
		outStream.flush();
		
		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HttpRequest failed! ");
		
		InputStream inputStream = httpConn.getInputStream();
		
		int iRead = 0;
		StringBuffer strBuffer = new StringBuffer();
		while ((iRead = inputStream.read()) != -1) 
		{
			strBuffer.append((char) iRead);
		}
		
		outStream.close();
		httpConn.disconnect();
		
		return strBuffer.toString();
	}
	
	/**
	 * Sends a POST with no body and returns the raw HTTP status code. It returns 0 when a
	 * protocol, parse or I/O exception is caught and its stack trace printed, so 0 means no
	 * response was obtained.
	 */
	public static int HttpGetIsContect(String strUrl)
	{
		int iRet = 0;
		
		try
		{
			HttpPost httpPostReq = new HttpPost(strUrl);
			HttpResponse httpResp = new DefaultHttpClient().execute(httpPostReq);
			iRet = httpResp.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return iRet;
	}
}
