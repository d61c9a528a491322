/*
 * Models a text note annotation shown as a fixed note icon. Both constructors set an opaque yellow
 * colour, NoZoom and NoRotate, and the note PathIcon. Parsing reads Open, Name, StateModel and
 * State, and sizes the bounds to the icon plus 2 when no picture exists. On screen, the icon is
 * recorded once into a picture. buildAppearanceStream draws its own note outline with lines of
 * text into the PDF content instead. Each setter updates its field and mirrors the value into the
 * dictionary when there is one. isPrintable always returns false.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Text;
import com.solvalio.android.pdf.annotations.support.PathIcon;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.xml.PdfDict;

public class TextAnnotation extends ContentsAnnotation implements Text
{
	private String iconName = "Note";
	private boolean initialOpen;
	private String stateModel;
	private String state;
	private boolean hidden = false;
	/**
	 * Set to the note icon by both constructors; getIconWidth and getIconHeight read it, so it
	 * must be set before they run.
	 */
	private PathIcon appearance;

	public TextAnnotation(float fPageHeight)
	{
		super(fPageHeight);

		// 0xFFFFFF00 is an ARGB int for opaque yellow.
		setColor(0xFFFFFF00);
		setNoZoom(true);
		setNoRotate(true);

		// build out an appearance based on the notes icon
		appearance = PathIcon.NOTE_ICON;

		setRectangle(rectangle);
	}

	public TextAnnotation(String contents, boolean initialOpen, String iconName)
	{
		super(0);
		setContents(contents);
		setInitialOpen(initialOpen);
		setIconName(iconName);

		setColor(0xFFFFFF00);
		setNoZoom(true);
		setNoRotate(true);

		// build out an appearance based on the notes icon
		appearance = PathIcon.NOTE_ICON;

		setRectangle(rectangle);
	}

	protected static void fillDictionary(PdfDict element, PdfDictionary dict)
	{
		dict.put("Subtype", new PdfName("Text"));
	}

	@Override
	public void drawContent(Canvas canvas, boolean printing)
	{
		if (getDrawingPicture() != null && !isInvisible())
		{
			canvas.drawPicture(getDrawingPicture());
		}
	}

	@Override
	public void copyStyleTo(ActionAnnotation a)
	{
		// The target must be a TextAnnotation, or the cast throws; initialOpen is copied on top of
		// the shared style.
		super.copyStyleTo(a);

		((TextAnnotation) a).setInitialOpen(isInitialOpen());
	}

	@Override
	public void buildAppearanceStream(ContentStreamWriter contentWriter, ProcessOptions pdfOptions)
	{
		// Outline of the note icon
		PDFPath icon_shape = new PDFPath(getRectangle().height());
		icon_shape.moveTo(1, 1);
		icon_shape.lineTo(17, 1);
		icon_shape.lineTo(17, 15);
		icon_shape.lineTo(12, 20);
		icon_shape.lineTo( 1, 20);
		icon_shape.lineTo( 1,  1);

		// Traces the same outline, then adds three text lines at y 5, 9 and 13 and the folded
		// corner from (17,15) to (12,15) to (12,20).
		PDFPath icon_shape_line = new PDFPath(getRectangle().height());
		icon_shape_line.moveTo(1, 1);
		icon_shape_line.lineTo(17, 1);
		icon_shape_line.lineTo(17, 15);
		icon_shape_line.lineTo(12, 20);
		icon_shape_line.lineTo( 1, 20);
		icon_shape_line.lineTo( 1,  1);
		icon_shape_line.moveTo( 4,  5);
		icon_shape_line.lineTo(13,  5);
		icon_shape_line.moveTo( 4,  9);
		icon_shape_line.lineTo(13,  9);
		icon_shape_line.moveTo( 4, 13);
		icon_shape_line.lineTo(10, 13);
		icon_shape_line.moveTo(17, 15);
		icon_shape_line.lineTo(12, 15);
		icon_shape_line.lineTo(12, 20);

		// Draw fill
		PDFPaint paintObj = new PDFPaint();
		paintObj.setFillColor(getColor());
		// The stroke is black, with the alpha of the fill colour.
		paintObj.setStrokeColor(Color.argb(Color.alpha(getColor()), 0, 0, 0));
		// The same paint object is used first to fill the outline and then, switched to stroke, to
		// draw the lines over it.
		paintObj.setStyle(PDFPaint.Style.FILL);
		contentWriter.drawBytes(icon_shape.getBytes(), paintObj);

		// Draw the icon lines
		paintObj.setStyle(PDFPaint.Style.STROKE);
		contentWriter.drawBytes(icon_shape_line.getBytes(), paintObj);
	}


	public void setPosition(float x, float y) {

		// The rectangle starts at x, y and takes the icon size plus 2 on each axis, whatever the
		// earlier size was.
		super.setRectangle(new RectF(x, y, x + getIconWidth(), y + getIconHeight()));

	}

	@Override
	public void parseSpecific(PdfDictionary annot, GraphicsState gst, com.solvalio.android.pdfViewer.content.PageResources res, Destinations dests, float pageHeight) throws PDFException {

		// Open defaults to false and Name to Note when they are absent.
		initialOpen = GeometryUtils.toBooleanOrDefault(annot.getResolved("Open"), false);
		iconName = annot.getResolved("Name") != null ? annot.getResolved("Name").getText() : "Note"; // "Note" is default

		PdfObject obj = annot.getResolved("StateModel");
		if (obj != null)
			stateModel = obj.getText();

		obj = annot.getResolved("State");
		if (obj != null)
			state = obj.getText();

		// The bounds are sized to the icon only while no drawing picture exists yet.
		if(drawingPicture == null)
		{
			super.setBounds(rectangle.left, rectangle.top, getIconWidth(), getIconHeight());
		}

		// ContentsAnnotation then reads the Contents string.
		super.parseSpecific(annot, gst, res, dests, pageHeight);
	}


	@Override
	protected PdfDict toElement() throws PDFException
	{
		// Returns a bare text element with no attributes or children.
		PdfDict element = new PdfDict("text");


		return element;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}


	@Override
	public Picture getDrawingPicture()
	{
		if (drawingPicture == null)
		{
			// The picture is recorded even when appearance is null, which gives an empty picture.
			// Its size is the rectangle size truncated to ints.
			drawingPicture = new Picture();

			if (appearance != null)
			{
				Canvas canvas = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
				appearance.draw(canvas, 0, 0, getColor(), Color.BLACK, false);
			}

			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public String getIconName()
	{
		return iconName;
	}

	@Override
	public String getState()
	{
		return state;
	}

	@Override
	public String getStateModel()
	{
		return stateModel;
	}

	@Override
	public String getSubtype()
	{
		return "Text";
	}

	@Override
	public boolean isInitialOpen()
	{
		return initialOpen;
	}

	@Override
	public boolean isPrintable()
	{
		return false;
	}


	public ActionAnnotation copy()
	{
		// Starts with null contents, closed and with the Note icon; copyStyleTo then copies the
		// style and initialOpen from this annotation.
		TextAnnotation annotation = new TextAnnotation(null, false, "Note");
		copyStyleTo(annotation);
		return annotation;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public float getIconWidth()
	{
		// The icon width plus 2.
		return appearance.getWidth() + 2;
	}

	public void onUpdate()
	{
		// no-op..
	}

	@Override
	public String getDefaultSubject()
	{
		return "Text";
	}

	public float getIconHeight()
	{
		// The icon height plus 2.
		return appearance.getHeight() + 2;
	}

	@Override
	public void setIconName(String strIconName)
	{
		this.iconName = strIconName;
		// With a dictionary, a null name removes Name. The field is set either way.
		if (dictionary != null)
        {
            if (strIconName != null)
            {
                dictionary.put("Name", new PdfName(strIconName));
            }
            else
            {
                dictionary.removeKey("Name");
            }
        }
	}

	@Override
	public void setInitialOpen(boolean bInitialOpen)
	{
		this.initialOpen = bInitialOpen;
		if (dictionary != null)
		{
		    // Open is always written when a dictionary exists, even for false.
		    dictionary.put("Open", new PdfBoolean(bInitialOpen));
		}
	}

	@Override
	public void setState(String strState)
	{
		// Without a dictionary, only the field changes. With one, a null state removes State and
		// any other value is written as a PDF string.
		if (dictionary != null)
		if (strState != null)
		{
		    dictionary.put("State", new PdfString(strState));
		}
		else
		{
		    dictionary.removeKey("State");
		}
		this.state = strState;
	}

	@Override
	public void setStateModel(String strStateModel)
	{
		// Uses the same pattern as setState, for the StateModel key.
		if (dictionary != null)
		if (strStateModel != null)
		{
		    dictionary.put("StateModel", new PdfString(strStateModel));
		}
		else
		{
		    dictionary.removeKey("StateModel");
		}
		this.stateModel = strStateModel;
	}
}
