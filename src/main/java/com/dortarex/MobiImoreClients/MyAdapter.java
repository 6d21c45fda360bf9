/*
 * List adapter that shows each string of a fixed array in its own row. A new row is built by
 * inflating the layout resource given to the constructor into a fresh LinearLayout; a recycled row
 * is reused as is. In both cases the string is written into the row's item_string TextView.
 */
package com.dortarex.MobiImoreClients;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyAdapter extends ArrayAdapter<String>
{
	private int resource;  
	  
    /**
     * The same id goes to ArrayAdapter and, kept in resource, is inflated as the row layout in
     * getView.
     */
    public MyAdapter(Context context, int textViewResourceId,  
            String[] reportStrs) {  
        super(context, textViewResourceId, reportStrs);  
        resource = textViewResourceId;  
    }  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        String fileName = getItem(position);
        LinearLayout imageListView;  
        // A recycled convertView is cast to LinearLayout, so it must be a row this adapter built.
        // The layout must contain a view with id item_string, or findViewById returns null.
        if (convertView == null) {  
        	imageListView = new LinearLayout(getContext());  
            String inflater = Context.LAYOUT_INFLATER_SERVICE;  
            LayoutInflater vi;  
            vi = (LayoutInflater) getContext().getSystemService(inflater);  
            // attachToRoot true adds the inflated layout as a child of the wrapper LinearLayout.
            vi.inflate(resource, imageListView, true);  
        } else {  
        	imageListView = (LinearLayout) convertView;  
        }  

        TextView tvReport;  
        tvReport = (TextView) imageListView.findViewById(R.id.item_string);  
        tvReport.setText(fileName);  

        return imageListView;  
    }  
}
