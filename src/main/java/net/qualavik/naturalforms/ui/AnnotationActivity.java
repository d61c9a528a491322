/*
 * Lets the user draw ink strokes over either a form field's rendered image or an attachment
 * picture, then writes the strokes back in stored coordinates. onCreate calls getIntentData, which
 * picks the mode (attachment when an attachment id is present, otherwise a document field), loads
 * and scales the background and derives resizeFactor. getStrokes then multiplies stored strokes by
 * resizeFactor for display. saveStrokes, run from the home button, divides the drawn strokes by
 * resizeFactor, stores them, and for a document field also publishes a PNG of the strokes through
 * a preference before finishing. Instance-state save and restore use the same pair of scalings.
 */
package net.qualavik.naturalforms.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.zensatro.aileronim.AileronIM;
import com.zensatro.aileronim.OnExitClickListener;
import com.zensatro.aileronim.RProvider;
import com.zensatro.msat.common.VOStroke;

import java.util.ArrayList;
import java.util.List;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.service.Annotate;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.service.StrokeRenderer;
import net.qualavik.naturalforms.util.ImageUtil;

public class AnnotationActivity extends NaturalFormsActivity  implements OnExitClickListener {

	/**
	 * Ink view from the layout, looked up inside getIntentData, so every later use depends on that
	 * method having run first.
	 */
	private AileronIM aileronIM;
	private int width;
	private int height;
	private String attachmentId;
	/**
	 * Set to null in attachment mode, so null versus non-null selects the document-field path in
	 * getStrokes and saveStrokes.
	 */
	private Integer documentId;
	private Integer pageId;
	private String fieldName;
	private float resizeFactor;
	private BitmapDrawable bitmapDrawable = null;
	private int drawableWidth;
	private int drawableHeight;

	static final String DOCUMENTID = "documentId";
	static final String FIELDNAME  = "fieldName";
	static final String PAGEID     = "pageId";
	static final String ATTACHMENTID = "attachmentId";
	static final String BITMAPPATH   = "bitmapPath";
	static final String WIDTH  = "width";
	static final String HEIGHT = "height";
	
	/**
	 * Returned to the caller only in document-field mode; RESULT_CHANGED means the drawn strokes
	 * differ from the stored ones.
	 */
	static final int RESULT_CHANGED   = 1;
	static final int RESULT_UNCHANGED = 2;
	
	public AnnotationActivity() {
		// Starts at 1 so strokes pass through unscaled when no background could be loaded.
		resizeFactor = 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Registered before setContentView inflates the layout that holds the AileronIM view.
		RProvider.setInstance(R.class);
		setContentView(R.layout.annotation);
		
		// Must run before the background and strokes are set, because it looks up aileronIM and
		// computes bitmapDrawable and resizeFactor.
		getIntentData();
		
		SharedPreferenceManager.setPreference(R.string.preference_is_paused, false);
		
		if (bitmapDrawable != null)
		    aileronIM.setBackgroundImage(bitmapDrawable);
		// On recreation the stored strokes are not reloaded, so the strokes shown are the ones
		// onRestoreInstanceState puts back.
		if (savedInstanceState == null)
		    getStrokes();

		ImageButton homeButton = (ImageButton) findViewById(R.id.homeButton);
		homeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
				saveStrokes();
			}
		});
		
		Button clearButton = (Button) findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing null empties the drawing; a later save stores whatever the emptied view
				// returns.
				aileronIM.setStrokes(null);		
			}
		});
	}

	private void getIntentData() {
		width  = getIntent().getExtras().getInt(WIDTH);
		height = getIntent().getExtras().getInt(HEIGHT);
		attachmentId = getIntent().getExtras().getString(ATTACHMENTID);
		// getInt yields 0 when the extra is absent, so documentId is not null after this line;
		// only the attachment branch below sets it to null.
		documentId = getIntent().getExtras().getInt(DOCUMENTID);
		if (attachmentId != null) {
			documentId = null;
			fieldName = null;
		} else {
			fieldName = getIntent().getExtras().getString(FIELDNAME);
			pageId = getIntent().getExtras().getInt(PAGEID);
		}
		
		aileronIM = (AileronIM) findViewById(R.id.aileronim);
		aileronIM.show();

	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
  
	    if (attachmentId != null) {
		    bitmapDrawable = ImageUtil.getBitmapDrawable(getIntent().getExtras().getString(BITMAPPATH));
            if (bitmapDrawable != null) {
		    	// Fit factor is screen pixels over bitmap pixels times density. Example: a
		    	// 1080x1920 screen with density 2 and a 2160x1920 photo gives width 1080/2160*2 =
		    	// 1.0 and height 1920/1920*2 = 2.0.
		    	float resizeWidthFactor  = (float) displaymetrics.widthPixels / bitmapDrawable.getBitmap().getWidth() * displaymetrics.density;
         	    float resizeHeightFactor = (float) displaymetrics.heightPixels / bitmapDrawable.getBitmap().getHeight() * displaymetrics.density;
         	    // The smaller factor is applied to both dimensions, so the aspect ratio is kept;
         	    // in the example above the photo stays at 2160x1920.
         	    if (resizeHeightFactor < resizeWidthFactor)
         	    	resizeWidthFactor = resizeHeightFactor;

		    	Bitmap bitmap = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), 
        	    		(int) (bitmapDrawable.getBitmap().getWidth() * resizeWidthFactor),
        	    		(int) (bitmapDrawable.getBitmap().getHeight() * resizeWidthFactor), 
        	    		true);
        	    bitmapDrawable =  new  BitmapDrawable(getResources(), bitmap);
		    }
	    } else {
	    	bitmapDrawable = Annotate.getBitmapFromForm(documentId, pageId, fieldName, displaymetrics.widthPixels, displaymetrics.heightPixels);
	    }

        if (bitmapDrawable != null) {
        	drawableWidth  = bitmapDrawable.getBitmap().getWidth();
        	drawableHeight = bitmapDrawable.getBitmap().getHeight();
        	// Example: a drawable 1600 wide and a stored width of 800 give resizeFactor 2, so a
        	// stored point at x=100 is drawn at 200, and a drawn point at x=200 is saved as 100.
        	resizeFactor = (float) drawableWidth / (float) width;
        }
	}

	private void getStrokes() {
		List<VOStroke> strokes = null;
		// Document mode reads strokes from the field value; attachment mode reads them from the
		// attachment record.
		if (documentId != null) {
		    strokes = NFXValue.getValueStrokesList(documentId, fieldName);
		} else if (attachmentId != null) {
    	    NFXDocumentAttachment attachment = NFXDocumentAttachment.queryForId(Integer.valueOf(attachmentId));
            strokes = attachment.getAnnotationStrokesList();
		}
    	if (strokes != null) {
    		try {
	    	    List<VOStroke> resizedStrokeList = StrokeRenderer.getResizedStrokes(strokes, resizeFactor);
		    	aileronIM.setStrokes(resizedStrokeList);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    }
	
	private void saveStrokes() {
		// Cleared first so that attachment mode, which writes no PNG, leaves no earlier image in
		// this preference.
		SharedPreferenceManager.setPreference(R.string.preference_basepng, "");
		List<VOStroke> inputStrokeList = aileronIM.getStrokes();
		// Stays unchanged in attachment mode and when the view returns no strokes.
		int resultCode = RESULT_UNCHANGED;
        List<VOStroke> resizedStrokeList = null;
		if (inputStrokeList != null) { 
            try {
            	if (documentId != null) {
            	    resizedStrokeList = StrokeRenderer.getResizedStrokes(inputStrokeList, 1/resizeFactor);
            	} else {
            	    resizedStrokeList = StrokeRenderer.getResizedStrokes(inputStrokeList, 1/resizeFactor);
            	}
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
   	        
            if (documentId != null) {
		        // The comparison is against the stored value before it is overwritten; doing the
		        // store first would make the two always match.
		        if (!NFXValue.sameValueStrokes(documentId, fieldName, resizedStrokeList)) {
			        resultCode = RESULT_CHANGED;
	            }

		        NFXValue.storeValueStrokes(documentId, resizedStrokeList, fieldName);
		    }
		    else if (attachmentId != null) {
		    	NFXDocumentAttachment attachment = NFXDocumentAttachment.queryForId(Integer.valueOf(attachmentId));
		        attachment.storeAnnotationStrokes(resizedStrokeList);		    	
		    }
   	    }

        if (bitmapDrawable != null) {
        	bitmapDrawable = null;
        }
        
        if (documentId != null) {
            // Page width divided by the stored width, passed to the PNG conversion as its screen
            // factor.
            float screenFactorW = NFXTemplate.getPage(pageId).getWidth() / width;
    	    SharedPreferenceManager.setPreference(R.string.preference_basepng, ImageUtil.convertStrokesToPng(resizedStrokeList, width, height, screenFactorW));
	  	    // The result intent carries only a fixed "png" extra; the image itself travels through
	  	    // preference_basepng.
	  	    setResult(resultCode, getIntent().putExtra("png", "png")); 

        }
	    finish();
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Saved strokes are in stored coordinates, so they are scaled by resizeFactor again;
		// onCreate has already recomputed that factor for the current screen.
		ArrayList<VOStroke> strokes = savedInstanceState.getParcelableArrayList("strokes");
		try {
		    List<VOStroke> resizedStrokeList = StrokeRenderer.getResizedStrokes(strokes, resizeFactor);
	         
	    	aileronIM.setStrokes(resizedStrokeList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
		    List<VOStroke> inputStrokeList = aileronIM.getStrokes();
		    // Converted back to stored coordinates so that a restore can apply whatever
		    // resizeFactor the recreated screen produces.
		    List<VOStroke> resizedStrokeList = StrokeRenderer.getResizedStrokes(inputStrokeList, 1/resizeFactor);
	        
		    savedInstanceState.putParcelableArrayList("strokes", new ArrayList<VOStroke>(resizedStrokeList));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	@Override
	protected void onDestroy() {
	    super.onDestroy();
        System.gc();
	}

	@Override
	public void onExitClick(AileronIM im) {
	}
}
