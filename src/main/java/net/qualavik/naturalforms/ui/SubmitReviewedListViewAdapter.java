/*
 * Shows a list of documents as rows of the submitinstancelist layout, one row per string map in
 * list. Each map holds the document name, a modified-date string, the template name, a run-time
 * id, and drawable resource ids written as decimal strings for the review, checked and submitted
 * icons. getView reuses row views through a ViewHolder kept in each view's tag. It reformats the
 * date through DateUtil.getDisplayFormatDate and shows the sync icon only when the enterprise-mode
 * preference equals "true".
 */
package net.qualavik.naturalforms.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.DateUtil;

public class SubmitReviewedListViewAdapter extends SimpleAdapter {
    /**
     * Kept by reference, not copied, so changes the caller makes to this list appear once
     * notifyDataSetChanged runs; getCount, getItem and getView all read it.
     */
    public ArrayList<HashMap<String, String>> list;
    public ArrayList<HashMap<String, String>> filtered;
    Context context;
    Activity activity;

    /**
     * Map keys for each row; the REVIEW, CHECKED and SUBMITTED values must be decimal integers,
     * because getView passes them to Integer.valueOf and a missing or non-numeric value throws
     * NumberFormatException.
     */
    public static final String DOCUMENT_NAME = "documentName";
    public static final String DOCUMENT_MODIFIED_DATE = "documentModifiedDate";
    public static final String TEMPLATE_NAME = "templateName";
    public static final String SUBMITTED = "submitted";
    public static final String REVIEW = "review";
    public static final String CHECKED = "checked";
    public static final String DOCUMENT_RUN_TIME_ID = "documentRunTimeId";

    public SubmitReviewedListViewAdapter(Activity a, ArrayList<HashMap<String, String>> instances,
                                         Context c) {
        // SimpleAdapter gets no data, layout or mappings; the overrides below supply the count,
        // the items and the row views from list instead.
        super(a, null, 0, null, null);
        activity = a;
        list = instances;
        this.context = c;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public synchronized void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView instanceName;
        TextView instanceCreationDate;
        TextView formName;
        TextView formRunTimeId;
        ImageView sync;
        ImageView review;
        ImageView check_disabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Read on every getView call and compared case-insensitively with "true" below, so the
        // preference must be non-null.
        String enterpriseMode = SharedPreferenceManager.getPreference(R.string.preference_in_enterprise_mode);
        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.submitinstancelist, null);

            holder = new ViewHolder();
            holder.instanceName = (TextView) convertView.findViewById(R.id.instanceName);
            holder.instanceCreationDate = (TextView) convertView.findViewById(R.id.instanceCreationDate);
            holder.formName = (TextView) convertView.findViewById(R.id.formName);
            holder.sync = (ImageView) convertView.findViewById(R.id.sync);
            holder.review = (ImageView) convertView.findViewById(R.id.review);
            holder.formRunTimeId = (TextView) convertView.findViewById(R.id.formRunTimeId);
            holder.check_disabled = (ImageView) convertView.findViewById(R.id.check_disabled);
            // Storing the holder in the tag lets a recycled convertView return it at the else
            // branch.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> h = list.get(position);
        holder.instanceName.setText(h.get(DOCUMENT_NAME));
        // The stored string must match DateUtil.DATE_FORMAT_JAVA (Date.toString layout); otherwise
        // getDisplayFormatDate returns null and the date field is left blank.
        holder.instanceCreationDate.setText(DateUtil.getDisplayFormatDate(h.get(DOCUMENT_MODIFIED_DATE), context));
        holder.formName.setText(h.get(TEMPLATE_NAME));
        holder.formRunTimeId.setText(h.get(DOCUMENT_RUN_TIME_ID));
        // Integer.valueOf turns the stored decimal string into the drawable resource id.
        holder.review.setImageResource(Integer.valueOf(h.get(REVIEW)));
        holder.check_disabled.setImageResource(Integer.valueOf(h.get(CHECKED)));

        if(enterpriseMode.equalsIgnoreCase("true")) {
            holder.sync.setImageResource(Integer.valueOf(h.get(SUBMITTED)));
        } else {
            // Outside enterprise mode the sync icon takes no space in the row.
            holder.sync.setVisibility(View.GONE);
        }

        return convertView;
    }

}
