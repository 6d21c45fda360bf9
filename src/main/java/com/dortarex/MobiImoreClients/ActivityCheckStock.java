/*
 * Lists every stock item read from the local database and lets the user flip each item's on/off
 * flag by tapping its row. onResume reloads the shared item array from DBAdapter each time the
 * screen returns, then rebinds the inner adapter, which draws one row per array entry. The click
 * listener reads the flag from a fresh database query and writes the flipped value back through
 * UpdateItemON. It then copies the new value into the cached array so later redraws agree, and
 * swaps the two status images in the tapped row directly.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ActivityCheckStock extends Activity {

	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	private ImageButton m_Btn_Title;

	private MyAdapter mMyAdapter;
	private ListView mListView;

	/**
	 * One helper serves the whole activity; every use is wrapped in an OpenDB and CloseDB pair.
	 */
	final DBAdapter myDBHelper = new DBAdapter(this);

	/**
	 * Stays null until the first onResume fills it, so the adapter must not be attached before
	 * then.
	 */
	private ItemSQLItem[] itemSQLItems = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activitycheckstock);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);

		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);

		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);

		m_MobiSafe.setVisibility(View.GONE);

		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(getString(R.string.CHECK_STOCK));

		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);

		mMyAdapter = new MyAdapter();
		mListView = (ListView) findViewById(R.id.historyListView);
		mListView.setCacheColorHint(0x00000000);
		mListView.setDivider(new ColorDrawable(0x00000000));// 去掉黑边框
		mListView.setOnItemClickListener(new itemOnClickListener());

	}

	/**
	 * Querying here rather than in onCreate means stock changes made on other screens show up
	 * whenever this one comes back to the foreground.
	 */
	@Override
	protected void onResume() {
		myDBHelper.OpenDB();
		itemSQLItems = myDBHelper.GetItemStock();
		myDBHelper.CloseDB();

		mMyAdapter.notifyDataSetChanged();
		mListView.setAdapter(mMyAdapter);

		super.onResume();
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if (itemSQLItems.length != 0) {
				return itemSQLItems.length;
			}

			else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = getLayoutInflater().inflate(R.layout.stock_list_item,
					parent, false);

			final ViewHolder holder = new ViewHolder();

			holder.textviewTime = (TextView) v.findViewById(R.id.time);
			holder.textviewAmount = (TextView) v.findViewById(R.id.amount);

			holder.image_ON = (ImageView) v.findViewById(R.id.stock_on);

			holder.image_OFF = (ImageView) v.findViewById(R.id.stock_off);
			
			
			
		
			v.setTag(holder);

			// 得到各个控件的对象
			TextView tvTime = holder.textviewTime;
			TextView tvAmount = holder.textviewAmount;
			ImageView imageON = holder.image_ON;
			ImageView imageOFF = holder.image_OFF;

		

			tvTime.setText(itemSQLItems[position].m_ItemName);

			// Inventory is shown with exactly two decimals followed by the unit, e.g. 3.5 with
			// unit kg becomes 3.50kg.
			DecimalFormat df = new DecimalFormat("0.00");
			tvAmount.setText(df.format(itemSQLItems[position].m_ItemInventory)
					+ itemSQLItems[position].m_ItemUnit);
			
			
			// A flag of 0 shows the on image and any other value shows the off image; only one
			// image is made visible here, and the other keeps the visibility set in the row
			// layout.
			if(itemSQLItems[position].m_ItemReservedint ==0){
				imageON.setVisibility(View.VISIBLE);
			}
			else{
				imageOFF.setVisibility(View.VISIBLE);
			}
			
			
			return v;

		}
	}

	private class ViewHolder {
		TextView textviewTime;
		TextView textviewAmount;
		ImageView image_ON;
		ImageView image_OFF;
	}

	private final class itemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			myDBHelper.OpenDB();
			ItemSQLItem[] itemSQLItemsForON = myDBHelper.GetItemStock();
			myDBHelper.CloseDB();
			
			
			 // Relies on the row layout: the third child of the row's root LinearLayout is a
			 // LinearLayout whose first two children are the on and off images.
			 LinearLayout layout_small = (LinearLayout) ( (LinearLayout)
			 view ).getChildAt(2);
			 
			 ImageView image_on = (ImageView) layout_small.getChildAt(0);
			 ImageView image_off = (ImageView) layout_small.getChildAt(1);
			 
			 // The flag comes from the fresh query, so a row position must index the same item in
			 // this result and in the cached array; e.g. flag 0 at position 2 becomes 1 in the
			 // database and in itemSQLItems[2], and the off image replaces the on image.
			 int isON = itemSQLItemsForON[position].m_ItemReservedint;
			 
			 if(isON == 0){
				myDBHelper.OpenDB();
				
				ItemSQLItem itemSQLItem = new ItemSQLItem();
				
				itemSQLItem.m_ItemDataID = itemSQLItemsForON[position].m_ItemDataID;
				itemSQLItem.m_ItemReservedint = 1;
				
				myDBHelper.UpdateItemON(itemSQLItem);
				myDBHelper.CloseDB();
				// Keeps the cached array in step with the database so a later getView redraw of
				// this row shows the new image.
				itemSQLItems[position].m_ItemReservedint = 1;
				
				image_on.setVisibility(View.GONE);
				image_off.setVisibility(View.VISIBLE);
			 }
			 
			 else{
				 myDBHelper.OpenDB();
				 
					ItemSQLItem itemSQLItem = new ItemSQLItem();
					
					itemSQLItem.m_ItemDataID = itemSQLItemsForON[position].m_ItemDataID;
					itemSQLItem.m_ItemReservedint = 0;
					
					myDBHelper.UpdateItemON(itemSQLItem);
					myDBHelper.CloseDB();
					itemSQLItems[position].m_ItemReservedint = 0;
					
					image_on.setVisibility(View.VISIBLE);
					image_off.setVisibility(View.GONE);
			 }
		}

	}
}
