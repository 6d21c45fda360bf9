/*
 * Lists day-back expense records loaded from the local SQLite database. Each row shows a fixed
 * icon, the record's date and a red or blue status label, and tapping a row opens
 * ActivityDayBackHis for that record. onCreate sets up the custom title bar and the click
 * listener. onResume loads the records and attaches the adapter. Both the adapter and the click
 * listener index the same dayExpensesSQLItems array by list position.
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

public class ActivityDayBackHisItem extends Activity {

	// Layout
	private ListView mListView;
	private MyAdapter mMyAdapter;
	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	private ImageButton m_Btn_Title;

	// DB
	final DBAdapter myDBHelper = new DBAdapter(this);

	// DB
	private DayExpensesSQLItem[] dayExpensesSQLItems = null;

	String[] paths = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView adds content, and
		// setFeatureInt can only supply the title layout after that.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mylistviewad);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);

		// Listview Content
		mMyAdapter = new MyAdapter();

		// Title bar
		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);
		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);
		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(getString(R.string.DAYBACK_HIS));

		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);

		// item click
		mListView = (ListView) findViewById(R.id.mylistview);
		// A transparent cache colour hint keeps the list from painting its default background over
		// the white window while scrolling.
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent i = new Intent();

				// The record's own database id is passed on, not the list position.
				i.putExtra("id",
						dayExpensesSQLItems[position].m_DayExpensesID);
				i.setClass(ActivityDayBackHisItem.this, ActivityDayBackHis.class);
				startActivity(i);

			}
		});

	}

	@Override
	protected void onResume() {

		// Get data in the SQLite
		myDBHelper.OpenDB();
		// Reloading on every resume means a record whose state changed on the detail screen shows
		// its new label on return.
		dayExpensesSQLItems = myDBHelper.GetALLDayBack();
		myDBHelper.CloseDB();

		mMyAdapter.notifyDataSetChanged();
		// The adapter is attached only after the array is filled, because getCount reads its
		// length.
		mListView.setAdapter(mMyAdapter);
		super.onResume();
	}

	private class ViewHolder {
		ImageView iconView;
		TextView stateredText;
		TextView stateblueText;
		TextView textview;

	}

	// Get data
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dayExpensesSQLItems.length != 0 ? dayExpensesSQLItems.length
					: 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a record, since the click listener reads the array
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call, so both status labels start in their layout
			// default and only one is made visible below.
			convertView = getLayoutInflater().inflate(
					R.layout.historylistitem, parent, false);

			ViewHolder holder = new ViewHolder();

			holder.iconView = (ImageView) convertView
					.findViewById(R.id.history_imgFunc);
			holder.stateredText = (TextView) convertView
					.findViewById(R.id.history_state_textred);
			holder.stateblueText = (TextView) convertView
					.findViewById(R.id.history_state_textblue);
			holder.textview = (TextView) convertView
					.findViewById(R.id.history_txtCaption);

			convertView.setTag(holder);

			TextView textView = holder.textview;
			ImageView iconView = holder.iconView;

			myDBHelper.OpenDB();

			// image
			iconView.setImageDrawable(getResources().getDrawable(
					R.drawable.day_back));

			// Text
			textView.setText(dayExpensesSQLItems[position].m_DayExpensesDate);

			// State: 1 means not yet updated
			int nState = dayExpensesSQLItems[position].m_DayExpensesState;
			// Only state 1 gets the red not-updated label; any other value, such as 0 or 2, gets
			// the blue updated label.
			if (nState == 1) {
				holder.stateredText.setVisibility(View.VISIBLE);
				holder.stateredText.setText(R.string.HAVE_NOT_UPDATE);
			} else {
				holder.stateblueText.setVisibility(View.VISIBLE);
				holder.stateblueText.setText(R.string.HAVE_BEEN_UPDATE);
			}
			myDBHelper.CloseDB();

			return convertView;
		}
	}

}
