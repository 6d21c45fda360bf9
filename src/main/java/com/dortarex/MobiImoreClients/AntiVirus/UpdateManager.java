/*
 * Static helpers for virus-database updates and for the statistics upload. IsNeedUpdate fetches
 * the server's database version into m_strVirusDBVer and compares it with the locally saved one.
 * UpdateVirusDB downloads the database, writes virusdb.dat and saves m_strVirusDBVer as the new
 * local version, so IsNeedUpdate must run first in the same process. UploadStatisticInfo builds a
 * usage record, encrypts and encodes it, posts it, and keeps m_bUploadStaInfoFlag true while it
 * works.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.content.Context;
import android.os.Build;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.HttpManager;
import com.dortarex.MobiImoreClients.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class UpdateManager
{
    public static final int NOT_NEED_UPDATE = 0;
    public static final int ONLY_VIRUSDB_NEED_UPDATE = 1;
    /**
     * Only stored and returned here; its meaning is set by the callers of the accessors.
     */
    private static boolean m_bUpdateFlag = false;
    /**
     * Server version from the latest IsNeedUpdate call, later saved by UpdateVirusDB.
     */
    private static String  m_strVirusDBVer = null;
    private static boolean m_bUploadStaInfoFlag = false;
    
    public static void SetUpdateFlag(boolean bFlag)
    {
        m_bUpdateFlag = bFlag;
    }
    
    public static boolean GetUpdateFlag()
    {
        return m_bUpdateFlag;
    }
    
    public static int IsNeedUpdate(Context context)
    {
        // Cleared first so that a failed fetch leaves null rather than an older version.
        m_strVirusDBVer = null;
        boolean bVirusDBNeedUpdate = false;
        String strServerVer = null;
        String strVersionUrl = "https://updates.example/";
        strVersionUrl += "antivirus/getver.php?sys=android"; 
        strServerVer = HttpManager.HttpGetData(strVersionUrl);
        // 服务器病毒库的版本
        m_strVirusDBVer = strServerVer;
        // -1 covers both no response and the server's unknown-system reply.
        if (strServerVer == null)
        {
            return -1;
        } 
        else 
        {
            if (strServerVer.equals("error:Unknown system!"))
            {
                return -1;
            }
            // The resource default stands in until a successful update has saved a version.
            String strDefaultDBCmpVer = 
                context.getString(R.string.DEFAULT_VIRUSDB_VERSION_TO_CMP);
            // 本机的病毒库版本
            String strDBCmpVer = CommonFunc.GetStringPreferences(context, CommonDefine.PREF_KEY_DB_VERSION_TO_CMP, 
                    CommonDefine.PREF_NAME, 
                    strDefaultDBCmpVer);
            
            // Any difference triggers an update, not only a newer server version. Example: local
            // "20" with server "19" still returns ONLY_VIRUSDB_NEED_UPDATE.
            if (! strDBCmpVer.equals(strServerVer))
            {
                bVirusDBNeedUpdate = true;
            }
            
            if (bVirusDBNeedUpdate)
            {
                return ONLY_VIRUSDB_NEED_UPDATE;
            }
            else
            {
                return NOT_NEED_UPDATE;
            }
        }
    }
    
    public static int UpdateVirusDB(Context context)
    {
        String strVirusDBData = "";
        String strVirusDBUrl = "https://updates.example/";
        strVirusDBUrl += "antivirus/getavdb.php?sys=android"; 
        strVirusDBData = HttpManager.HttpGetData(strVirusDBUrl);
        if (strVirusDBData == null)
        {
            return -1;
        }
        else 
        {
            // An empty body is a failure, and the existing database file is left untouched.
            if (strVirusDBData.equals(""))
            {
                return -1;
            }
            
            String DBFilePath = context.getFilesDir().toString();
            String VirusDBFileName = DBFilePath + "/virusdb.dat";
            File VirusDBFile = new File(VirusDBFileName);
            // The old file is removed before writing, so an IOException below leaves no complete
            // database file behind.
            if(VirusDBFile.exists()) {
                VirusDBFile.delete();
            }
            try {
                VirusDBFile.createNewFile();
                FileOutputStream VirusDBFileOS = new FileOutputStream(
                        VirusDBFile);
                try {
                    VirusDBFileOS.write(strVirusDBData.getBytes());
                } finally {
                    VirusDBFileOS.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return -1;
            }
            
            // Runs only after the file is written: it sets the reload flag and records the new
            // version, so a failed write keeps the old version and IsNeedUpdate will report again.
            CommonFunc.SetBooleanPreferences(context, CommonDefine.PREF_KEY_RELOAD_VIRUSDB, CommonDefine.PREF_NAME, true);
            CommonFunc.SetStringPreferences(context, CommonDefine.PREF_KEY_DB_VERSION_TO_CMP, CommonDefine.PREF_NAME, 
                    m_strVirusDBVer);
        }
        
        return 0;
    }
    
    public static void SetUploadStaInfoFlag(boolean bFlag)
    {
        m_bUploadStaInfoFlag = bFlag;
    }
    
    public static boolean GetUploadStaInfoFlag()
    {
        return m_bUploadStaInfoFlag;
    }
    
    public static void UploadStatisticInfo(String strUploadUrl, Context context)
    {
        // Set for the whole run and cleared again on both return paths below.
        m_bUploadStaInfoFlag = true;
        boolean bNeedUpload = false;
        String strImeiCode = "";
        String strSysVersion = "";
        String strSWVersion = "";
        // Positions: 1 OS version, 2 app version, 3 IMEI, 4 region, 5 average opens as an integer.
        String strDataFormat = "os=Android;os_ver=%1$s;app_name=MobiShield;app_ver=%2$s;imei=%3$s;region=%4$s;avrg_times=%5$d;";
        String strUploadData = "";
        
        strImeiCode = CommonFunc.getIMEI(context);
        strSysVersion = Build.VERSION.RELEASE;
        strSWVersion = CommonFunc.GetSoftwareVersion(context);
        String strRegion = CommonFunc.getLocale();
        int    iAvrgTimes = 0;
        
        Calendar calendar = Calendar.getInstance();
        long lCurTime = calendar.getTimeInMillis();
        
        boolean bFreeRegisterd = CommonFunc.GetBooleanPreferences(context, "IsFreeRegistered", 
                "DortaRex_MobiImoreClient", false);
        
        // An unregistered install always uploads, with -1 as the average to mark a first report.
        if (! bFreeRegisterd)
        {
            bNeedUpload = true;
            iAvrgTimes = -1;
        }
        else
        {
            int iOpenTimes = CommonFunc.GetIntPreferences(context, CommonDefine.PREF_KEY_OPEN_TIMES, 
                    CommonDefine.PREF_NAME, 0);
            long lLastPostTime = CommonFunc.GetLongPreferences(context, CommonDefine.PREF_KEY_LAST_POST, 
                    CommonDefine.PREF_NAME, 0);
            // Registered but never posted: upload with -1 as well.
            if (0 == lLastPostTime)
            {
                iAvrgTimes = -1;
                bNeedUpload = true;
            }
            else
            {
                // Whole days since the last post, by integer division. Example: 10 days and 5
                // opens give 5 × 30 / 10 = 15 opens per 30 days. Seven days or fewer means no
                // upload, and an average that rounds to 0 also skips it.
                long lTimeDifference = (lCurTime - lLastPostTime)/(1000*3600*24);
                // 超过7天才计算平均每30天的打开次数
                if (lTimeDifference > 7)
                {
                    iAvrgTimes = 0;
                    iAvrgTimes = (int) (iOpenTimes*30/lTimeDifference);
                    if (iAvrgTimes > 0)
                    {
                        bNeedUpload = true;
                    }
                }
            }
        }
        
        if (! bNeedUpload)
        {
            m_bUploadStaInfoFlag = false;
            return ;
        }
        else
        {
            strUploadData = String.format(strDataFormat, strSysVersion, strSWVersion, strImeiCode
                    , strRegion, iAvrgTimes);
            try
            {
                String strInitKey = "RC4_KEY_PLACEHOLDER";
                byte[] InitKey = strInitKey.getBytes();
                // The key text is hashed with MD5 into a 16-byte RC4 key; the ciphertext is
                // Base64-encoded before posting.
                byte[] Key = CommonFunc.b2bMD5(InitKey);
                byte[] DataToEncrypt = strUploadData.getBytes();
                DataToEncrypt = CommonFunc.RC4(Key, DataToEncrypt);
                strUploadData = CommonFunc.encBase64(DataToEncrypt);
                // 返回ok表示成功
                String strRet = HttpManager.UploadDataReturnString(strUploadUrl, strUploadData);
                // Only an "ok" reply updates the preferences; any other reply leaves them as they
                // were, so the next call uploads again.
                if (strRet.equals("ok"))
                {
                    // A first registration records the post time but keeps the open count; later
                    // uploads reset the count to 0, so the next average covers only the new
                    // period.
                    if (! bFreeRegisterd)
                    {
                        CommonFunc.SetBooleanPreferences(context, "IsFreeRegistered", 
                                "DortaRex_MobiImoreClient", true);
                        lCurTime = Calendar.getInstance().getTimeInMillis();
                        CommonFunc.SetLongPreferences(context, CommonDefine.PREF_KEY_LAST_POST, 
                                CommonDefine.PREF_NAME, lCurTime);
                    }
                    else
                    {
                        CommonFunc.SetIntPreferences(context, CommonDefine.PREF_KEY_OPEN_TIMES, 
                                CommonDefine.PREF_NAME, 0);
                        lCurTime = Calendar.getInstance().getTimeInMillis();
                        CommonFunc.SetLongPreferences(context, CommonDefine.PREF_KEY_LAST_POST, 
                                CommonDefine.PREF_NAME, lCurTime);
                    }
                }
            }catch (IOException e1)
            {
                e1.printStackTrace();
            }
            m_bUploadStaInfoFlag = false;
            return ;
        }
    }
}
