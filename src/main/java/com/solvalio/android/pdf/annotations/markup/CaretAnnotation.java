/*
 * Models a caret markup annotation drawn as a PathIcon sized by width. When a drawing picture is
 * already set, it is drawn in place of the icon. Parsing takes width from the rectangle width,
 * sizes the bounds to the icon plus 2 when no picture exists, and then lets ContentsAnnotation
 * read Contents. setRectangle and setWidth both take their size from the icon, so the rectangle
 * always follows width. setIntent stores the intent as the IT name in the dictionary.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Caret;
import com.solvalio.android.pdf.annotations.support.PathIcon;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.xml.PdfDict;

public class CaretAnnotation extends ContentsAnnotation implements Caret
{
	private String intent = "";
	/**
	 * The constructors overwrite this with their width argument.
	 */
	protected int width = 10; // default width

	public CaretAnnotation(float fPageHeight, String strIntent, int width)
	{
		super(fPageHeight);
		this.width = width;

		setBorderWidth(1.0f);
		setIntent(strIntent);
	}

	/**
	 * Passes page height 0 to the superclass; copy builds new carets through this constructor.
	 */
	public CaretAnnotation(String strContents, String strIntent, int width)
	{
		super(0);
		this.width = width;

		setBorderWidth(1.0f);
		setContents(strContents);
		setIntent(strIntent);
	}

	/**
	 * Only sets Subtype; element is not read.
	 */
	protected static void fillDictionary(PdfDict element, PdfDictionary dict)
	{
		dict.put("Subtype", new PdfName("Caret"));
	}

	/**
	 * Builds a new icon on each call, so a changed width shows up on the next draw or resize.
	 */
	private PathIcon createAppearance()
	{
		return PathIcon.ofSize(width);
	}

	@Override
	public void drawContent(Canvas canvas, boolean printing)
	{
		// Otherwise falls back to the icon at the origin, with the annotation colour as the first
		// colour and black as the second.
		if (getDrawingPicture() != null)
		{
			canvas.drawPicture(getDrawingPicture());
		}
		else
		{
			Paint paint = new Paint();
			PathIcon a = createAppearance();
			a.draw(canvas, 0, 0, getColor(), Color.BLACK, false, paint);
		}
	}

	/**
	 * Makes the same choice as drawContent, but draws the icon at x, y.
	 */
	protected void drawAt(Canvas canvas, boolean printing, int x, int y)
	{
		if (getDrawingPicture() != null)
		{
			canvas.drawPicture(getDrawingPicture());
		}
		else
		{
			Paint paint = new Paint();
			PathIcon a = createAppearance();
			a.draw(canvas, x, y, getColor(), Color.BLACK, false, paint);
		}
	}

	@Override
	public void buildAppearanceStream(ContentStreamWriter contentWriter, ProcessOptions pdfOptions)
	{

	}

	@Override
	protected void parseSpecific(PdfDictionary annot, GraphicsState gst, com.solvalio.android.pdfViewer.content.PageResources res, Destinations dests, float pageHeight) throws PDFException {
		// The width is truncated to an int, so a rectangle 12.7 wide gives width 12.
		this.width = (int) rectangle.width();

		if(getDrawingPicture() == null)
		{
			PathIcon a = createAppearance();
			// Keeps the parsed top-left corner and sets the size to the icon size plus 2 on each
			// axis.
			super.setBounds(rectangle.left, rectangle.top, a.getWidth() + 2, a.getHeight() + 2);
		}

		super.parseSpecific(annot, gst, res, dests, pageHeight);
	}


	@Override
	protected PdfDict toElement() throws PDFException
	{
		PdfDict element = new PdfDict("caret");

		return element;
	}

	@Override
	public Picture getDrawingPicture()
	{
		return drawingPicture;
	}

	@Override
	public String getIntent()
	{
		return intent;
	}

	@Override
	public String getSubtype()
	{
		return "Caret";
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	public void setIntent(String intent)
	{
		// Does nothing for a blank intent or when there is no dictionary; in both cases the intent
		// field also keeps its old value.
		if (dictionary == null || GeometryUtils.isBlank(intent))
			return;

		dictionary.put("IT", new PdfName(intent));

		this.intent = intent;
	}

	@Override
	public String getDefaultSubject()
	{
		return "Insert text";
	}

	@Override
	public PopupAnnotation getPopup()
	{
		PopupAnnotation popup = super.getPopup();
		if (popup == null && dictionary != null && dictionary.getRaw("Contents") != null && !GeometryUtils.isBlank(dictionary.getRaw("Contents").toString()))
		{
			if (getIntent().equals("Replace"))
				return popup;

		}

		return popup;
	}
	
	public ActionAnnotation copy() 
	{
		// Contents, intent and width go through the constructor; copyStyleTo then carries over the
		// shared style.
		CaretAnnotation caretAnnotation = new CaretAnnotation(getContents(), getIntent(), getWidth());
		
		copyStyleTo(caretAnnotation);

		return caretAnnotation;
	}

	public void onUpdate()
	{
		// no-op..
	}

	@Override
	public void setRectangle(RectF toSet)
	{
		// Only the top-left corner of toSet is used; the size always comes from the icon built
		// from the current width.
		PathIcon currentAppearance = createAppearance();
		super.setBounds(toSet.left, toSet.top, currentAppearance.getWidth(), currentAppearance.getHeight());
	}

	@Override
	public void setWidth(int width)
	{
		this.width = width;
		// Re-applies the current rectangle so that its size follows the new icon.
		setRectangle(rectangle);
	}
}
