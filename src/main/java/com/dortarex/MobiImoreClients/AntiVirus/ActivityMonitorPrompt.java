/*
 * Shows the real-time monitor's alert for one detected virus, built from the intent extras:
 * database row id, package name, file name, file path and virus name. An empty package name means
 * a plain file, which picks both the message text and what the confirm button does. The database
 * helper is opened in onCreate and closed in onDestroy, so the button handlers can use it at any
 * time in between.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;
import com.dortarex.MobiImoreClients.R;

//实时监控发现病毒弹出提示框
public class ActivityMonitorPrompt extends Activity 
{
	private Button butuninstall;
	private Button butcancel;
	private TextView textview;
	private DBAdapter mDbHelper;
	/**
	 * These defaults apply only when the intent carries no extras at all.
	 */
	private long lVirusRowID = 0;
	private String pkgname = "";
	private String filename = "";
	private String filepath = "";
	private boolean isPKG = false;
	private String m_strVirusName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Window window =this.getWindow();
		window.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.monitor_tip);
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.mobiimore); 
		
        mDbHelper = new DBAdapter(this);
 	    // Kept open for the activity's whole life; onDestroy closes it.
 	    mDbHelper.OpenDB();
 	    
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			lVirusRowID 	= extras.getLong("Mobi_VirusRowID");
			pkgname 		= extras.getString("Mobi_pakgname");
			filename 		= extras.getString("Mobi_filename");
			filepath 		= extras.getString("Mobi_filepath");
			m_strVirusName 	= extras.getString("Mobi_virusname");
		}

 	    textview 	= (TextView)findViewById(R.id.prompt_Text);
 	    butuninstall= (Button)findViewById(R.id.uninstallok);
 	    butcancel 	= (Button)findViewById(R.id.ignor_cancel);
 	    
 	    String text;
 	    
 	    //根据文件是包还是文件区分提示语
 	    if(pkgname.equals(""))
 	    {
 	    	//不是包名
 	    	text = String.format(getString(R.string.MonitorFtip), filename, m_strVirusName);
 	    	isPKG = false;
 	    }
 	    else
		{
 	    	//是包名
 	    	text = String.format(getString(R.string.Monitortip), filename, m_strVirusName);
 	    	isPKG = true;
		}
 	    
		textview.setText(text);
		
		butuninstall.setOnClickListener(
			new View.OnClickListener()
			{  
				public void onClick(View v) 
				{  
					// For a package, the record is marked deleted (flag 1) before the uninstall is
					// started. For a file, the file is deleted and the result is shown in a
					// dialog, whose OK closes the prompt.
					if(isPKG)
					{
						//标记病毒记录为已删除，并卸载该包
						mDbHelper.updateisdeletebyid(lVirusRowID, 1);
						// The record is updated first, then the uninstall is handed to CommonFunc
						// with the package name.
						CommonFunc.UninstallPackage(ActivityMonitorPrompt.this, pkgname);
					}
					else
					{
						//如果不是包，则为文件，只要删除文件即可
						String strTips;
						// The delete result only chooses between the success and failure messages;
						// both name the file.
						boolean bDelRet = CommonFunc.DeleteFile(filepath);
						if(bDelRet)
							strTips = String.format(getString(R.string.delete_success), filename);
						else
							strTips = String.format(getString(R.string.delete_fail), filename);
							
						AlertDialog dlgtip = new AlertDialog.Builder(ActivityMonitorPrompt.this)
							.setTitle(getString(R.string.INFORMATION))// 设置对话框标题
							.setMessage(strTips)// 设置显示内容
							.setPositiveButton(R.string.OK,// 添加肯定按钮
								new DialogInterface.OnClickListener()
								{
									//点击后的相应事件
									public void onClick(DialogInterface dialog, int which) 
									{
										// The prompt is closed only after the user confirms the
										// result dialog, so it stays open while the dialog shows.
										ActivityMonitorPrompt.this.finish();
									}
								}).create();//创建对话框
							dlgtip.show();
					}
					
					// The package branch closes the prompt at once.
					if(isPKG)
						ActivityMonitorPrompt.this.finish();
				}
			});
		
		butcancel.setOnClickListener(
				new View.OnClickListener(){
				   // Ignoring closes the prompt without touching the database record or the file.
				   public void onClick(View v) 
				   {
					   //销毁此Activity
					   ActivityMonitorPrompt.this.finish();
				   }
				
			});
	}
	
	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();
		// Closes the handle opened in onCreate once the activity is being destroyed.
		mDbHelper.CloseDB();
	}
}
