/*
 * Feeds a swipeable attachment list from maps of string keys, where each row has a front face and
 * a back face. A map whose "header" value is "header" renders as a section title. Other maps
 * render an icon, an annotation marker and a description, with a delete or clear button on the
 * back. getView also prunes header rows not followed by an item of the same type, and calls
 * notifyDataSetChanged when it removes any. The back button passes clicks to clearPhoto or
 * clearGPS on the hosting activity, so the activity passed in must be an AttachmentsActivity.
 */
package net.qualavik.naturalforms.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.util.ImageUtil;

public class AttachmentListViewAdapter extends BaseAdapter {

	/**
	 * The caller's list object itself is kept and is mutated by getView; the positions passed to
	 * clearPhoto and clearGPS index into it.
	 */
	public ArrayList<HashMap<String, String>> list;
	Activity activity;
    SwipeListView listView;

	public AttachmentListViewAdapter(Activity activity,  ArrayList<HashMap<String, String>> list, SwipeListView listView) {
		super();
		this.activity = activity;
		this.list = list;
        this.listView = listView;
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
		// Every row reports id 0; rows are looked up by position instead.
		return 0;
	}

	public int getItemViewType(int position) {
		if (list.get(position).get("header") != null && list.get(position).get("header").equalsIgnoreCase("header")) {
			return -1;
		} else {
			return 1;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		if (list.size() == 0 || position == 0) {
			return true;
		} else {
			return true;
		}
	}

    /**
     * Caches a row's child views so recycled rows skip findViewById; front_* fields belong to the
     * visible face and back_* fields to the face behind it.
     */
    private class ViewHolder {
        TextView front_header;
		ImageView front_icon;
		ImageView front_annotatedPencilIcon;
		TextView  front_description;
		ImageView back_icon;
		ImageView back_annotatedPencilIcon;
		TextView back_description;
        Button back_delete;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.attachmentlist, null);
			holder = new ViewHolder();
			
			holder.front_icon = (ImageView) convertView.findViewById(R.id.front_attachment_list_icon);
			holder.front_annotatedPencilIcon = (ImageView) convertView.findViewById(R.id.front_annotated_pen_icon);
			holder.front_description = (TextView) convertView.findViewById(R.id.front_description);			
			holder.front_header = (TextView) convertView.findViewById(R.id.front_attachment_title);

			holder.back_icon = (ImageView) convertView.findViewById(R.id.back_attachment_list_icon);
			holder.back_annotatedPencilIcon = (ImageView) convertView.findViewById(R.id.back_annotated_pen_icon);
			holder.back_description = (TextView) convertView.findViewById(R.id.back_description);			
			holder.back_delete = (Button) convertView.findViewById(R.id.back_delete);
			// The listener is attached once when the row view is created and resolves the row from
			// the clicked view at click time, so it stays correct after the view is recycled for
			// another position.
			holder.back_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = listView.getPositionForView(view);
                	HashMap<String, String> item = list.get(pos);
    	    		// A type whose first character is 'S' marks a row that can be cleared even
    	    		// when it holds no captured data; the same test labels the button below.
    	    		char[] typeChars = item.get("type").toCharArray();
    				boolean modifyable = false;
    				if (typeChars[0] == 'S') {
   	       	   		    modifyable = true;
    	    		}
    				// Photo rows clear only when a photo was captured or the row is modifiable.
    				if (item.get("type").endsWith("PHOTO")) {
    					if (item.get("photoCaptured") != null || modifyable) {
    					    ((AttachmentsActivity) activity).clearPhoto(pos);
    					}
    				} else if (item.get("type").endsWith("GPS")) {
    					// A GPS row missing latitude or longitude is ignored unless it is
    					// modifiable; otherwise it is cleared.
    					if (item.get("latitude") == null || item.get("longitude") == null) {
    						if (!modifyable) {
    							return;
    						}
    					}
    					((AttachmentsActivity) activity).clearGPS(pos);
    				}
                }
            });
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		boolean changed = true;
		int count = list.size();
		// Walks forward from position while headers are being removed: a header is dropped when it
		// is the last row or when the next row's type differs from its own. Example: for [header
		// A, header B, item B], header A goes because its type differs from header B's; i then
		// stays at 0, header B matches item B, and the loop stops.
		for (int i = position; changed && i < list.size(); i++) {
			HashMap<String, String> attachment = list.get(position);
			if (attachment.get("header") != null && list.get(i).get("header").equalsIgnoreCase("header")) {
				if (i == list.size() - 1) {
					list.remove(i);
					i--;
					changed = true;
				}
				else if (!list.get(i).get("type").equals(list.get(i+1).get("type"))) {
				    list.remove(i);
				    i--;
				    changed = true;
				} else {
				    changed = false;
				}
			} else {
				changed = false;
			}
		}
		// the list view must learn of the removed headers before its next layout
		if (list.size() != count)
			notifyDataSetChanged();
		
        // Pruning can shrink the list below position; such a row is drawn with every child hidden.
        if (position < list.size()) {
		    HashMap<String, String> attachment = list.get(position);

		    if (attachment.get("header") != null && attachment.get("header").equalsIgnoreCase("header")) {
			    holder.front_header.setVisibility(View.VISIBLE);
			    holder.front_icon.setVisibility(View.GONE);
		        holder.front_annotatedPencilIcon.setVisibility(View.GONE);
	            holder.front_description.setVisibility(View.GONE);

		        holder.front_header.setText(attachment.get("headerText"));

		        holder.back_icon.setVisibility(View.GONE);
	            holder.back_annotatedPencilIcon.setVisibility(View.GONE);
                holder.back_description.setVisibility(View.GONE);
                holder.back_delete.setVisibility(View.GONE);
	        } else {
			    holder.front_header.setVisibility(View.GONE);
	            holder.front_icon.setVisibility(View.VISIBLE);
	            holder.front_annotatedPencilIcon.setVisibility(View.VISIBLE);
	            // Reset to no image so a recycled view does not keep a previous row's marker when
	            // this row has none.
	            holder.front_annotatedPencilIcon.setImageResource(0);
	            holder.front_description.setVisibility(View.VISIBLE);		
	            holder.front_description.setVisibility(View.VISIBLE);

	            holder.back_icon.setVisibility(View.VISIBLE);
	            holder.back_annotatedPencilIcon.setVisibility(View.VISIBLE);
                holder.back_annotatedPencilIcon.setImageResource(0);
                holder.back_description.setVisibility(View.VISIBLE);
	            holder.back_delete.setVisibility(View.VISIBLE);
	            // Same first-character rule as the click listener: such rows get the delete label
	            // and all others get the clear label.
	            char[] typeChars = attachment.get("type").toCharArray();
                if (typeChars[0] == 'S') {
                    holder.back_delete.setText(activity.getResources().getString(R.string.action_delete));
                } else  {
                   	holder.back_delete.setText(activity.getResources().getString(R.string.action_clear));
                }
	            
	            // "Icon" holds either a drawable resource id or a file path; a non-numeric or
	            // missing value throws NumberFormatException and falls through to the thumbnail
	            // path.
	            try {
	                holder.front_icon.setImageResource(Integer.valueOf(attachment.get("Icon")));
	                holder.back_icon.setImageResource(Integer.valueOf(attachment.get("Icon")));
		        } catch (NumberFormatException e) {
			        // The thumbnail is fitted to 20x20 and written on first display, then read
			        // back from disk on later displays.
			        String thumbPath = NFXDocumentAttachment.getThumbFileName(attachment.get("Icon"));
    			    File thumbIconFile = new File(thumbPath);
					Bitmap bitmap;
    			    if (!thumbIconFile.exists()) {
    					bitmap = ImageUtil.getFittedBitmap(attachment.get("Icon"), 20, 20);   	
    				    try {
    					    FileOutputStream  out = new FileOutputStream(thumbIconFile);
    				        // JPEG at quality 90; write failures are swallowed and the freshly
    				        // fitted bitmap is still shown.
    				        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    				    } catch (Exception ex) {
    				    }
    				} else {
    			        bitmap = ImageUtil.getBitmap(thumbPath);
    				}
			        holder.front_icon.setImageBitmap(bitmap);
		            holder.back_icon.setImageBitmap(bitmap);
		        }
			    try {
					// A non-numeric or missing value leaves the marker cleared by the reset above.
					holder.front_annotatedPencilIcon.setImageResource(Integer.valueOf(attachment.get("AnnotatedIcon")));
					holder.back_annotatedPencilIcon.setImageResource(Integer.valueOf(attachment.get("AnnotatedIcon")));
   			    } catch (NumberFormatException e) {
   			    	// Icon which indicates that the field has an annotation
			    }

		        holder.front_description.setText(attachment.get("Description"));
                holder.back_description.setText(attachment.get("Description"));
	        }
		} else {
			holder.front_header.setVisibility(View.GONE);
	        holder.front_icon.setVisibility(View.GONE);
	        holder.front_annotatedPencilIcon.setVisibility(View.GONE);
	        holder.front_description.setVisibility(View.GONE);

	        holder.back_icon.setVisibility(View.GONE);
	        holder.back_annotatedPencilIcon.setVisibility(View.GONE);
            holder.back_description.setVisibility(View.GONE);
	        holder.back_delete.setVisibility(View.GONE);	       
		}
		
		return convertView;
	}
	
}
