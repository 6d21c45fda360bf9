/*
 * Shows a titled message with one or two buttons, set up wholly from the intent extras Title,
 * Content, BtnCnt and opentype. With no extras the counts stay 0, giving the one-button layout and
 * a null title.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.R;

public class ActivitySimpleAlert extends Activity
{
	private TextView m_textContent;
	private Button m_btnOK;
	private Button m_btnCancel;
	private String m_strTitle;
	private String m_strContent;
	private int m_iBtnCnt;
    private int m_iOpenType;
    
    private View.OnClickListener OnClickOKBtn = new View.OnClickListener() 
    {
    	public void onClick(View arg0) 
    	{
    		// An opentype of 1 opens the virus log before this alert finishes; any other value
    		// only closes it.
    		if (1 == m_iOpenType)
    		{
	    		Intent intent = new Intent(ActivitySimpleAlert.this, ActivityVirusLog.class);
			    startActivity(intent);
    		}
    		ActivitySimpleAlert.this.finish();
    	}
    };
    
    private View.OnClickListener OnClickCancelBtn = new View.OnClickListener() 
    {
    	public void onClick(View arg0) 
    	{
    		ActivitySimpleAlert.this.finish();
    	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	Bundle bundle=getIntent().getExtras();
    	
        if(bundle != null)
        {
        	m_strTitle = bundle.getString("Title");
        	m_strContent = bundle.getString("Content");
        	m_iBtnCnt = bundle.getInt("BtnCnt"); 
        	m_iOpenType = bundle.getInt("opentype");
        }
        
        Window window = getWindow();  
        // The left-icon feature must be requested before setContentView, and its drawable can be
        // set only after the content view exists, hence this order.
        window.requestFeature(Window.FEATURE_LEFT_ICON);  
        
        // Only a BtnCnt of exactly 2 picks the two-button layout and wires Cancel; for any other
        // count m_btnCancel stays null.
        if (2 == m_iBtnCnt)
        	setContentView(R.layout.simplealerttwobtn);
        else
        	setContentView(R.layout.simplealert);
        window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.mobiimore);  

        setTitle(m_strTitle);

        m_textContent = (TextView)findViewById(R.id.txtViewContent);
        m_textContent.setText(m_strContent);
        
        m_btnOK = (Button)findViewById(R.id.btnOK);
        m_btnOK.setOnClickListener(OnClickOKBtn);
        
        if (2 == m_iBtnCnt)
        {
	        m_btnCancel = (Button)findViewById(R.id.btnCancel);
	        m_btnCancel.setOnClickListener(OnClickCancelBtn);
        }
    }
}
