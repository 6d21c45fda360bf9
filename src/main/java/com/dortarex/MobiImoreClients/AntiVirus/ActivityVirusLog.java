/*
 * Lists the virus log from the database and lets the user act on one entry. renderListView queries
 * all rows and binds them through logCursorAdapter, which turns the stored scan time into a
 * relative label and the isdelete state into an icon. A row click copies that row's details into
 * the fields below, then offers delete, trust or details. The delete and trust confirmations write
 * the new isdelete state by selectid and reload the list. The options menu clears the whole log or
 * leaves; the database is opened in onCreate and closed in onDestroy.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;
import com.dortarex.MobiImoreClients.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class ActivityVirusLog extends ListActivity 
{
	private DBAdapter mDbHelper;
    private ImageView m_logo_image;
    private TextView m_MobiSafe;
    private TextView m_Title;
    private ImageButton m_Btn_Title;
    private Cursor mlistCursor=null;
    /**
     * Row id of the last clicked entry; 0 means none, and then the delete and trust actions show a
     * warning instead of acting.
     */
    private long selectid = 0;
    private TextView pathview;
    private TextView Virtusview;
    private String filepath = "";
    private String virtusname = "";
    private String filename = "";
    private String filetype = "";
    private String pakname = "";
    /**
     * isdelete state of the clicked row: 0 not dealt with, 1 deleted, 2 trusted, matching the
     * icons chosen in logCursorAdapter.
     */
    private int m_iVirusFlag = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // A custom title must be requested before setContentView, and its layout is set after it.
        // The shared title bar's logo, product text and button are then hidden so that only the
        // log title shows.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.virtuslog);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar); 
        
        getWindow().setBackgroundDrawableResource(R.color.white);
       
        
        m_logo_image = (ImageView)findViewById(R.id.imgLogo);
        m_logo_image.setVisibility(View.GONE);
        m_MobiSafe = (TextView)findViewById(R.id.txtMobiSafe);
        m_MobiSafe.setVisibility(View.GONE);
        m_Title = (TextView)findViewById(R.id.txtTitle);
        m_Title.setVisibility(View.VISIBLE);
        m_Title.setText(R.string.VIEW_LOG);
        m_Btn_Title = (ImageButton)findViewById(R.id.imgbtnTitlebar);
        m_Btn_Title.setVisibility(View.GONE);

        mDbHelper=new DBAdapter(this);
        mDbHelper.OpenDB();
        
        renderListView();
    }
    
    private void renderListView() 
	{
		// Called again after every state change so the list matches the database;
		// startManagingCursor ties each new cursor to this activity's lifecycle.
		mlistCursor = mDbHelper.getAllVirtuslist();
		if (mlistCursor != null){
			startManagingCursor(mlistCursor);
			// from and to are parallel arrays: the column at index i fills the view at index i,
			// which bindView relies on.
			String[] from = new String[] {"filename", "scantime", "isdelete"};
			int[] to = new int[] {R.id.filename,R.id.scantime, R.id.dealtype};
			
            logCursorAdapter logAdapter = 
                new logCursorAdapter(this, R.layout.virtuslog_row, mlistCursor, from, to);
            setListAdapter(logAdapter);
		}
	}  
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
	{
    	super.onListItemClick(l, v, position, id);
    	
    	selectid = id;
    	// A single-row query by id fills the detail fields used by all three actions. When it
    	// returns no rows, a warning is shown and the fields are not changed.
    	mlistCursor = mDbHelper.getlistitem(id);
    	if (mlistCursor != null) 
    	{
    		if (mlistCursor.getCount() > 0)
    		{
    			filepath = mlistCursor.getString(mlistCursor.getColumnIndex("filepath"));
    			virtusname = mlistCursor.getString(mlistCursor.getColumnIndex("virusname"));
    			filename = mlistCursor.getString(mlistCursor.getColumnIndex("filename"));
    			filetype = mlistCursor.getString(mlistCursor.getColumnIndex("filetype"));
    			pakname = mlistCursor.getString(mlistCursor.getColumnIndex("strsave1"));
    			m_iVirusFlag = mlistCursor.getInt(mlistCursor.getColumnIndex("isdelete"));
    		}
    		else
    		{
    			CommonFunc.ShowSimpleAlert(ActivityVirusLog.this, getString(R.string.WARNING), 
    					getString(R.string.listnull), -1, 1, null, null);
    		}
    		// The row cursor is closed once its values are copied; the action dialog below reads
    		// only the copied fields.
    		mlistCursor.close();
    		
           AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.profiletools))   
            .setItems(R.array.lit_edit_dialog,    
             new DialogInterface.OnClickListener() {   
                // which is the index into the lit_edit_dialog array: 0 delete, 1 trust, 2 details.
                public void onClick(DialogInterface dialog, int which) 
                {   
                   switch(which)
                   { 
                   //此处参数which即代表选择的项，你可以用switch实现多个按钮的处理，也可以用if……else…… 
                    case 0:
                	{
                		if (0 != selectid)
        				{
        					// Delete is offered only for a row not already deleted (flag 0 or 2);
        					// a row marked 1 gets no response.
        					if (1 != m_iVirusFlag)
        					{
        						// If the package name contains any of four listed system package
        						// names, only an information alert is shown and nothing is
        						// deleted. Every other row gets a two-button confirmation that
        						// runs OnClickDeleteOKBtn.
        						if (pakname.contains("com.htc.android.iqagent") || pakname.contains("com.htc.android.iqrd")
	            						|| pakname.contains("com.carrieriq.iqagent") || pakname.contains("com.htc.loggers"))
				            	{
				            		CommonFunc.ShowSimpleAlert(ActivityVirusLog.this, getString(R.string.INFORMATION), 
					            			getString(R.string.ROM_VIRUS), -1, 1, null, null);
				            	}
				            	else
				            	{
				            		CommonFunc.ShowSimpleAlert(ActivityVirusLog.this, getString(R.string.INFORMATION), 
				            			getString(R.string.prompt_deletefile), -1, 2, OnClickDeleteOKBtn, null);
        						}
        					}	           				            
        				}
                		else
                		{
                			CommonFunc.ShowSimpleAlert(ActivityVirusLog.this, getString(R.string.WARNING), 
                					getString(R.string.listnull), -1, 1, null, null);
                		}
                		
                		break;
                	}         		
                   case 1:
                	{
        					if (0 != selectid)
        					{
        						// Trust applies only to a row not yet dealt with (flag 0); deleted
        						// or trusted rows get no response.
        						if (0 == m_iVirusFlag)
        						{
    	        					CommonFunc.ShowSimpleAlert(ActivityVirusLog.this, getString(R.string.WARNING), 
    	        							getString(R.string.prompt_trustfile), -1, 2, OnClickTrustOKBtn, null);
        						}
        					}
							else
							{
								CommonFunc.ShowSimpleAlert(ActivityVirusLog.this, getString(R.string.WARNING), 
	                					getString(R.string.listnull), -1, 1, null, null);
							}
                		
                		break;
                	}
                	
                   case 2:
                   {
                       // Details show the stored file path and virus name in an inflated view, and
                       // the dialog's OK button only closes it.
                       LayoutInflater factory = LayoutInflater.from(ActivityVirusLog.this); 
                       final View detailView = factory.inflate(R.layout.log_detail,null);
                       pathview =  (TextView)detailView.findViewById(R.id.filepath);
                       Virtusview =  (TextView)detailView.findViewById(R.id.virtusname);

                       pathview.setText(filepath);
                       Virtusview.setText(virtusname);
                       AlertDialog.Builder builder= new AlertDialog.Builder(ActivityVirusLog.this);
                       builder.setTitle(getString(R.string.LOG_detail))
                           .setIcon(R.drawable.mobiimore)
                           .setView(detailView)
         				   .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
         				   {
         					public void onClick(DialogInterface dialog, int which)  
     						{
     							
     						}
     				    })
                   		.show();
         				break;
         			}  
                   
                 } 
                }
                })
            .create();
           
           dlg.show();
        } 
    }
    

    /**
     * The row is marked deleted and the list reloaded before the uninstall or file delete runs.
     * A failed file delete gives the row its state back; the mark stays if the uninstall is not
     * completed. "installpkg" rows are uninstalled by the package name from strsave1; all other
     * rows delete the file at filepath and report the result.
     */
    private DialogInterface.OnClickListener OnClickDeleteOKBtn = new DialogInterface.OnClickListener()
    {
            public void onClick(DialogInterface dialog, int which) 
            { 
                    mDbHelper.updateisdeletebyid(selectid,1);
                    renderListView();
                    if (filetype.equals("installpkg"))
                    	CommonFunc.UninstallPackage(ActivityVirusLog.this, pakname);
                    else
                    {
                    	String strTips;
                    	if (CommonFunc.DeleteFile(filepath))
                    		strTips = String.format(getString(R.string.delete_success), filename);
                    	else
                    	{
                    		strTips = String.format(getString(R.string.delete_fail), filename);
                    		// The file is still there: the row gets its state back, so delete stays offered.
                    		mDbHelper.updateisdeletebyid(selectid, m_iVirusFlag);
                    		renderListView();
                    	}
                    	
	                    CommonFunc.ShowSimpleAlert(ActivityVirusLog.this, getString(R.string.INFORMATION), 
            	   				   strTips, -1, 1, null, null);
                    }
            }
    };
    
    private DialogInterface.OnClickListener OnClickTrustOKBtn  = new DialogInterface.OnClickListener()
    {
            public void onClick(DialogInterface dialog, int which) 
            { 
            	
                    // State 2 marks the row trusted, and the reload shows it with the ignore icon.
                    mDbHelper.updateisdeletebyid(selectid,2);
                    renderListView();
            }
    };

   private class logCursorAdapter extends ResourceCursorAdapter 
	{
	            /**
	             * Minutes in one day, the unit for every time threshold below.
	             */
	            final int DAY = 24*60;

				private String[] mOriginalFrom;
	            private int[] mTo;
	         
	            /**
	             * from and to are kept as given, and bindView indexes both with the same i, so
	             * they must be of equal length.
	             */
	            public logCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	                super(context, layout, c);
	                mOriginalFrom = from;
	                mTo = to;
	            }
	         
	            @Override
	            public void bindView(View view, Context context, Cursor cursor) 
	            {
	                // Views are found per row by the ids in mTo. A TextView gets its column as
	                // text; an ImageView gets its column as an int that picks an icon.
	                View views[] = new View[mTo.length];
	                int currentIcon = 0;
	                for (int i = 0; i < views.length; i++) 
	                {
	                    views[i] = view.findViewById(mTo[i]);
	                    if (views[i] instanceof TextView) 
	                    {
	                        String value = cursor.getString(cursor.getColumnIndex(mOriginalFrom[i]));
	                        if ("scantime".equals(mOriginalFrom[i])) 
	                        {
	                            /* 
	                             * 根据时间，以友好的文字显示已经标为已知的，如“几分钟前”、“今天”、“昨天”、“一周前”
	                             */
	                            long lScanTime = Long.parseLong(value);
	                            /*
	                             *1个小时内通话的按“*分钟前”来显示
	                             *1天内通话的，按“*小时前”来显示
	                             *1天后计算 前天、前前天，其它的按“*天前”来显示
	                             *7天后的，直接显示时间
	                             */
	                            long newTime = System.currentTimeMillis();
	                            // Whole minutes since the scan, from the millisecond timestamp
	                            // stored as text. For example, 150 minutes gives 150 / 60 = 2
	                            // hours, 1500 gives yesterday, 3000 gives the day before, 5000
	                            // reaches the last branch as 5000 / 1440 = 3 days, and 10080 or
	                            // more shows the date.
	                            long distanceMinutes = (newTime -lScanTime)/(60*1000);
	                            /*
	                             * 1. n分钟之前(<60)
	                             * 2. n小时之前( < 24 )
	                             * 3. 昨天 （<48）
	                             * 4. 前天（<72）
	                             * 5. n天之前 (<7*24)
	                             * 6. 显示时间                      
	                             */
	                            if(distanceMinutes<60) 
	                            {
	                                value = distanceMinutes+" "+getString(R.string.minbefore);
	                            }
	                            else if(distanceMinutes>=60&&distanceMinutes<DAY)
	                            {
	                                value = distanceMinutes/60+" "+getString(R.string.horbefore);
	                            }
	                            else if(distanceMinutes>=DAY&&distanceMinutes<2*DAY) 
	                            {
	                                value = getString(R.string.yesterday);
	                            }
	                            else if(distanceMinutes>=2*DAY&&distanceMinutes<3*DAY) 
	                            {
	                                value = getString(R.string.lastyesday);
	                            }
	                            else if(distanceMinutes >= 7*DAY)
	                            {
	                            	// Reached at seven days (10080 minutes) or more; because it is
	                            	// tested before the final else, that branch is left with only
	                            	// 3 to 6 whole days.
	                            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	                         		value = sdf.format(new Date(lScanTime));
	                            }                        
	                            else
	                            {
	                                value = distanceMinutes/DAY+" "+getString(R.string.daybefore);
	                            }
	                        }

	                        setText((TextView) views[i], value);
	                    }
	                    
	                    if (views[i] instanceof ImageView) {
	                    	int value = cursor.getInt(cursor.getColumnIndex(mOriginalFrom[i]));
                            if ("isdelete".equals(mOriginalFrom[i])) 
                            {
	                    		// The values 0, 1 and 2 pick the not-dealt, delete and ignore
	                    		// icons; any other value leaves currentIcon at 0.
	                    		switch (value)
	                    		{
	                    		case 0:
	                    			currentIcon = R.drawable.notdeal;
	                    			break;
	                    		case 1:
	                    			currentIcon = R.drawable.delete;
	                    			break;  
	                    		case 2:
	                    			currentIcon = R.drawable.ignore;
	                    			break;  
	                            }
	                            setImageResource((ImageView) views[i], currentIcon);
	    	                }
	                    }
	                }        
	                
	                // The dealtype image is set again after the loop with the last icon chosen,
	                // which is 0 when no ImageView column was bound.
	                ImageView imgDealType = (ImageView) view.findViewById(R.id.dealtype);
	                
	                imgDealType.setImageResource(currentIcon);
	            }
	            
	            public void setText(TextView v, String text) 
	            {
	                v.setText(text);
	            }
	            
	            public void setImageResource(ImageView v, int res) 
	            {
	                v.setImageResource(res);
	            }
	}

   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
   		// Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
   		menu.add(0, 1, 0, R.string.clean)
   			.setIcon(android.R.drawable.ic_menu_delete);
   		menu.add(0, 2, 1, R.string.back)
   			.setIcon(android.R.drawable.ic_menu_revert);
		return super.onCreateOptionsMenu(menu);
   }
   
   public boolean onOptionsItemSelected(MenuItem item) 
   {
   		switch (item.getItemId()) 
   		{
   		
   			case 1:
   			{
   				AlertDialog.Builder builder1=new AlertDialog.Builder(this);
   				builder1.setTitle(getString(R.string.INFORMATION))  
   					.setIcon(android.R.drawable.ic_dialog_info);
   				builder1.setMessage(getString(R.string.cleantips));
   				
   				builder1.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
   				{
	   				public void onClick(DialogInterface dialog, int which) 
	   				{
	   					// All log rows are removed only after the user confirms, and the list is
	   					// then reloaded empty.
	   					mDbHelper.deleteallVirtuslist();
	   					
	   					renderListView();
	   				}
   				})
   				.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()  
   				{
	   				public void onClick(DialogInterface dialog, int which)  
	   				{
	   					
	   				}
   				})
   				.show();
   				break;
   			}
   			case 2:
   			{
   				finish();
   				break;	
   			}
   		}
   		// The superclass is still called after the item is handled, for every item.
   		return super.onOptionsItemSelected(item);
   }
   
   protected void onDestroy() 
   {
	   super.onDestroy();
	  // Closed after super.onDestroy; the managed list cursors came from this helper.
	  mDbHelper.CloseDB();
   }
   
  
}
