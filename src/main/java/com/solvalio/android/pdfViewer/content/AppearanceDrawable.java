/*
 * Wraps one form XObject stream with the resources, graphics state, transform and bounds needed to
 * draw it, and offers several ways to draw it. It can draw straight onto a canvas or scaled into a
 * target rectangle. It can also run through a CanvasRenderer or GroupRenderer, swapping its own
 * resources and state in and then putting theirs back, or render into a luminance bitmap.
 * FormFactory.create builds instances and passes the bbox mapped through the form matrix as
 * renderBounds. Each drawing path saves the canvas or state stack first and restores it
 * afterwards, so the caller's transform is unchanged.
 */
package com.solvalio.android.pdfViewer.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.render.PathRenderer;
import com.solvalio.android.pdf.render.GroupRenderer;
import com.solvalio.android.pdf.support.PeekInputStream;

import java.io.IOException;

public class AppearanceDrawable {
	private PDFStream formDict;
	private GraphicsState context;
	private PageResources resources;
	private RectF clipRect;
	private RectF bbox;
	private RectF renderBounds;
	private Matrix matrix;
	private boolean knockout;
	private boolean isolated;
	private OptionalContentGate visibility;
	
	/**
	 * Set by rasterizeLuminance to the size of the last bitmap, so callers can index the returned
	 * row-major pixel array; 0 until then.
	 */
	public int bitmapWidth;

	public int bitmapHeight;
	
	/**
	 * Area rasterized by the last rasterizeLuminance call: renderBounds cut down to the
	 * inverse-mapped clip. Null before that call.
	 */
	private RectF clipBounds;
	
	private Picture picture;

	public AppearanceDrawable(PDFStream formDict, GraphicsState context, PageResources resources, 
			RectF clipRect, RectF bbox, RectF renderBounds, OptionalContentGate visibility, Matrix matrix,
			boolean isolated, boolean knockout){
		
		this.formDict = formDict;
		this.context = context;
		this.resources = resources;
		this.bbox = bbox;
		this.clipRect = clipRect;
		this.renderBounds = renderBounds; 
		this.visibility = visibility;
		this.matrix = matrix;
		this.isolated = isolated;
		this.knockout = knockout;		
	}
	
	/**
	 * Returns a new rectangle holding the bbox mapped through the form matrix; bbox itself is not
	 * changed.
	 */
	public RectF getDeviceBounds(){
		RectF rect = new RectF();
		matrix.mapRect(rect, bbox);
		return rect;
	}
	
	
	/**
	 * Only the form matrix is concatenated to the canvas; ctm is handed to PathRenderer
	 * separately. Restoring to the saved count undoes the concat for later drawing.
	 */
	public void draw(Canvas canvas, Matrix ctm) throws PDFException{			
		int save = canvas.save(); 		
		canvas.concat(matrix);			
		new PathRenderer(resources, context, canvas, ctm).drawStream(new PeekInputStream(formDict.getInputStream()));
		canvas.restoreToCount(save);
	}
	
	public void drawInRect(Canvas canvas,  RectF rect) throws PDFException {
		int save = canvas.save();
		
		
		// An empty renderBounds would make the scale below divide by zero, so in that case the
		// stream is drawn with the canvas's current transform alone.
		if (renderBounds.width() > 0 && renderBounds.height() > 0){
			
			//Rectify
			Matrix rectify = new Matrix();
			// Flips the y axis inside rect: y becomes rect.height() - y, so upward PDF y runs
			// downward on the canvas.
			rectify.setValues(DrawingUtil.toMatrixValues(1, 0, 0, -1, 0, rect.height()));
			canvas.concat(rectify);
			
			// Ratio of target extent to source extent on each axis; both differences are negative,
			// so the signs cancel. For example, a 200-wide rect over a 100-wide renderBounds gives
			// xScale 2.
			float xScale = (rect.left - rect.right)/(renderBounds.left - renderBounds.right);
			float yScale = (rect.top - rect.bottom)/ (renderBounds.top - renderBounds.bottom);
			
			
			canvas.scale(xScale, yScale);			
			
			// Because canvas transforms apply innermost first, this shift happens before the scale
			// and moves the renderBounds corner to the origin.
			canvas.translate(-renderBounds.left, -renderBounds.top);
			
							
			// The form matrix is innermost, so stream coordinates go from form space to
			// renderBounds space and then into rect.
			canvas.concat(matrix);
			
		}
		
		// An identity ctm is passed because every transform is already on the canvas.
		new PathRenderer(resources, context, canvas, new Matrix()).drawStream(new PeekInputStream(formDict.getInputStream()));
		
		canvas.restoreToCount(save);
	}
	
	/**
	 * This method is used  to set the content matrix, current graphics state and parent resources on the render that used. It then renders the appearance stream.
	 * @param renderer
	 * @throws PDFException
	 */
	public void renderTo(PathRenderer renderer) throws PDFException{
		int save = renderer.canvas.save();
		// The renderer's current resources and state are kept so they can be put back once the
		// form stream has been processed.
		PageResources tempResources = renderer.getResources();
		GraphicsState tempState = renderer.getGraphicsState();
		
		renderer.canvas.concat(matrix);
		
		renderer.setResources(resources);
		renderer.setGraphicsState(context);		
		renderer.drawStream(new PeekInputStream(formDict.getInputStream()));
		
		renderer.setResources(tempResources);
		renderer.setGraphicsState(tempState);
		
		renderer.canvas.restoreToCount(save);
	}
	
	public void renderWith(GroupRenderer renderer) throws PDFException{
				
		// The push comes before the form matrix is applied, so the pop at the end discards both
		// the matrix and any changes the group makes.
		renderer.stateStack.push();
		renderer.stateStack.transform(matrix);
		
		PageResources tempResources = renderer.resources;
		GraphicsState tempState = renderer.graphicsState;
		renderer.resources = resources;
		renderer.graphicsState = context;	
		
		// isolated is the I entry of the form's Group dictionary (see FormFactory).
		renderer.processGroup(new PeekInputStream(formDict.getInputStream()), isolated);
		
		renderer.resources = tempResources;
		renderer.graphicsState = tempState;
		renderer.stateStack.pop();
		
	}
	
	/**
	 * The renderBounds, clipRect and matrix parameters shadow the fields of the same names; the
	 * field matrix is reached only inside draw. Returns null when the
	 * render area and the clip do not overlap.
	 */
	public int[] rasterizeLuminance(int currentColor, RectF renderBounds, Matrix invert, RectF clipRect, Matrix matrix) throws PDFException, IOException {
		RectF copy = new RectF(renderBounds);
		RectF target = new RectF(copy);
		clipBounds = new RectF(target); 
		
		RectF bound = new RectF();
		// invert brings the clip rectangle into the same space as renderBounds before the two are
		// intersected.
		invert.mapRect(bound, clipRect);
		
		// intersect shrinks clipBounds to the overlap and returns false, leaving it unchanged,
		// when there is none.
		boolean overlaps = clipBounds.intersect(bound);
		
		if (!overlaps || (int) clipBounds.width() == 0 || (int) clipBounds.height() == 0) return null;
		
		// The casts truncate fractional sizes; for example, a 10.7 by 5.2 overlap gives a 10 by 5
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap((int) clipBounds.width(), (int)clipBounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		
		
		
		// The two translations add up to -renderBounds.left + target.left - clipBounds.left. Since
		// target copies renderBounds, that equals -clipBounds.left, which puts the clip corner at
		// pixel 0,0.
		canvas.translate(-renderBounds.left, -renderBounds.top);
		float dx = target.left - clipBounds.left;
		float dy = target.top - clipBounds.top;
		canvas.translate(dx, dy);
		
		canvas.concat(invert);
		
		
		
		 // The background fills the whole bitmap first, so areas the form leaves untouched take
		 // the luminance of currentColor.
		 canvas.drawColor(currentColor);
		 // The matrix parameter is what draw passes to PathRenderer as ctm.
		 draw(canvas, matrix);
		 
		 int[] pixels = new int[bitmap.getWidth()*bitmap.getHeight()];
		 bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		 
		 
		bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        
       
        
        
        for(int y = 0; y < bitmapHeight; y++){
        	for(int x = 0; x < bitmapWidth; x++){
        		int index = y*bitmapWidth+x;
        		int pixel = pixels[index];
				int red = Color.red(pixel); 
				int green = Color.green(pixel); 
				int blue = Color.blue(pixel);
				// The weights add up to 1.0, so white (255,255,255) gives 255 and black gives 0;
				// the pixel's own alpha is not used.
				int luminance = (int) (0.289f*red + 0.577f*green + 0.134f*blue);
				// luminance becomes the alpha of a white pixel
        		pixels[index] = (luminance << 24) | 0xffffff;
        	}
        }
      

		
		return pixels;
	}

	public RectF getClipBounds() {
		return clipBounds;
	}

	public RectF getRenderBounds() {
		return renderBounds;
	}
	
	/** The form's stream, its matrix and its resources (for reading its content otherwise than drawing). */
	public PDFStream getStream() {
		return formDict;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public PageResources getResources() {
		return resources;
	}

	public RectF getBBox() {
		return bbox;
	}		
	
	public boolean isVisible(){
		// A form without an OC entry has no gate and is always visible.
		return visibility == null ? true : visibility.isEnabled();
	}
}
