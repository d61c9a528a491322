/*
 * Fills a list view with templates, one line per row showing its name and its date formatted by
 * DateUtil. Rows are string maps read under the key constants at the end of the class. Recycled
 * views keep a ViewHolder in their tag, so each view's child lookups happen only once.
 */
package net.qualavik.naturalforms.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.util.DateUtil;

class FormListAdapter extends BaseAdapter {

    /**
     * The caller's list is kept, not copied, so changes made to it show up after
     * notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> list;
    Activity activity;
    Context context;

    public FormListAdapter(Activity activity,
                    ArrayList<HashMap<String, String>> list, Context context) {
        super();
        this.activity = activity;
        this.list = list;
        this.context = context;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public synchronized void notifyDataSetChanged() {

        super.notifyDataSetChanged();
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        LayoutInflater inflater = activity.getLayoutInflater();

        // A new view is inflated only when none is recycled, and its holder is saved in the tag
        // for later reuse.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.newformlistpopup, null);
            holder = new ViewHolder();

            holder.formName = (TextView) convertView.findViewById(R.id.formName);
            holder.formModifiedDate = (TextView) convertView
                    .findViewById(R.id.formdate);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> map = list.get(position);
        holder.formName.setText(map.get(TEMPLATE_NAME));
        // The raw string stored under TEMPLATE_MODIFIED_DATE is turned into display text by
        // DateUtil, which gets the context.
        holder.formModifiedDate.setText(DateUtil.getDisplayFormatDate(map.get(TEMPLATE_MODIFIED_DATE),context));

        return convertView;
    }

    private class ViewHolder {
        TextView formModifiedDate;
        TextView formName;

    }

    /**
     * Map keys that rows passed to this adapter must use.
     */
    public static final String TEMPLATE_ID = "templateId";
    public static final String TEMPLATE_NAME = "templateName";
    public static final String TEMPLATE_MODIFIED_DATE = "templateCreationDate";
}
