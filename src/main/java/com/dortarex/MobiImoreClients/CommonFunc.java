/*
 * Static helpers shared across the client: typed SharedPreferences access, dialogs, an alert
 * activity and notifications, form POSTs over HttpURLConnection, file and zip handling, Base64,
 * MD5, RC4 and hex encoding, JPEG downscaling, device and locale queries, pinyin conversion, and
 * loading the virus database into AntiVirusEngine. Apart from two constants the class keeps no
 * state of its own. The only shared state is the engine's loaded flag and its m_avFunc handle,
 * which InitializeVirusDB and ReleaseVirusDB change under the class lock. The network helpers
 * block, so on Android they cannot run on the main thread.
 */
package com.dortarex.MobiImoreClients;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.dortarex.MobiImoreClients.AntiVirus.ActivitySimpleAlert;
import com.dortarex.MobiImoreClients.AntiVirus.AntiVirusEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CommonFunc {
	/**
	 * Longest side, in pixels, that zoomBitmap lets through; both the sampling loop and the final
	 * scale use it.
	 */
	private static final int ZOOM_MAX_SIDE = 480;
	private static final int ZOOM_JPEG_QUALITY = 80;

//配置读写//
	public static boolean GetBooleanPreferences(Context context, String strKey, String strPrefName, boolean bDefault)
	{
		// Each reader opens the named file in private mode and returns the default when the key is
		// absent; a key stored with another type makes SharedPreferences throw ClassCastException.
		return context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE).getBoolean(strKey, bDefault);
	}

	public static void SetBooleanPreferences(Context context, String strKey, String strPrefName, boolean bValue)
	{
		// commit() writes to disk before it returns, so a read right after sees the value, at the
		// cost of blocking the caller; the boolean that commit returns is dropped.
		context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE).edit().putBoolean(strKey, bValue).commit();
	}

	public static int GetIntPreferences(Context context, String strKey, String strPrefName, int iDefault)
	{
		return context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE).getInt(strKey, iDefault);
	}

	public static void SetIntPreferences(Context context, String strKey, String strPrefName, int iValue)
	{
		context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE).edit().putInt(strKey, iValue).commit();
	}

	public static long GetLongPreferences(Context context, String strKey, String strPrefName, long lDefault)
	{
		return context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE).getLong(strKey, lDefault);
	}

	public static void SetLongPreferences(Context context, String strKey, String strPrefName, long lValue)
	{
		context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE).edit().putLong(strKey, lValue).commit();
	}

	public static String GetStringPreferences(Context context, String strKey, String strPrefName, String strDefault)
	{
		return context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE).getString(strKey, strDefault);
	}

	public static void SetStringPreferences(Context context, String strKey, String strPrefName, String strValue)
	{
		context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE).edit().putString(strKey, strValue).commit();
	}

//提示框与通知//
	// iIcon -1: no icon. iBtnCnt 2 adds the cancel button.
	public static void ShowSimpleAlert(Context context, String strTitle, String strMessage, int iIcon, int iBtnCnt,
			DialogInterface.OnClickListener listenerOK, DialogInterface.OnClickListener listenerCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(strTitle);
		builder.setMessage(strMessage);
		if (-1 != iIcon)
			builder.setIcon(iIcon);
		builder.setPositiveButton(R.string.OK, listenerOK);
		if (2 == iBtnCnt)
			builder.setNegativeButton(R.string.CANCEL, listenerCancel);
		builder.show();
	}

	// Callers may be services or receivers, so the alert activity gets a task of its own.
	public static void ShowAlert(Context context, String strTitle, String strContent, int iBtnCnt, int iOpenType)
	{
		Intent intent = new Intent(context, ActivitySimpleAlert.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Title", strTitle);
		intent.putExtra("Content", strContent);
		intent.putExtra("BtnCnt", iBtnCnt);
		intent.putExtra("opentype", iOpenType);
		context.startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	public static void ShowNotification(Context context, String strTitle, String strText, int iIcon, int iID, Intent intent)
	{
		NotificationManager ntfManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// iID is both the PendingIntent request code and the notification id, so a second call
		// with the same iID replaces the shown notification and, through FLAG_UPDATE_CURRENT, the
		// extras of its intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, iID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification ntf = new Notification.Builder(context)
			.setSmallIcon(iIcon)
			.setTicker(strText)
			.setContentTitle(strTitle)
			.setContentText(strText)
			.setContentIntent(pendingIntent)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.build();
		ntfManager.notify(iID, ntf);
	}

	public static void UninstallPackage(Context context, String strPkgName)
	{
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + strPkgName));
		context.startActivity(intent);
	}

//网络//
	public static boolean GetNetStatus(Context context)
	{
		return HttpManager.GetNetStatus(context);
	}

	/**
	 * Sends strParams as the UTF-8 body and returns the still-open connection only on status 200;
	 * any other status disconnects and throws IOException, so the caller reads the body and must
	 * disconnect on success.
	 */
	private static HttpURLConnection PostForm(String strUrl, String strParams) throws IOException
	{
		HttpURLConnection httpConn = (HttpURLConnection) new URL(strUrl).openConnection();
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setUseCaches(false);
		// Connecting waits up to 15 s and each read up to 30 s; a timeout reaches callers as an
		// IOException.
		httpConn.setConnectTimeout(15000);
		httpConn.setReadTimeout(30000);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream outStream = httpConn.getOutputStream();
		outStream.write(strParams.getBytes("UTF-8"));
		outStream.flush();
		outStream.close();
		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			httpConn.disconnect();
			throw new IOException("HttpRequest failed! ");
		}
		return httpConn;
	}

	// Posts "name=value&..." as a form and returns the answer text, trimmed.
	public static String UploadDataString(String strUrl, String strParams) throws IOException
	{
		HttpURLConnection httpConn = PostForm(strUrl, strParams);
		try
		{
			// The body is decoded as UTF-8 whatever charset the server declares.
			return new String(ReadAll(httpConn.getInputStream()), "UTF-8").trim();
		}
		finally
		{
			httpConn.disconnect();
		}
	}

	// Posts the form and saves the answer to strSavePath.
	public static boolean PostDownloadFile(String strUrl, String strParams, String strSavePath)
	{
		boolean bRet = false;
		try
		{
			HttpURLConnection httpConn = PostForm(strUrl, strParams);
			try
			{
				// The whole answer is held in memory before the file is opened, so a failure while
				// downloading never touches strSavePath.
				byte[] byteData = ReadAll(httpConn.getInputStream());
				File fileSave = new File(strSavePath);
				File fileParent = fileSave.getParentFile();
				// mkdirs' result is not checked; if it fails, the stream below throws
				// FileNotFoundException, which is caught as an IOException.
				if (fileParent != null && !fileParent.exists())
					fileParent.mkdirs();
				FileOutputStream fileOutStream = new FileOutputStream(fileSave);
				fileOutStream.write(byteData);
				fileOutStream.close();
				bRet = true;
			}
			finally
			{
				httpConn.disconnect();
			}
		}
		catch (IOException e)
		{
			// Every IOException, including a non-200 status from PostForm, ends here and makes the
			// method return false.
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Reads to end of stream and then closes it; file2String and InitializeVirusDB rely on that
	 * close instead of closing the stream themselves.
	 */
	private static byte[] ReadAll(InputStream inStream) throws IOException
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		byte[] bBuf = new byte[4096];
		int iRead;
		while ((iRead = inStream.read(bBuf)) != -1)
			byteOut.write(bBuf, 0, iRead);
		inStream.close();
		return byteOut.toByteArray();
	}

//文件与XML//
	public static String file2String(File file, String strCharset) throws IOException
	{
		FileInputStream inStream = new FileInputStream(file);
		return new String(ReadAll(inStream), strCharset);
	}

	public static ArrayList<MainXMLItem> ParseXML(Context context, String strXML)
			throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Only a namespace-aware parser fills localName in the handler callbacks; without it
		// localName may be empty.
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		MySAXHandler handler = new MySAXHandler();
		parser.parse(new InputSource(new StringReader(strXML)), handler);
		return handler.GetUpdateDataList();
	}

	public static void copyFile(File fileSrc, File fileDest) throws IOException
	{
		FileInputStream inStream = new FileInputStream(fileSrc);
		FileOutputStream outStream = new FileOutputStream(fileDest);
		try
		{
			byte[] bBuf = new byte[4096];
			int iRead;
			while ((iRead = inStream.read(bBuf)) != -1)
				outStream.write(bBuf, 0, iRead);
		}
		finally
		{
			inStream.close();
			outStream.close();
		}
	}

	// Deletes the directory with everything under it.
	public static boolean delDir(File fileDir)
	{
		// listFiles returns null for a plain file or an unreadable directory, and then only
		// fileDir itself is deleted, so passing a file deletes that file.
		File[] arrFiles = fileDir.listFiles();
		if (arrFiles != null)
		{
			for (File file : arrFiles)
			{
				// Children are emptied depth first because File.delete removes only empty
				// directories; their results are ignored, and any survivor makes the final delete
				// fail, which is the value returned.
				if (file.isDirectory())
					delDir(file);
				else
					file.delete();
			}
		}
		return fileDir.delete();
	}

	public static boolean DeleteFile(String strPath)
	{
		File file = new File(strPath);
		// false for a directory or a missing path, since isFile is checked first.
		return file.isFile() && file.delete();
	}

	public static String GetFileNameFromPath(String strPath)
	{
		// With no '/' lastIndexOf gives -1 and the whole string comes back; "/sdcard/dl/a.apk"
		// gives "a.apk", and a path ending in '/' gives "".
		return strPath.substring(strPath.lastIndexOf('/') + 1);
	}

	// The extension without the dot, "" when the name has none.
	public static String GetFileExtion(String strPath)
	{
		String strName = GetFileNameFromPath(strPath);
		// Only the name part is searched, so a dot in a directory does not count: "x.d/readme"
		// gives "", "a.tar.gz" gives "gz" and "name." gives "".
		int iDot = strName.lastIndexOf('.');
		return (iDot < 0) ? "" : strName.substring(iDot + 1);
	}

	public static boolean IsApkFile(String strPath)
	{
		return GetFileExtion(strPath).equalsIgnoreCase("apk");
	}

	public static boolean IsHasSDCard()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Extracts classes.dex of the apk into strUnZipPath.
	public static boolean UnZipAPKFile(String strUnZipPath, String strApkPath)
	{
		boolean bRet = false;
		try
		{
			ZipInputStream zipStream = new ZipInputStream(new FileInputStream(strApkPath));
			try
			{
				ZipEntry entry;
				while ((entry = zipStream.getNextEntry()) != null)
				{
					// Only an entry named exactly classes.dex at the archive root matches;
					// classes2.dex or a nested copy is skipped, and with no match the result is
					// false. The target directory is not created here, and an existing classes.dex
					// there is overwritten.
					if (entry.getName().equals("classes.dex"))
					{
						FileOutputStream outStream = new FileOutputStream(new File(strUnZipPath, "classes.dex"));
						byte[] bBuf = new byte[4096];
						int iRead;
						// zipStream.read returns -1 at the end of the current entry, not of the
						// archive, so only that entry is copied.
						while ((iRead = zipStream.read(bBuf)) != -1)
							outStream.write(bBuf, 0, iRead);
						outStream.close();
						bRet = true;
						break;
					}
				}
			}
			finally
			{
				zipStream.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bRet;
	}

//编码与加密//
	public static String encBase64(byte[] byteData)
	{
		// NO_WRAP keeps the output on one line with no trailing newline; encBase64B2S gives the
		// same result.
		return Base64.encodeToString(byteData, Base64.NO_WRAP);
	}

	public static String encBase64B2S(byte[] byteData)
	{
		return Base64.encodeToString(byteData, Base64.NO_WRAP);
	}

	public static byte[] decBase64S2B(String strData)
	{
		return Base64.decode(strData, Base64.DEFAULT);
	}

	public static byte[] b2bMD5(byte[] byteData)
	{
		try
		{
			// The digest is 16 bytes; null comes back only when the platform has no MD5.
			return MessageDigest.getInstance("MD5").digest(byteData);
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	// null when the file cannot be read.
	public static byte[] FileMD5(String strPath)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			FileInputStream inStream = new FileInputStream(strPath);
			try
			{
				// The file is hashed in 8 KB blocks, so memory use does not grow with its size; an
				// empty file yields the MD5 of no bytes, not null.
				byte[] bBuf = new byte[8192];
				int iRead;
				while ((iRead = inStream.read(bBuf)) != -1)
					md5.update(bBuf, 0, iRead);
			}
			finally
			{
				inStream.close();
			}
			return md5.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static String byteArrayToHexString(byte[] byteData)
	{
		StringBuilder strBuilder = new StringBuilder();
		for (byte b : byteData)
			strBuilder.append(String.format("%02x", b & 0xff));
		return strBuilder.toString();
	}

	/**
	 * RC4: the same call with the same key both encrypts and decrypts, the output has the length
	 * of byteData, and byteData is not changed. An empty key makes the modulo below throw
	 * ArithmeticException.
	 */
	public static byte[] RC4(byte[] byteKey, byte[] byteData)
	{
		int[] S = new int[256];
		for (int i = 0; i < 256; i++)
			S[i] = i;
		for (int i = 0, j = 0; i < 256; i++)
		{
			// Key scheduling repeats the key bytes cyclically to permute S; the masks keep signed
			// bytes and sums inside 0..255.
			j = (j + S[i] + (byteKey[i % byteKey.length] & 0xff)) & 0xff;
			int iTmp = S[i]; S[i] = S[j]; S[j] = iTmp;
		}
		byte[] byteOut = new byte[byteData.length];
		// i and j restart at 0 on every call, so each call starts the keystream from its
		// beginning.
		for (int k = 0, i = 0, j = 0; k < byteData.length; k++)
		{
			i = (i + 1) & 0xff;
			j = (j + S[i]) & 0xff;
			int iTmp = S[i]; S[i] = S[j]; S[j] = iTmp;
			byteOut[k] = (byte)(byteData[k] ^ S[(S[i] + S[j]) & 0xff]);
		}
		return byteOut;
	}

	// Reads the photo, shrinks it to at most ZOOM_MAX_SIDE pixels a side and returns it as JPEG.
	public static byte[] zoomBitmap(String strPath)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass decodes only the size into outWidth and outHeight and allocates no
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strPath, options);
		int iSample = 1;
		// Doubles the sample size while one more halving still leaves the longer side at 480 or
		// more: for 3000x2000, 3000/2 and 3000/4 pass but 3000/8 = 375 does not, so iSample is 4
		// and the decoded bitmap is about 750x500.
		while (Math.max(options.outWidth, options.outHeight) / (iSample * 2) >= ZOOM_MAX_SIDE)
			iSample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = iSample;
		// If the file cannot be decoded this is null, and getWidth below throws
		// NullPointerException.
		Bitmap bitmap = BitmapFactory.decodeFile(strPath, options);

		int iWidth = bitmap.getWidth();
		int iHeight = bitmap.getHeight();
		// The scale never enlarges: 750x500 gives 480/750 = 0.64 and so 480x320, a 300x200 image
		// keeps its size, and Math.max(1, ...) keeps very thin images at least one pixel wide.
		float fScale = Math.min(1.0f, (float)ZOOM_MAX_SIDE / Math.max(iWidth, iHeight));
		Bitmap bitmapZoom = Bitmap.createScaledBitmap(bitmap,
				Math.max(1, Math.round(iWidth * fScale)), Math.max(1, Math.round(iHeight * fScale)), true);

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		bitmapZoom.compress(Bitmap.CompressFormat.JPEG, ZOOM_JPEG_QUALITY, byteOut);
		return byteOut.toByteArray();
	}

//设备与系统信息//
	// "longitude,latitude" of the last known position, "" when there is none.
	public static String getGPS(Context context)
	{
		LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (locManager == null)
			return "";
		// GPS is tried before the network provider; a missing provider (IllegalArgumentException)
		// or a missing location permission (SecurityException) just moves on to the next one.
		String[] arrProviders = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String strProvider : arrProviders)
		{
			try
			{
				Location location = locManager.getLastKnownLocation(strProvider);
				// Longitude comes first, e.g. "120.5,30.25".
				if (location != null)
					return location.getLongitude() + "," + location.getLatitude();
			}
			catch (SecurityException e)
			{
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		return "";
	}

	// "" when the device id cannot be read.
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context)
	{
		String strIMEI = null;
		try
		{
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telManager != null)
				strIMEI = telManager.getDeviceId();
		}
		catch (SecurityException e)
		{
		}
		// A missing permission or no telephony service leaves strIMEI null, and the method then
		// returns "", so callers can test the length.
		return (strIMEI == null) ? "" : strIMEI;
	}

	// The IMEI, or the Android id where there is none.
	public static String GetUniqueUserID(Context context)
	{
		String strID = getIMEI(context);
		// ANDROID_ID is read only when no IMEI came back; if both are missing the result is "".
		if (strID.length() == 0)
		{
			strID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (strID == null)
				strID = "";
		}
		return strID;
	}

	public static String GetSoftwareVersion(Context context)
	{
		String strVersion = null;
		try
		{
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return (strVersion == null) ? "" : strVersion;
	}

	public static int GetSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	// e.g. "zh_CN"
	public static String getLocale()
	{
		return Locale.getDefault().toString();
	}

	public static boolean LocaleIsChina()
	{
		// Only the language is compared, so zh_CN, zh_TW and zh_HK all count.
		return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
	}

	// OMS (OPhone) builds name themselves in their build strings.
	public static boolean isOMS(Context context)
	{
		String[] arrFields = { Build.DISPLAY, Build.ID, Build.VERSION.INCREMENTAL, Build.BRAND, Build.MODEL };
		for (String strField : arrFields)
		{
			if (strField == null)
				continue;
			// Lower-casing with a fixed English locale keeps locale rules such as the Turkish
			// dotted and dotless i out of the match; one matching field is enough.
			String strLower = strField.toLowerCase(Locale.ENGLISH);
			if (strLower.startsWith("oms") || strLower.contains("ophone"))
				return true;
		}
		return false;
	}

	// Today as ChooseDate returns dates, e.g. "2012年05月07日".
	public static String getStrTime()
	{
		return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date());
	}

//拼音//
	private static String[] PinYinOf(char c)
	{
		// Lower case without tone marks, with ü written as v, so 绿 gives "lv"; pinyin4j returns
		// null for characters it does not know as Chinese.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		try
		{
			return PinyinHelper.toHanyuPinyinStringArray(c, format);
		}
		catch (BadHanyuPinyinOutputFormatCombination e)
		{
			return null;
		}
	}

	// Full pinyin, lower case; other characters stay as they are.
	public static String getPinYin(String strText)
	{
		StringBuilder strBuilder = new StringBuilder();
		for (char c : strText.toCharArray())
		{
			String[] arrPinYin = PinYinOf(c);
			// A character with several readings takes the first one listed; anything without a
			// reading is copied, so "中国A1" gives "zhongguoA1".
			if (arrPinYin != null && arrPinYin.length > 0)
				strBuilder.append(arrPinYin[0]);
			else
				strBuilder.append(c);
		}
		return strBuilder.toString();
	}

	// First letter of each character's pinyin; other characters stay as they are.
	public static String cn2FirstSpell(String strText)
	{
		StringBuilder strBuilder = new StringBuilder();
		for (char c : strText.toCharArray())
		{
			String[] arrPinYin = PinYinOf(c);
			// "中国A1" gives "zgA1"; input is taken one char at a time, so a character outside the
			// Basic Multilingual Plane is copied as its two surrogate halves.
			if (arrPinYin != null && arrPinYin.length > 0)
				strBuilder.append(arrPinYin[0].charAt(0));
			else
				strBuilder.append(c);
		}
		return strBuilder.toString();
	}

//病毒库//
	// Loads files/virusdb.dat (copied from res/raw/virusdb the first time) into the engine.
	public static synchronized boolean InitializeVirusDB(Context context)
	{
		// This method and ReleaseVirusDB both synchronize on the CommonFunc class, so a load and a
		// release never interleave.
		boolean bRet = false;
		try
		{
			// The engine must exist before its flag or m_avFunc is used; a database that is
			// already loaded is released first, so calling this again reloads from disk.
			AntiVirusEngine.CreateAntiVirusEngine();
			if (AntiVirusEngine.GetVirusDBFlag())
				ReleaseVirusDB();

			File fileDB = new File(context.getFilesDir(), "virusdb.dat");
			// The resource is copied only when no file exists, so a database already in files/ is
			// loaded instead, and an unreadable one there is not replaced and makes loading fail.
			if (!fileDB.exists())
			{
				InputStream inStream = context.getResources().openRawResource(R.raw.virusdb);
				FileOutputStream outStream = new FileOutputStream(fileDB);
				outStream.write(ReadAll(inStream));
				outStream.close();
			}

			// Only a return of 0 counts as success; only then are both version strings stored, the
			// loaded flag set and the reload request cleared.
			if (0 == AntiVirusEngine.m_avFunc.LoadVirusDB(fileDB.getAbsolutePath()))
			{
				SetStringPreferences(context, CommonDefine.PREF_KEY_DB_VERSION, CommonDefine.PREF_NAME,
						AntiVirusEngine.m_avFunc.GetDBVersion());
				SetStringPreferences(context, CommonDefine.PREF_KEY_DB_VERSION_TO_CMP, CommonDefine.PREF_NAME,
						AntiVirusEngine.m_avFunc.GetDBVersionToCmpWithServer());
				AntiVirusEngine.SetVirusDBFlag(true);
				SetBooleanPreferences(context, CommonDefine.PREF_KEY_RELOAD_VIRUSDB, CommonDefine.PREF_NAME, false);
				bRet = true;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (LinkageError e)
		{
			// the native engine library could not be loaded
			e.printStackTrace();
		}
		return bRet;
	}

	public static synchronized void ReleaseVirusDB()
	{
		// m_avFunc is checked because the engine may never have been created; the flag is cleared
		// either way.
		if (AntiVirusEngine.m_avFunc != null)
			AntiVirusEngine.m_avFunc.ReleaseVirusDB();
		AntiVirusEngine.SetVirusDBFlag(false);
	}
}
