/*
 * Lists every stored income record with its date, amount and upload state, and opens
 * ActivityInComeDetails for the tapped row. The incomeSQLItems array is reloaded from DBAdapter in
 * each onResume, so an upload or a delete made on the details screen shows when the user comes
 * back. MyAdapter and the click listener both index that one array by list position.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ActivityInComeHis extends Activity {
	private ListView mListView;
	private MyAdapter mMyAdapter;

	final DBAdapter myDBHelper = new DBAdapter(this);
	/**
	 * Null until the first onResume; the adapter is attached to the list only after this array has
	 * been loaded.
	 */
	private IncomeSQLItem[] incomeSQLItems = null;
	private DecimalFormat df = new DecimalFormat("0.00");
	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	private ImageButton m_Btn_Title;
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activityincomehis);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);

		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);
		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);
		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(getString(R.string.HIS_INCOME));
		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);
		mMyAdapter = new MyAdapter();
		mListView = (ListView) findViewById(R.id.historyListView);
		// A zero cache hint and a transparent divider leave the rows with no solid background
		// while scrolling and no separator lines.
		mListView.setCacheColorHint(0);
		mListView.setDivider(new ColorDrawable(0x00000000));
		mListView.setOnItemClickListener(new itemOnClickListener());

	}

	private final class itemOnClickListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent i = new Intent();
			// Passes the database id, not the list position, as the "id" extra that the details
			// screen reads with getInt.
			i.putExtra("id", incomeSQLItems[position].m_IncomeID);
			i.setClass(ActivityInComeHis.this, ActivityInComeDetails.class);
			startActivity(i);
		}
	}

	protected void onResume() {
			// Reloads all rows each time the screen comes to the front, then attaches the adapter
			// so the list reads the new array.
			myDBHelper.OpenDB();
			incomeSQLItems = myDBHelper.GetALLIncome();
			myDBHelper.CloseDB();
			mMyAdapter.notifyDataSetChanged();
			mListView.setAdapter(mMyAdapter);

		super.onResume();
	}

	class MyAdapter extends BaseAdapter {
		public int getCount() {
			// Both branches give the array length, so an empty table gives 0 rows.
			return (incomeSQLItems.length != 0) ? incomeSQLItems.length : 0;
		}


		/**
		 * Returns the position itself rather than a record; the click listener reads
		 * incomeSQLItems directly instead.
		 */
		public Object getItem(int position) {
			return position;
		}


		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View v = getLayoutInflater().inflate(R.layout.ic_his_item, parent,
					false);
			ViewHolder holder = new ViewHolder();
			holder.stateRedText = (TextView) v
					.findViewById(R.id.history_state_textred);
			holder.stateBlueText = (TextView) v
					.findViewById(R.id.history_state_textblue);
			holder.textviewTime = (TextView) v.findViewById(R.id.time);
			holder.textviewAmount = (TextView) v.findViewById(R.id.amount);
			v.setTag(holder);
			TextView tvTime = holder.textviewTime;
			TextView tvAmount = holder.textviewAmount;

			tvTime.setText(incomeSQLItems[position].m_IncomeDate);
			tvAmount.setText(df.format(incomeSQLItems[position].m_IncomeCount)
					+ getString(R.string.YUAN));
			// State 1 marks a record waiting for upload and shows the red label; any other state,
			// including the 0 set after a successful upload, shows the blue label.
			if (incomeSQLItems[position].m_IncomeState == 1) {// 等等上传
				holder.stateRedText.setVisibility(View.VISIBLE);
				holder.stateRedText.setText(getString(R.string.HAVE_NOT_UPDATE));
			}
			else {// 已经上传
				holder.stateBlueText.setVisibility(View.VISIBLE);
				holder.stateBlueText.setText(getString(R.string.HAVE_BEEN_UPDATE));
			}

			return v;
		}
	}

	private class ViewHolder {
		TextView stateRedText;
		TextView stateBlueText;
		TextView textviewTime;
		TextView textviewAmount;
	}

}
