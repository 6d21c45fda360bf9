/*
 * Home screen showing income, expense and balance totals and routing to the other screens.
 * onCreate looks up the views and then gives each clickable one its own listener instance. Each
 * instance switches on the clicked view's id to choose the activity to start. The totals are
 * recomputed in onResume, so they reflect records added, deleted or changed on screens opened from
 * here.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ActivityHome extends Activity {
	private LinearLayout m_btnFeedBack;
	private LinearLayout m_btnBlogs;
	private LinearLayout m_btnCheckStock;
	private TextView income_Text,expenses_Text,balance_Text;
	private TextView m_btnIncomeAdd,m_btnIncomeHistory,m_btnExpensesAdd,m_btnExpensesHistory,
	m_btnFeedBackHistory;

	/**
	 * Opened and closed only within onResume.
	 */
	final DBAdapter myDBHelper = new DBAdapter(this);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainactivity);
        
        // Views must be looked up before listeners are attached to them, hence this order.
        initViews();
        addViewsListener();
    }
    
    /**
     * 初始化控件
     */
    private void initViews() {
    	income_Text = (TextView) findViewById(R.id.txt_Income_Funds);
    	expenses_Text = (TextView) findViewById(R.id.txt_Expenses_Funds);
    	balance_Text = (TextView) findViewById(R.id.txt_Balance_Funds);
    	
    	m_btnIncomeAdd = (TextView) findViewById(R.id.btn_Income_Add);
    	m_btnIncomeHistory = (TextView) findViewById(R.id.btn_Income_History);
    	m_btnExpensesAdd = (TextView) findViewById(R.id.btn_Expenses_Add);
    	m_btnExpensesHistory = (TextView) findViewById(R.id.btn_Expenses_History);
    	m_btnFeedBackHistory = (TextView) findViewById(R.id.btn_FeedBack_History);
    	m_btnFeedBack = (LinearLayout)findViewById(R.id.Ll_FeedBack);
    	m_btnCheckStock = (LinearLayout)findViewById(R.id.Ll_Check_Stock);
    	m_btnBlogs = (LinearLayout)findViewById(R.id.Ll_Blogs);
    }
    
    /**
     * 为组件绑定监听器
     */
    private void addViewsListener() {
    	m_btnIncomeAdd.setOnClickListener(new textViewOnClickListener());
    	m_btnIncomeHistory.setOnClickListener(new textViewOnClickListener());
    	m_btnExpensesAdd.setOnClickListener(new textViewOnClickListener());
    	m_btnExpensesHistory.setOnClickListener(new textViewOnClickListener());
    	m_btnFeedBackHistory.setOnClickListener(new textViewOnClickListener());
    	m_btnFeedBack.setOnClickListener(new textViewOnClickListener());
    	m_btnCheckStock.setOnClickListener(new textViewOnClickListener());
    	m_btnBlogs.setOnClickListener(new textViewOnClickListener());
    }
    
    @Override
    protected void onResume() {
    	myDBHelper.OpenDB();
    	// Pattern 0.00 prints exactly two decimals: income 1234.5 and expenses 200 show 1234.50,
    	// 200.00 and a balance of 1034.50, each followed by the currency string.
    	DecimalFormat  df   = new DecimalFormat("0.00");
    	double income_count = myDBHelper.GetIncomeCount();
    	double expenses_count = myDBHelper.GetExpensesCount();

    	income_Text.setText(df.format(income_count)+getString(R.string.YUAN));
    	expenses_Text.setText(df.format(expenses_count)+getString(R.string.YUAN));
    	// Balance is income minus expenses and carries a minus sign when negative, e.g. income 50
    	// and expenses 80 show -30.00.
    	balance_Text.setText(df.format(income_count-expenses_count)+getString(R.string.YUAN));
    	myDBHelper.CloseDB();
    	super.onResume();
    }
    
    /**
     * Stateless dispatcher keyed on view id; the expense history entry opens the list screen,
     * which in turn opens the single-record screen. Ids not handled by the switch are ignored.
     */
    private final class textViewOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_Income_Add:
				startActivity(new Intent(ActivityHome.this, ActivityInCome.class));
				break;
			case R.id.btn_Income_History:
				startActivity(new Intent(ActivityHome.this,ActivityInComeHis.class));
				break;
			case R.id.btn_Expenses_Add:
				startActivity(new Intent(ActivityHome.this,ActivityExpenses.class));
				break;
			case R.id.btn_Expenses_History:
				startActivity(new Intent(ActivityHome.this,ActivityExpensesHisItem.class));
				break;
			case R.id.Ll_FeedBack:
				startActivity(new Intent(ActivityHome.this,ActivityDayBack.class));
				break;
			case R.id.btn_FeedBack_History:
				startActivity(new Intent(ActivityHome.this,ActivityDayBackHisItem.class));
				break;
			case R.id.Ll_Check_Stock:
				startActivity(new Intent(ActivityHome.this,ActivityCheckStock.class));
				break;
			case R.id.Ll_Blogs:
				startActivity(new Intent(ActivityHome.this,ActivityNotes.class));
				break;

			default:
				break;
			}
		}
    }
}
