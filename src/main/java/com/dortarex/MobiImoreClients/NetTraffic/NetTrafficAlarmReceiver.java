/*
 * Keeps running totals of mobile and Wi-Fi traffic when the monitoring alarm fires. Each time, a
 * worker thread reads the system byte counters and subtracts the last-seen counters to get deltas.
 * It adds those deltas to the database row for today, then to the today and month totals kept in
 * preferences. The static arrays and date persist across receiver instances in one process and are
 * mirrored to preferences so they survive a restart. After the work is done, the thread posts to a
 * Handler, which checks the warning thresholds, may show notifications, and broadcasts the four
 * totals.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;
import com.dortarex.MobiImoreClients.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NetTrafficAlarmReceiver extends BroadcastReceiver {

	public static long[] m_arrBytes = new long[4];	//存上次的字节数，0： LastDayMobileRx，1：LastDayMobileTx，2：LastDayWifiRx，3：LastDayWifiTx
	public static long[] m_arrDelta = new long[4];	//存每次增加的量，0：MobileRxDelta，1：MobileTxDelta，2：WifiRxDelta，3：WifiTxDelta

	/**
	 * Local-midnight millis of the day being counted; 0 means not yet loaded from preferences in
	 * this process.
	 */
	private static long m_lCurDate = 0;
	
	/**
	 * Saved so the worker thread and the Handler, which run after onReceive returns, can reach
	 * preferences, the database and resources.
	 */
	private Context m_context;

	/**
	 * Written by the worker thread and read by the Handler after the message is posted, so these
	 * carry the computed totals between the two.
	 */
	private long m_lTodayMobile = 0;
	private long m_lTodayWifi = 0;
	private long m_lMonthMobile = 0;
	private long m_lMonthWifi = 0;

	/**
	 * Action of the broadcast that carries the four totals to listeners.
	 */
	private static final String m_strUpdateNetTrafficData = "com.dortarex.MobiShield.NetTraffic.Update_NetTrafficData";

	@Override
	public void onReceive(Context context, Intent intent) {
		m_context = context;
		// An all-zero baseline means the static state is fresh in this process, so the last-seen
		// counters are restored from preferences. If every counter really is zero, this simply
		// reloads zeros again.
		if(0 == m_arrBytes[0] && 0 == m_arrBytes[1] && 0 == m_arrBytes[2] && 0 == m_arrBytes[3])
		{
			m_arrBytes[0] = CommonFunc.GetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_MOBILE_RX_SYS, 
					CommonDefine.PREF_NAME, 0);
			m_arrBytes[1] = CommonFunc.GetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_MOBILE_TX_SYS, 
					CommonDefine.PREF_NAME, 0);
			m_arrBytes[2] = CommonFunc.GetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_WIFI_RX_SYS, 
					CommonDefine.PREF_NAME, 0);
			m_arrBytes[3] = CommonFunc.GetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_WIFI_TX_SYS, 
					CommonDefine.PREF_NAME, 0);
		}

		// Restores the counted day the same way; 0 is treated as "not loaded".
		if(0 == m_lCurDate)
		{
			m_lCurDate = CommonFunc.GetLongPreferences(m_context, CommonDefine.PREF_KEY_CURRENT_DAY, 
					CommonDefine.PREF_NAME, 0);
		}

		// Other actions only do the loading above and start no work.
		if(intent.getAction().equals("com.dortarex.MobiShield.NetTraffic")){
			// 读流量监控开关
			boolean bEnable = CommonFunc.GetBooleanPreferences(context, CommonDefine.PREF_KEY_ENABLE_TRAFFIC_MONITOR, 
					CommonDefine.PREF_NAME, true);
			if(bEnable)
			{
				// Counter reading and database access run on a separate thread, not on the thread
				// that called onReceive.
				ThreadGetTrafficData threadGetTrafficData = new ThreadGetTrafficData();
				threadGetTrafficData.start();
			}
		}
	}

	/**
	 * 每次定能器到达时间会自动启动的一个Thread
	 */
	private class ThreadGetTrafficData extends Thread {

		/**
		 * 每次定能器到达时间会自动启动的一个Thread里面的run函数
		 */
		public void run() {
			try {
				boolean bNeedCheck = false;

				int iSDK = CommonFunc.GetSDKVersion();

				long lTodayMobileRx = 0;
				long lTodayMobileTx = 0;
				long lTodayWifiRx = 0;
				long lTodayWifiTx = 0;

				// Devices below FROYO use the _15 counter class; all others use _20.
				if (iSDK < Build.VERSION_CODES.FROYO) {
					lTodayMobileRx = NetTrafficCounter_15.GetMobileRxBytes(NetTrafficCounter_15.GetCell());
					lTodayMobileTx = NetTrafficCounter_15.GetMobileTxBytes(NetTrafficCounter_15.GetCell());
				} else {
					lTodayMobileRx = NetTrafficCounter_20.GetMobileRxBytes(NetTrafficCounter_20.GetCell());
					lTodayMobileTx = NetTrafficCounter_20.GetMobileTxBytes(NetTrafficCounter_20.GetCell());
				}

				if (iSDK < Build.VERSION_CODES.FROYO) {
					lTodayWifiRx = NetTrafficCounter_15.GetWifiRxBytes(NetTrafficCounter_15.GetWiFi());
					lTodayWifiTx = NetTrafficCounter_15.GetWifiTxBytes(NetTrafficCounter_15.GetWiFi());
				} else {
					lTodayWifiRx = NetTrafficCounter_20.GetWifiRxBytes(NetTrafficCounter_20.GetWiFi());
					lTodayWifiTx = NetTrafficCounter_20.GetWifiTxBytes(NetTrafficCounter_20.GetWiFi());
				}

				// Formatting the time as yyyy-MM-dd and parsing it back drops the time of day. For
				// example, 14:30 on a day becomes 00:00 local time on that day, which serves as
				// the database key and the day marker.
				long lCurTime = Calendar.getInstance().getTimeInMillis();

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				String strDate = dateFormat.format(lCurTime);
				long lDate = dateFormat.parse(strDate).getTime();
				// On the same day with all four counters unchanged, the method returns before any
				// database, preference or Handler work, so no broadcast is sent.
				if (m_lCurDate == lDate && m_arrBytes[0] == lTodayMobileRx
						&& m_arrBytes[1] == lTodayMobileTx
						&& m_arrBytes[2] == lTodayWifiRx
						&& m_arrBytes[3] == lTodayWifiTx) {
					return;
				}

				// 计数器变小（如重启后清零）时，以当前值作为增加量
				if (lTodayMobileRx < m_arrBytes[0])
					m_arrDelta[0] = lTodayMobileRx;
				else
					m_arrDelta[0] = lTodayMobileRx - m_arrBytes[0];

				// Same rule as the one above. For example, a last value of 5000 and a current
				// value of 7000 give a delta of 2000, while a current value of 1200 (counter
				// reset) gives a delta of 1200.
				if (lTodayMobileTx < m_arrBytes[1])
					m_arrDelta[1] = lTodayMobileTx;
				else
					m_arrDelta[1] = lTodayMobileTx - m_arrBytes[1];

				if (lTodayWifiRx < m_arrBytes[2])
					m_arrDelta[2] = lTodayWifiRx;
				else
					m_arrDelta[2] = lTodayWifiRx - m_arrBytes[2];

				if (lTodayWifiTx < m_arrBytes[3])
					m_arrDelta[3] = lTodayWifiTx;
				else
					m_arrDelta[3] = lTodayWifiTx - m_arrBytes[3];

				// 增加或修改记录
				DBAdapter dbNetTraffic = new DBAdapter(m_context);
				dbNetTraffic.OpenDB();

				DayNetTrafficItem dataItem = dbNetTraffic
						.GetDayNetTraffic(lDate);
				// A new row for the date gets the deltas added to a fresh item and is inserted,
				// leaving bNeedCheck false. An existing row is incremented, updated, and
				// bNeedCheck is set true.
				if (dataItem == null) {
					dataItem = new DayNetTrafficItem();
					dataItem.SetDateTime(lDate);
					dataItem.SetMobileRxBytes(dataItem.GetMobileRxBytes()
							+ m_arrDelta[0]); // 当前网络流量加上上一次的的增加量
					dataItem.SetMobileTxBytes(dataItem.GetMobileTxBytes()
							+ m_arrDelta[1]); // 当前网络流量加上上一次的的增加量
					dataItem.SetWifiRxBytes(dataItem.GetWifiRxBytes()
							+ m_arrDelta[2]); // 当前网络流量加上上一次的的增加量
					dataItem.SetWifiTxBytes(dataItem.GetWifiTxBytes()
							+ m_arrDelta[3]); // 当前网络流量加上上一次的的增加量
					dbNetTraffic.InsertDayNetTraffic(dataItem);
				} else {
					dataItem.SetMobileRxBytes(dataItem.GetMobileRxBytes()
							+ m_arrDelta[0]); // 当前网络流量加上上一次的的增加量
					dataItem.SetMobileTxBytes(dataItem.GetMobileTxBytes()
							+ m_arrDelta[1]); // 当前网络流量加上上一次的的增加量
					dataItem.SetWifiRxBytes(dataItem.GetWifiRxBytes()
							+ m_arrDelta[2]); // 当前网络流量加上上一次的的增加量
					dataItem.SetWifiTxBytes(dataItem.GetWifiTxBytes()
							+ m_arrDelta[3]); // 当前网络流量加上上一次的的增加量
					dbNetTraffic.UpdateDayNetTraffic(dataItem);
					bNeedCheck = true;
				}

				// The current counters become the baseline both in memory and in preferences, so
				// the next run or a restarted process measures deltas from here.
				m_arrBytes[0] = lTodayMobileRx;
				m_arrBytes[1] = lTodayMobileTx;
				m_arrBytes[2] = lTodayWifiRx;
				m_arrBytes[3] = lTodayWifiTx;

				CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_MOBILE_RX_SYS,
						CommonDefine.PREF_NAME, lTodayMobileRx);
				CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_MOBILE_TX_SYS,
						CommonDefine.PREF_NAME, lTodayMobileTx);
				CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_WIFI_RX_SYS,
						CommonDefine.PREF_NAME, lTodayWifiRx);
				CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_WIFI_TX_SYS,
						CommonDefine.PREF_NAME, lTodayWifiTx);

				// 是否要清除月结流量
				// 取当前时间，月结算日
				int iSettlementDay = CommonFunc.GetIntPreferences(m_context,
						CommonDefine.PREF_KEY_SETTLEMENT_DAY, CommonDefine.PREF_NAME, 0) + 1;
				Calendar cal = Calendar.getInstance();

				int iCurYear = cal.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based; adding 1 gives 1 to 12, matching the month tests
				// below.
				int iCurMonth = cal.get(Calendar.MONTH) + 1;
				int iCurDay = cal.get(Calendar.DAY_OF_MONTH);

				// 如果4、6、9、11月没有31号，就把结算日设成30，其他月份也是一样的
				if ((4 == iCurMonth || 6 == iCurMonth || 9 == iCurMonth || 11 == iCurMonth)
						&& iSettlementDay > 30)
					iSettlementDay = 30;

				// 二月特殊处理，看这一年是不是闰年，不是就28，是就29
				// 月结算日是按月来计算的
				if (2 == iCurMonth) {
					if (0 == iCurYear % 4) {
						if (iSettlementDay > 29)
							iSettlementDay = 29;
					} else {
						if (iSettlementDay > 28)
							iSettlementDay = 28;
					}
				}
				boolean bCurrentMonthClear = false;
				// On the settlement day the month totals are zeroed only once, because the flag
				// stays true for the rest of that day. Any other day resets the flag so the next
				// settlement day clears again. This run's deltas are still added to the month
				// totals further down.
				if (iCurDay == iSettlementDay) {
					bCurrentMonthClear = CommonFunc.GetBooleanPreferences(
							m_context, CommonDefine.PREF_KEY_CURRENT_MONTH_CLEAR, CommonDefine.PREF_NAME, false);
					if (!bCurrentMonthClear) {
						CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_MONTH_MOBILE,
								CommonDefine.PREF_NAME, 0);
						CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_MONTH_WIFI,
								CommonDefine.PREF_NAME, 0);
						CommonFunc.SetBooleanPreferences(m_context, CommonDefine.PREF_KEY_CURRENT_MONTH_CLEAR,
								CommonDefine.PREF_NAME, true);
					}
				} else {
					CommonFunc.SetBooleanPreferences(m_context, CommonDefine.PREF_KEY_CURRENT_MONTH_CLEAR,
							CommonDefine.PREF_NAME, false);
				}

				// 保存当天日期，清除今日的数据后再进行统计
				if (m_lCurDate != lDate) {
					m_lCurDate = lDate;
					CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_CURRENT_DAY,
							CommonDefine.PREF_NAME, m_lCurDate);
					CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_MOBILE,
							CommonDefine.PREF_NAME, 0);
					CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_WIFI,
							CommonDefine.PREF_NAME, 0);

					// This runs only when the new date's row already existed. The today values are
					// reseeded from that row's totals minus this run's deltas, because the deltas
					// are added back further down.
					if (bNeedCheck) {
						// 先取得存储器中的今日移动流量和WIFI流量
						long lTodayMobile = CommonFunc.GetLongPreferences(
								m_context, CommonDefine.PREF_KEY_TODAY_MOBILE, CommonDefine.PREF_NAME, 0);
						long lTodayWifi = CommonFunc.GetLongPreferences(
								m_context, CommonDefine.PREF_KEY_TODAY_WIFI, CommonDefine.PREF_NAME, 0);

						if (0 == lTodayMobile)
							CommonFunc.SetLongPreferences(
									m_context,
									CommonDefine.PREF_KEY_TODAY_MOBILE,
									CommonDefine.PREF_NAME,
									(dataItem.GetMobileRxBytes() + dataItem
											.GetMobileTxBytes() - m_arrDelta[0] - m_arrDelta[1]));
						if (0 == lTodayWifi)
							CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_WIFI,
									CommonDefine.PREF_NAME,
									(dataItem.GetWifiRxBytes() + dataItem
											.GetWifiTxBytes() - m_arrDelta[2] - m_arrDelta[3]));

						// 月流量
						long lMonthMobile = CommonFunc.GetLongPreferences(
								m_context, CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, 0);
						long lMonthWifi = CommonFunc.GetLongPreferences(
								m_context, CommonDefine.PREF_KEY_MONTH_WIFI, CommonDefine.PREF_NAME, 0);

						// The month totals are rebuilt from the database minus this run's deltas,
						// for the same reason: the deltas are re-added below.
						long lMonthSync = dbNetTraffic.GetMonthMobileTraffic()
								- m_arrDelta[0] - m_arrDelta[1];
						CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_MONTH_MOBILE,
								CommonDefine.PREF_NAME, lMonthSync);

						lMonthSync = dbNetTraffic.GetMonthWifiTraffic()
								- m_arrDelta[2] - m_arrDelta[3];
						CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_MONTH_WIFI,
								CommonDefine.PREF_NAME, lMonthSync);
					}
				}

				// 更新统计的数据
				long lTodayMobile = CommonFunc.GetLongPreferences(m_context,
						CommonDefine.PREF_KEY_TODAY_MOBILE, CommonDefine.PREF_NAME, 0);
				long lTodayWifi = CommonFunc.GetLongPreferences(m_context,
						CommonDefine.PREF_KEY_TODAY_WIFI, CommonDefine.PREF_NAME, 0);

				// The today total is the stored value plus the receive and send deltas. For
				// example, stored 10,000 with deltas of 300 and 200 gives 10,500.
				m_lTodayMobile = m_arrDelta[0] + lTodayMobile + m_arrDelta[1];
				m_lTodayWifi = m_arrDelta[2] + lTodayWifi + m_arrDelta[3];

				CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_MOBILE,
						CommonDefine.PREF_NAME, m_lTodayMobile);
				CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_TODAY_WIFI,
						CommonDefine.PREF_NAME, m_lTodayWifi);

				// 月流量
				long lMonthMobile = CommonFunc.GetLongPreferences(m_context,
						CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, 0);
				long lMonthWifi = CommonFunc.GetLongPreferences(m_context,
						CommonDefine.PREF_KEY_MONTH_WIFI, CommonDefine.PREF_NAME, 0);

				// The month totals are built the same way; the values written to preferences below
				// equal these fields.
				m_lMonthMobile = m_arrDelta[0] + lMonthMobile + m_arrDelta[1];
				m_lMonthWifi = m_arrDelta[2] + lMonthWifi + m_arrDelta[3];

				CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_MONTH_MOBILE,
						CommonDefine.PREF_NAME, m_arrDelta[0] + lMonthMobile
								+ m_arrDelta[1]);
				CommonFunc.SetLongPreferences(m_context, CommonDefine.PREF_KEY_MONTH_WIFI,
						CommonDefine.PREF_NAME, m_arrDelta[2] + lMonthWifi
								+ m_arrDelta[3]);

				dbNetTraffic.CloseDB();
				// The Handler processes message 0 on its own thread once the fields above are set.
				handler.sendEmptyMessage(0);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created without a Looper argument, so it is bound to the Looper of the thread that
	 * constructs this receiver instance.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {

				// The over-limit warnings default to off; when off, only the broadcast below is
				// sent.
				boolean bEnable = CommonFunc.GetBooleanPreferences(m_context, 
						CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, false);
				int iMonthLimit = CommonFunc.GetIntPreferences(m_context, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, 
						CommonDefine.PREF_NAME, 0);
				
				int iMonthWarning = CommonFunc.GetIntPreferences(m_context, CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING,
						CommonDefine.PREF_NAME, 0);
				if (iMonthWarning > 0 && bEnable) {
					// The warning is a percentage of the monthly limit in MB. For example, a limit
					// of 500 and a warning of 80 give 500*1024*1024/100 = 5,242,880, times 80 =
					// 419,430,400 bytes. The long cast keeps the multiplication from overflowing
					// an int.
					long lMonthWarning = (long) iMonthLimit * 1024 * 1024 / 100 *iMonthWarning;
					// Only mobile traffic is compared; Wi-Fi never triggers a warning.
					if (m_lMonthMobile >= lMonthWarning) {
						Intent intent = new Intent(m_context,
								ActivityNetTrafficMonitor.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// Distinct ids, 20001 here and 20002 for the day notice, are passed so the
						// month and day notices are kept apart.
						CommonFunc.ShowNotification(m_context,
								m_context.getString(R.string.MOBIIMORE),
								m_context.getString(R.string.MONTH_OVER),
								R.drawable.mobiimore, 20001, intent);
					}
				}

				int iDayWarning = CommonFunc.GetIntPreferences(m_context,
						CommonDefine.PREF_KEY_DAY_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
				if (iDayWarning > 0 && bEnable) {
					// The daily warning is given in MB. For example, 50 becomes 52,428,800 bytes,
					// again compared only against mobile traffic.
					if (m_lTodayMobile >= (long) iDayWarning * 1024 * 1024) {
						Intent intent = new Intent(m_context,
								ActivityNetTrafficMonitor.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						CommonFunc.ShowNotification(m_context,
								m_context.getString(R.string.MOBIIMORE),
								m_context.getString(R.string.DAY_OVER),
								R.drawable.mobiimore, 20002, intent);

					}
				}

				// Sent on every message 0, whether or not a warning was shown, using the keys
				// todaymobile, todaywifi, monthmobile and monthwifi.
				Intent intent = new Intent(m_strUpdateNetTrafficData);
				Bundle bundle = new Bundle();
				bundle.putLong("todaymobile", m_lTodayMobile);
				bundle.putLong("todaywifi", m_lTodayWifi);
				bundle.putLong("monthmobile", m_lMonthMobile);
				bundle.putLong("monthwifi", m_lMonthWifi);
				intent.putExtras(bundle);
				m_context.sendBroadcast(intent);
			}
			}
		}
	};
}
