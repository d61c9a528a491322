/*
 * Shows NFXLog entries as rows with a date, a message and a level icon, reusing row views through
 * a ViewHolder kept in each view's tag. getView reloads each entry from storage by its log id, so
 * a row shows the stored record rather than the object held in the list.
 */
package net.qualavik.naturalforms.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXLog;
import net.qualavik.naturalforms.util.DateUtil;

/** Adapter for logged messages to ListView */

class LogAdapter extends BaseAdapter {
	Activity activity;
	public List<NFXLog> list;
	Context context;

	public LogAdapter(Activity activity, List<NFXLog> list, Context context) {
		this.activity = activity;
		this.list = list;
		this.context = context;
	}

	/**
	 * Only swaps the reference; the caller must then call notifyDataSetChanged for the list view
	 * to redraw.
	 */
	public void updateList(List<NFXLog> list) {
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// Uses the entry's log id as the row id.
		return list.get(position).getLogId().intValue();
	}
    
    public synchronized void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();

		if (convertView == null)
		{           
		    convertView = inflater.inflate(R.layout.loglistitem, null);

		    holder = new ViewHolder();

		    holder.logMessage = (TextView)convertView.findViewById(R.id.logMessage); 
		    holder.logLevel = (ImageView)convertView.findViewById(R.id.logLevel);
		    holder.logDate = (TextView)convertView.findViewById(R.id.logDate);
		    convertView.setTag(holder);
		} else {           
		    holder=(ViewHolder)convertView.getTag();
		}           

		// Queries by id instead of using the list object directly, so the row shows the record as
		// currently stored.
		NFXLog log = NFXLog.queryForId(list.get(position).getLogId());
		holder.logDate.setText(DateUtil.getDisplayFormatDate(log.getLogDate().toString(), context));

		Drawable icon;
		// The level text picks the icon, ignoring case: "warning" gives yellow, "ERROR" gives red,
		// and any other level gives green.
		if (log.getLevel().equalsIgnoreCase("Warning")) {
			icon = context.getResources().getDrawable(R.drawable.ic_check_yellow);
		} else if (log.getLevel().equalsIgnoreCase("Error")) {
			icon = context.getResources().getDrawable(R.drawable.ic_check_red);
		} else {
			icon = context.getResources().getDrawable(R.drawable.ic_check_green);
		}
		holder.logLevel.setImageDrawable(icon);
		holder.logMessage.setText(log.getLogMessage());

		return convertView;
	}

	private class ViewHolder {
		TextView logMessage;  
		ImageView logLevel;
		TextView logDate;
	}

}
