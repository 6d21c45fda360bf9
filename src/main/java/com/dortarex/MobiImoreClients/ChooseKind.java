/*
 * Shows every item name from the local database, lets the user narrow the list by typing, and
 * returns the tapped name as the extra kind_name. Names are loaded once into strName. tmpList
 * holds the names currently shown: it is both what the adapter draws and what a click returns.
 * Each text change is posted to handler, which calls refreshListView to rebuild tmpList.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ChooseKind extends Activity {
	private ListView mListView;
	private EditText m_EditText;
	private TextView m_Error; 
	private Handler handler;
	private MyAdapter mMyAdapter;
	private ImageView m_logo_image;

	private TextView m_MobiSafe;

	private TextView m_Title;

	private ImageButton m_Btn_Title;
	
	private ItemSQLItem[] itemSQLItems = null;
	/**
	 * What-code marking filter messages for handler.
	 */
	private static final int MSG_KEY = 0x1234;
	final DBAdapter myDBHelper = new DBAdapter(this);
	
	private String[] strName = null;
	/**
	 * Names currently shown. Rows and click results index into this list, so it must match the
	 * adapter's positions.
	 */
	ArrayList<String> tmpList = new ArrayList<String>();
	
	private class ViewHolder {
		TextView textview;
		ImageView iconView;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.choosekind);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		
		mMyAdapter = new MyAdapter();
		
		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);

		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);

		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(getString(R.string.CHOOSE_KIND));

		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);
		
		m_EditText = (EditText) findViewById(R.id.choose_kind_edit);
		m_Error    = (TextView) findViewById(R.id.choose_kind_text);
		
		// The watcher sends each new text to handler. handler is assigned a few lines later,
		// before any typing can reach this code.
		m_EditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editer) {				
			}
			public void beforeTextChanged(CharSequence value, int arg0, int arg1,
					int arg2) {
			}
			public void onTextChanged(CharSequence value, int arg0, int arg1, int arg2) {
				Message msg = new Message();
				msg.what = MSG_KEY;
				Bundle data = new Bundle();
				Log.e("TAG", value.toString());
				data.putString("value", value.toString());
				msg.setData(data);
				handler.sendMessage(msg);				
			}
		});
		
		handler = new Handler(){
			public void handleMessage (Message msg) {
				switch(msg.what) {
				case MSG_KEY:
					String value = msg.getData().get("value").toString();
					refreshListView(value);
					break;
				}
			}
		};
		
		mListView = (ListView) findViewById(R.id.kindlistview);
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent intent = new Intent();
				// The position indexes the filtered list, so the returned name is the one shown on
				// that row.
				intent.putExtra("kind_name", tmpList.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// The database is opened only for this read. strName keeps the full set for filtering, and
		// tmpList starts as a copy of it.
		myDBHelper.OpenDB();
		itemSQLItems = myDBHelper.GetALLItem();
		myDBHelper.CloseDB();
		
		mMyAdapter.notifyDataSetChanged();
		strName = new String[itemSQLItems.length];
		for (int i = 0; i < itemSQLItems.length; i++) {
			strName[i] = itemSQLItems[i].m_ItemName;
			tmpList.add(itemSQLItems[i].m_ItemName);
		}
		
		mListView.setAdapter(mMyAdapter);
	}
	
	/**
	 * Rebuilds tmpList from strName for the given filter text.
	 */
	private void refreshListView(String value) {
		// An empty filter does not return here. It falls through to the loop, where indexOf("") is
		// 0 for every name, so the full list comes back.
		if(value == null || value.trim().length() == 0) {			
			mMyAdapter.notifyDataSetChanged();
			mListView.setAdapter(mMyAdapter);
		}
		
		boolean isClear = false;
		
		// A name is kept if the text occurs in it directly, in its pinyin, or in its first-letter
		// spelling; the last two compare against the lowercased text. tmpList is cleared on the
		// first pass only, so nothing is cleared when strName is empty.
		for (String name : this.strName) {
			if(!isClear) {
				tmpList.clear();
				isClear = true;
			}
			if(name.indexOf(value)>=0){
				tmpList.add(name);
			}else if(CommonFunc.getPinYin(name).indexOf(value.toLowerCase())>=0){
				tmpList.add(name);
			}else if(CommonFunc.cn2FirstSpell(name).indexOf(value.toLowerCase())>=0){
				tmpList.add(name);
			}
		}

		// The error text is shown only when no name matches.
		if(tmpList.size()==0){
			m_Error.setVisibility(View.VISIBLE);
		}else{
			m_Error.setVisibility(View.GONE);
		}
		
		mMyAdapter.notifyDataSetChanged();
		mListView.setAdapter(mMyAdapter);
	}

	class MyAdapter extends BaseAdapter {
		public int getCount() {
			return tmpList.size()==0?0:tmpList.size();
		}
		
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every call inflates a new row rather than reusing convertView. The row gets a fixed
		 * arrow icon and the name at that position in tmpList.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.kindlistitem, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.iconView = (ImageView) row.findViewById(R.id.kind_image);
			holder.textview = (TextView) row.findViewById(R.id.kind_txt);
			row.setTag(holder);
			TextView textview = holder.textview;
			ImageView iconView = holder.iconView;
			iconView.setImageDrawable(getResources().getDrawable(R.drawable.right_arrow));
			myDBHelper.OpenDB();
			textview.setText(tmpList.get(position));
			myDBHelper.CloseDB();
			return row;
		}
	}
}
