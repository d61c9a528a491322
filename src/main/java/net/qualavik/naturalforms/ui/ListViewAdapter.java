/*
 * Presents document rows, each a map of string fields keyed by the constants below, in a
 * SwipeListView whose rows have a front face and a back face with rename and delete buttons.
 * getView fills both faces from the same map and wires the buttons to the hosting activity, which
 * must therefore be a DocumentActivity. The name filter narrows the shared list in place:
 * publishResults replaces the contents of list with the matches and toggles the list and no-result
 * layouts, so later calls to getCount and getView see only the filtered rows.
 */
package net.qualavik.naturalforms.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.DateUtil;

/** Adapter for instances and associated data to ListView, with swipe delete and name change capabilities */

public class ListViewAdapter extends BaseAdapter {
	
    Activity activity;
    /**
     * Backing rows used by getCount, getItem and getView; the filter clears and refills this same
     * object, so the list handed to the constructor changes too.
     */
    public ArrayList<HashMap<String, String>> list;
    Context context;
    /**
     * Copy of the last filter result; publishResults refills list from it after clearing list.
     */
    public ArrayList<HashMap<String, String>> filtered;
    SwipeListView listView;

    /**
     * Keys into each row map; REVIEW and SUBMITTED hold drawable resource ids as decimal strings,
     * and DOCUMENT_ID holds an integer string.
     */
    public static final String DOCUMENT_ID = "documentId";
    public static final String DOCUMENT_NAME = "documentName";
    public static final String TEMPLATE_NAME = "templateName";
    public static final String DOCUMENT_MODIFIED_DATE = "documentModifiedDate";
    public static final String DOCUMENT_RUN_TIME_ID = "documentRunTimeId";
    public static final String REVIEW = "review";
    public static final String SUBMITTED = "submitted";
    public static final String TEMPLATE_ID = "templateId";

    public ListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list, Context context, SwipeListView swipeListView) {
        this.activity = activity;
        this.list = list;
        this.context = context;
        listView = swipeListView;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    /** 
     * {@inheritDoc}
     */
    public synchronized void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }
    
    private Filter filter;
    
    /**
     * Creates the filter on first use and returns the same instance on later calls.
     */
    public Filter getFilter()
	{
	  if (filter == null) {
		  filter = new DocumentNameFilter();
	  }
	   return filter;
	}
    private class DocumentNameFilter extends Filter
	{
		@Override
	    protected FilterResults performFiltering(CharSequence constraint)
	    {
    	   // Lower-cases the query so matching ignores case; document names are lower-cased in the
    	   // loop below as well.
    	   constraint = constraint.toString().toLowerCase();
	      final FilterResults result = new FilterResults();
	      if(constraint != null && constraint.toString().length() > 0)
	      {
	    	  ArrayList<HashMap<String, String>> filt = new ArrayList<HashMap<String, String>>();
	    	  ArrayList<HashMap<String, String>> lItems = new ArrayList<HashMap<String, String>>();
	         // Snapshots list into a local copy under the filter's lock, so the loop scans a fixed
	         // set of rows.
	         synchronized (this)
	         {
	        	 lItems.addAll(list);
	         }
	         for(HashMap<String, String> i: lItems)
	         {
	        	 // Case-insensitive substring test: the query "Inv" becomes "inv", so "Invoice 12"
	        	 // (checked as "invoice 12") is kept and "Receipt" is dropped.
	        	 if(i.get(DOCUMENT_NAME).toLowerCase().contains(constraint)) {
	        		 filt.add(i);
	        	 }
	         }
	         result.count = filt.size();
	         result.values = filt;
	      }
	      else
	      {
	         synchronized (this)
	         {
	           // An empty query returns list itself, which after an earlier filter holds only the
	           // rows from that match.
	           result.values = list;
	           result.count = list.size();
	         }
	      }
	      return result;
	    }
	 
	    @SuppressWarnings("unchecked")
	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results)
	    {	    		
	       // Copy the results, which may be the list itself, before the list is cleared
	       filtered = new ArrayList<HashMap<String, String>>((ArrayList<HashMap<String, String>>) results.values);
	       notifyDataSetChanged();
	       // Clearing must come after the copy above, because results.values may be this same
	       // list.
	       list.clear();
	       // With no matches the list view is hidden, the no-result layout is shown and the
	       // no-documents layout is hidden; otherwise the list is shown and the no-result layout
	       // is hidden.
	       if (results.count == 0) {
	    	   ListView lv = (ListView) activity.findViewById(R.id.listview);
	    	   lv.setVisibility(View.GONE);
	    	   lv.refreshDrawableState();
	    	   ((RelativeLayout) activity.findViewById(R.id.noResultLayout)).setVisibility(View.VISIBLE);
	    	   ((RelativeLayout) activity.findViewById(R.id.noDocsDisplayLayout)).setVisibility(View.GONE);
	       } else {
	    	   ListView lv = (ListView) activity.findViewById(R.id.listview);
	    	   lv.setVisibility(View.VISIBLE);
	    	   lv.refreshDrawableState();
	    	   ((RelativeLayout) activity.findViewById(R.id.noResultLayout)).setVisibility(View.GONE);
	       }
	       // Refills the shared list with the matches, so the adapter's own getters return them.
	       for (HashMap<String, String> d: filtered) {
	    	   list.add(d);
	       }
	       // Marks the old data set invalid, so the list view rebuilds its rows from the refilled
	       // list.
	       notifyDataSetInvalidated();
	    }
	}

    public View getView(int position, View convertView, ViewGroup parent) {
    	// Read once per call; the sync icons are shown only when this stored string equals "true",
    	// ignoring case.
    	String enterpriseMode = SharedPreferenceManager.getPreference(R.string.preference_in_enterprise_mode);
        ViewHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflates the row and looks up its child views only when there is no view to recycle;
        // recycled rows reuse the ViewHolder stored in their tag.
        if (convertView == null)
        {           
            convertView = inflater.inflate(R.layout.instancelist, null);

            holder = new ViewHolder();
            
            holder.front_instanceName = (TextView)convertView.findViewById(R.id.front_instanceName); 
            holder.front_instanceCreationDate = (TextView)convertView.findViewById(R.id.front_instanceCreationDate);
            holder.front_formName = (TextView)convertView.findViewById(R.id.front_formName);
            holder.front_formRunTimeId = (TextView)convertView.findViewById(R.id.front_formRunTimeId);
            holder.front_review = (ImageView)convertView.findViewById(R.id.front_review);
            holder.front_sync = (ImageView)convertView.findViewById(R.id.front_sync);

            holder.back_instanceName = (TextView)convertView.findViewById(R.id.back_instanceName); 
            holder.back_instanceCreationDate = (TextView)convertView.findViewById(R.id.back_instanceCreationDate);
            holder.back_formName = (TextView)convertView.findViewById(R.id.back_formName);
            holder.back_formRunTimeId = (TextView)convertView.findViewById(R.id.back_formRunTimeId);
            holder.back_review = (ImageView)convertView.findViewById(R.id.back_review);
            holder.back_sync = (ImageView)convertView.findViewById(R.id.back_sync);
            holder.back_rename = (Button)convertView.findViewById(R.id.back_rename);
            holder.back_delete = (Button)convertView.findViewById(R.id.back_delete);
            convertView.setTag(holder);
        } else {           
            holder=(ViewHolder)convertView.getTag();
            }           

        // Any exception while binding, such as a REVIEW value that is not a number, is printed,
        // and the row is still returned with whatever it already showed.
        try {
        	HashMap<String, String> document = list.get(position);

            holder.front_instanceName.setText(document.get(DOCUMENT_NAME));
            holder.front_instanceCreationDate.setText(DateUtil.getDisplayFormatDate(document.get(DOCUMENT_MODIFIED_DATE), context));
            holder.front_formName.setText(document.get(TEMPLATE_NAME));
            holder.front_formRunTimeId.setText(document.get(DOCUMENT_RUN_TIME_ID));
            // The stored string is parsed into a drawable resource id.
            holder.front_review.setImageResource(Integer.valueOf(document.get(REVIEW)));  
            if (enterpriseMode.equalsIgnoreCase("true")) { 
            	holder.front_sync.setImageResource(Integer.valueOf(document.get(SUBMITTED)));
            } else {
            	holder.front_sync.setVisibility(View.GONE);
            }
            
            // The back face repeats the front face's fields, so the row reads the same after a
            // swipe.
            holder.back_instanceName.setText(document.get(DOCUMENT_NAME));
            holder.back_instanceCreationDate.setText(DateUtil.getDisplayFormatDate(document.get(DOCUMENT_MODIFIED_DATE), context));
            holder.back_formName.setText(document.get(TEMPLATE_NAME));
            holder.back_formRunTimeId.setText(document.get(DOCUMENT_RUN_TIME_ID));
            holder.back_review.setImageResource(Integer.valueOf(document.get(REVIEW)));
            if (enterpriseMode.equalsIgnoreCase("true")) { 
            	holder.back_sync.setImageResource(Integer.valueOf(document.get(SUBMITTED)));    
            } else {
            	holder.back_sync.setVisibility(View.GONE);
            }
            holder.back_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The position is looked up at click time rather than captured when the row is
                	// bound, because a recycled row may now show a different document.
                	int position = listView.getPositionForView(v);
                	HashMap<String, String> document = list.get(position);
                	((DocumentActivity) activity).buildDocumentRenamePopup(document.get(DOCUMENT_NAME), Integer.valueOf(document.get(DOCUMENT_ID)), "DocumentActivity");
                }
            });
            holder.back_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	int position = listView.getPositionForView(v);
                	boolean unsubmitted = true;
      	  	   	  	HashMap<String, String> document = list.get(position);
                    // With no background request instance, the document counts as unsubmitted and
                    // is deleted. Otherwise the result of checkOpenDocument decides between
                    // deleting and showing the documents-being-submitted alert.
                    NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(null, "background");
                    if (nfRequestBackground != null) {
                    	unsubmitted = nfRequestBackground.checkOpenDocument(Integer.valueOf(document.get(DOCUMENT_ID)));
                    }
                    if (unsubmitted == true) {
                    	((DocumentActivity) activity).deleteDocument(position);
                    } else {
                    	((DocumentActivity) activity).buildAlertMessagePopup(activity.getResources().getString(R.string.documents_being_submitted));
                    }
                }
            });
        } catch (Exception e) { 
        	e.printStackTrace();
        }
        
        return convertView;
    }

    /**
     * Holds the child views of both faces, so findViewById runs only once per inflated row.
     */
    private class ViewHolder {
    	TextView front_instanceName;    	
        TextView front_instanceCreationDate;
        TextView front_formName;
        TextView front_formRunTimeId;
        ImageView front_review;
        ImageView front_sync;
        TextView back_instanceName;    	
        TextView back_instanceCreationDate;
        TextView back_formName;
        TextView back_formRunTimeId;
        ImageView back_review;
        ImageView back_sync;
        Button back_rename;
        Button back_delete;
    }

}
