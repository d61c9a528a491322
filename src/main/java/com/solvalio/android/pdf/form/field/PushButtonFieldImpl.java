/*
 * Push-button form field that stores no value of its own: every value, import and export hook is a
 * no-op. The one active path is XFA image editing. When the template node's "ui" child has an
 * "imageEdit" child, base64 image data from the data node is handed to each text widget as its
 * image path, through applyNodePair, setImage or update. setTextColor rebuilds the field's DA
 * entry from the field view's font and the chosen color, then asks every widget to apply the
 * change. hasImageEdit depends on the inherited templateNode and dataNode both being set.
 */
package com.solvalio.android.pdf.form.field;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.TextWidget;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.PushButtonField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.notes.javascript.Color;

import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

/**
 * Represents a pushbutton form field.
 */
public class PushButtonFieldImpl extends ButtonField implements PushButtonField {

	
	/**
	 * Field type label returned by getFieldTypeDesc.
	 */
	public static final String TYPE = "PushButton";
	
	
	/**
	 * Adds no state of its own; all parsing and widget setup happens in ButtonField.
	 */
	protected PushButtonFieldImpl(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary dict,
			PageResources resources, GraphicsState context, 
			int objNo, int genNo, Destinations namedDestinations, boolean recursive, Stack<BaseFormField> widgetFields)
			throws PDFException{
		
		super(acroForm, parent, dict, resources, context, objNo, genNo, namedDestinations, recursive, widgetFields);
		
	}

	
	/**
	 * Decodes the given image data into a bitmap
	 * @param stream encoded image data
	 * @return decoded image, or null
	 */
	private Bitmap decodeImage(String stream){
		// Null or whitespace-only data returns null without attempting a decode.
		if (stream == null || stream.trim().length() == 0)
			return null;		
		
		Bitmap image = null;
		try {
			// Any failure in Base64 or bitmap decoding is swallowed, so bad data gives null.
			// BitmapFactory also returns null for bytes that are not a supported image.
			byte[] decodedStream = android.util.Base64.decode(stream, android.util.Base64.DEFAULT);
			image = BitmapFactory.decodeByteArray(decodedStream, 0, decodedStream.length);
		} catch (Exception e) {
			// decoding failures yield no image
		}
		
		return image;
	}
	
	
	
	/***
	 * Sets the given value as text on all text widgets
	 */
	private void setWidgetsValue(String data) throws PDFException{
		Vector<WidgetAnnotation> widgets = getWidgets();
		
		if (widgets == null || widgets.size() <= 0)
			return;
		
		// Only TextWidget instances receive the data, and they receive the raw base64 text rather
		// than a decoded bitmap; other widget types are skipped.
		for (int w = 0; w < widgets.size(); ++w){
			WidgetAnnotation widget = widgets.get(w);
			if (widget instanceof TextWidget){
				((TextWidget) widget).setImagePath(data);
			}
		}
	}



	
	@Override
	protected void applyDefaults() throws PDFException {
		return;
		
	}
	

	@Override
	protected void loadFieldValue(BaseFormField parent, PdfDictionary dict) {
		return;
		
	}



	/**
	 * Together with shouldApply returning false, the field always reports that it has no value to
	 * apply.
	 */
	@Override
	protected boolean hasNoValue() {
		return true;
	}

	
	@Override
	protected void applyValue(Object value) throws PDFException {
		return;
		
	}
	
	@Override
	protected boolean shouldApply(boolean includeNoValueFields){
		return false;
	}

	@Override
	protected void importXfa(PdfDict node){
		return;
	}
	
	
	@Override
	protected void writeXmlNode(PdfDict node, boolean includeAll){
		return;
		
	}
	
	@Override
	protected void applyNodePair(PdfDict dataNode, PdfDict templateNode)
			throws PDFException {
		PdfDict ui = templateNode.getChild("ui");
		
		// The same "ui"/"imageEdit" test that hasImageEdit applies, taken here from the template
		// node passed in.
		if (ui != null && ui.getChild("imageEdit") != null){
			// The decoded bitmap serves only as a validity check and is then discarded, so data
			// that does not decode into an image leaves the widgets untouched.
			if (decodeImage(dataNode.getText()) != null)
				setWidgetsValue(dataNode.getText());
		}

	}
	

	@Override
	protected void writeXfaNode(PdfDict node) {
		return;
		
	}
	

	@Override
	protected void updateDataNode(PdfDict dataNode) {
		return;
		
	}




	@Override
	protected void writeContent(CountingOutputStream out) {
		return; //no content
		
	}
	
	@Override
	protected void appendValue(StringBuffer buffer, boolean includeNoValueFields) throws UnsupportedEncodingException {
		return;
		
	}
	
	@Override
	public void update() throws PDFException {
		// The guard is needed because setImage throws for fields without image editing; for image
		// fields this clears both the data node and the widgets.
		if (hasImageEdit()) {
			setImage(null);
		}
	}
	
	
	@Override
	public String getFieldTypeDesc(){
		return TYPE;
	}


	public void setTextColor(int color){

		// The number of components chooses the DA color operator below: 4 gives "k" (CMYK), 1
		// gives "g" (gray), and any other count gives "rg" (RGB).
		float[] c = Color.getColorComponents(color);

		createFieldView().setTextColorValue(color);
		
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<c.length; i++){
			buffer.append(c[i]+" "); //$NON-NLS-1$
		}
		
		if(c.length == 4){
			buffer.append("k");
			createFieldView().setFillPaint(CmykColorSpace.getInstance());
		}
		else if(c.length == 1){
			buffer.append("g");
			createFieldView().setFillPaint(GrayColorSpace.getInstance());
		}
		else{
			buffer.append("rg");
			createFieldView().setFillPaint(RgbColorSpace.getInstance());
		}
		
		// Each component is followed by a space, so three components 1.0, 0.0, 0.0 with font Helv
		// at 12.0 give "/Helv 12.0 Tf 1.0 0.0 0.0 rg".
		PdfString ds = new PdfString("/"+createFieldView().getFontName()+" "+createFieldView().getFontSize()+" Tf "+buffer.toString());
		getDict().put("DA", ds);
		//update DA in widgets
		Vector<WidgetAnnotation> widgets = getWidgets();
		for(int i=0; i<widgets.size(); i++){
			// A failing widget is only logged, so the remaining widgets are still updated.
			try {
				widgets.get(i).applyChanges();
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean hasImageEdit(){
		// Returns false unless both XFA nodes are present, so fields without XFA data never count
		// as image fields.
		if (templateNode == null || dataNode == null)
			return false;
		
		PdfDict ui = templateNode.getChild("ui");
		return (ui != null && ui.getChild("imageEdit") != null);
	}
	
	public void setImage(String base64data) throws PDFException{
		// Throws before anything changes, so a rejected call leaves both the data node and the
		// widgets untouched.
		if (!hasImageEdit()){
			throw new PDFException ("Button field is not an image field."); //$NON-NLS-1$
		}
			
		// The data node is written before the widgets are updated, so the stored XFA data matches
		// what the widgets show.
		dataNode.setValue(base64data);
		
		setWidgetsValue(base64data);
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}

}
