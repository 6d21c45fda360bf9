/*
 * Lists every stored expense record with its item name, date and upload state, and opens the
 * detail screen for a tapped row. The records are reloaded from the database in onResume. This
 * makes deletions or uploads done on the detail screen visible when the user returns. The adapter
 * indexes the loaded array by row position, and the click listener passes that row's expense id as
 * the extra "id".
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 支出历史列表
 * 
 */
public class ActivityExpensesHisItem extends Activity {
	private ListView mListView;
	private MyAdapter mMyAdapter;
	private ImageButton m_Btn_Title;
	private TextView m_Title, m_MobiSafe;
	private ImageView m_logo_image;

	final DBAdapter myDBHelper = new DBAdapter(this);
	/**
	 * Filled in onResume; the adapter and the click listener both index it by list position.
	 */
	private ExpensesSQLItem[] expensesSQLItems = null;
	String[] paths =null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 绑定Layout里面的ListView
		setContentView(R.layout.mylistviewad);
		// 设置标题栏资源
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		// 实例化一个MyAdapter;
		mMyAdapter = new MyAdapter();

		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);
		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);
		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(getString(R.string.HISTORY_EXPENSES));
		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.mylistview);
		// A transparent cache colour hint lets scrolling draw over the window's white background.
		mListView.setCacheColorHint(0);
		
		// 设置ListView项打开对应程序
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent();
				// The detail screen reads this with getInt("id") and loads the expense by it.
				intent.putExtra("id", expensesSQLItems[position].m_ExpensesID);
				intent.setClass(ActivityExpensesHisItem.this,
						ActivityExpensesHis.class);
				startActivity(intent);
			}

		});
	}

	@Override
	protected void onResume() {

		// Reloading here rather than in onCreate picks up rows deleted or marked uploaded while
		// the detail screen was open.
		myDBHelper.OpenDB();
		expensesSQLItems = myDBHelper.GetALLExpenses();
		myDBHelper.CloseDB();
		mMyAdapter.notifyDataSetChanged();
		// The adapter is attached only after the array is loaded, because getCount reads its
		// length.
		mListView.setAdapter(mMyAdapter);

		super.onResume();
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Yields the array length in both branches; an empty array gives 0 rows.
			return (expensesSQLItems.length != 0 ? expensesSQLItems.length : 0);
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId both return the position; row data is taken by position from
			// expensesSQLItems instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row view is inflated on every call and convertView is not reused, so each row
			// starts with both state labels as the layout defines them and only one is made
			// visible below.
			View view = getLayoutInflater().inflate(R.layout.twotext, parent,
					false);
			ViewHolder holder = new ViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.imgFunc);
			holder.stateredText = (TextView) view.findViewById(R.id.state_textred);
			holder.stateblueText = (TextView) view.findViewById(R.id.state_textblue);
			holder.textview = (TextView) view.findViewById(R.id.txtFunc);
			holder.textview2 = (TextView) view.findViewById(R.id.txtCaption);
			view.setTag(holder);

			TextView titleView = holder.textview;
			TextView captionView = holder.textview2;
			ImageView iconView = holder.iconView;

			// The item name is looked up per row from the expense's data id, opening and closing
			// the database for each row.
			myDBHelper.OpenDB();
			String itemid = expensesSQLItems[position].m_ExpensesDataID;
			ItemSQLItem itemSQLItem = myDBHelper.GetALLItemByDataID(itemid);
			myDBHelper.CloseDB();

			titleView.setText(itemSQLItem.m_ItemName);

			iconView.setImageDrawable(getResources().getDrawable(
					R.drawable.expenses_his));

			captionView.setText(expensesSQLItems[position].m_ExpensesDate);
			// State 1 shows the red not-uploaded label; any other value shows the blue uploaded
			// label, matching the detail screen, which writes 0 after upload.
			if (expensesSQLItems[position].m_ExpensesState == 1) {
				holder.stateredText.setVisibility(View.VISIBLE);
				holder.stateredText.setText(R.string.HAVE_NOT_UPDATE);
			} else {
				holder.stateblueText.setVisibility(View.VISIBLE);
				holder.stateblueText.setText(R.string.HAVE_BEEN_UPDATE);
			}
			return view;
		}

	}

	/**
	 * Holds one row's looked-up views; it is set as the view's tag, and getView fills the row
	 * through the holder's fields.
	 */
	private class ViewHolder {
		ImageView iconView;
		TextView textview, textview2, stateredText, stateblueText;
	}

}
