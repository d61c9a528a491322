/*
 * Shows a signature widget's validation result in a dialog. The title icon is a ValidityDrawable,
 * and the body is a text block followed by a button. The icon and text both come from the widget's
 * SignatureValidity, and the signer details come from the widget's sign name, date, reason and
 * location. The button opens a CertificateDialog for the validator's certificates. The constructor
 * must request the left-icon window feature before setting content, and it sets the icon drawable
 * afterwards.
 */
package com.solvalio.notes.dialogs.colors;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.viewer.tile.ViewUtils;

import java.text.DateFormat;

public class SignatureValidationDialog extends Dialog {
	/**
	 * Draws one of three status icons: a green check when every check is valid, a red cross when
	 * the signature is not valid, and a bold blue question mark for any other state.
	 */
	private class ValidityDrawable extends Drawable {
		private SignatureValidity validity;
		private Paint paint;
		private float density = 1;

		public ValidityDrawable (SignatureValidity validity) {
			// Screen density scales only the stroke width and text size; the coordinates used in
			// draw are fixed, unscaled values.
			density = SignatureValidationDialog.this.getContext().getResources().getDisplayMetrics().density;
			this.validity = validity;

			paint = new Paint();
			if (validity.isAllValid()) {
				paint.setColor(Color.rgb(0, 0xff, 0));
				paint.setStrokeWidth(3 * density);
			} else if (validity.isNotValid()){
				paint.setColor(Color.rgb(0xff, 0, 0));
				paint.setStrokeWidth(3 * density);
			} else {
				paint.setColor(Color.rgb(0, 0, 0xff));
				paint.setTextSize(25 * density);
				paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
				paint.setAntiAlias(true);
				paint.setSubpixelText(true);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			//Empty.
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			//Empty.
		}

		@Override
		public int getOpacity() {
			return 0;
		}

		@Override
		public void draw(Canvas canvas) {
			if (validity.isAllValid()) {
				// The check mark is two segments, from (0,30) to (18,41) and then up to (50,6),
				// inside a box about 50 units wide.
				canvas.drawLine(0, 30, 18, 41, paint);
				canvas.drawLine(18, 41, 50, 6, paint);
			} else if (validity.isNotValid()) {
				paint.setColor(Color.rgb(0xff, 0, 0));
				canvas.drawLine(0, 0, 50, 50, paint);
				canvas.drawLine(0, 50, 50, 0, paint);
			} else {
				// Measures the "?" glyph so that its baseline can be placed at the glyph height
				// plus 2 and the mark sits just inside the top edge.
				Rect rect = new Rect();
				paint.getTextBounds("?", 0, 1, rect);

				// Paints the glyph twice, filled and then stroked, so an outline is drawn over the
				// fill in the same blue.
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText("?", 1, rect.height() + 2, paint);
				paint.setColor(Color.BLUE);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawText("?", 1, rect.height() + 2, paint);
			}
		}
	}

	public SignatureValidationDialog(Context context, final SignatureWidget widget) {
		super(context);
		setCanceledOnTouchOutside(true);
		// Window features have to be requested before setContentView, which is why this call comes
		// before the content is built.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setTitle(StringLookup.getString("SignatureValidationStatus"));
		setContentView(buildContentView(widget));
		// The icon is attached only after the content is set, once the left-icon feature is
		// active.
		this.setFeatureDrawable(Window.FEATURE_LEFT_ICON, new ValidityDrawable(widget.getSignatureValidity()));
	}

	private TextView buildInfoView (SignatureWidget widget) {
		int padding = ViewUtils.dpToPx(5, getContext());

		// Starts with the validity text, then one label and tab-separated value per line; the
		// location line has no trailing newline.
		StringBuffer info = new StringBuffer(widget.getSignatureValidity().getValidityText());
		info.append("\n\n");

		info.append(StringLookup.getString("Signer") + ":\t" + widget.getSignName() + "\n");
		// A missing date goes through formatField(null), so it shows the same "not available"
		// placeholder as any other missing field.
		if(widget.getSignDateTime() != null) {
			info.append(StringLookup.getString("Date") + ":\t") ;
			info.append(DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.LONG).format(widget.getSignDateTime()));
			info.append("\n");
		} else {
			info.append(StringLookup.getString("Date") + ":\t") ;
			info.append(formatField(null) + "\n");
		}

		info.append(StringLookup.getString("Reason") + ":\t" + formatField(widget.getSignReason()) + "\n");
		info.append(StringLookup.getString("Location") + ":\t" + formatField(widget.getSignLocation()));

		TextView textView = new TextView(getContext());
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(info.toString());
		textView.setTextColor(Color.LTGRAY);
		return textView;
	}

	/**
	 * Replaces a null value with the localized "NotAvailable" text in angle brackets; an empty
	 * string is passed through unchanged.
	 */
	private String formatField(String field) {
		if (field == null) {
			return "<" + StringLookup.getString("NotAvailable") + ">";
		}

		return field;
	}

	private View buildContentView(final SignatureWidget widget) {
		Button certDetails = new Button(getContext());
		certDetails.setText(StringLookup.getString("CertificateDetails"));
		certDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click reads the validator's current certificates and opens a new dialog; a
				// null array makes that dialog show its "no certificate found" message.
				new CertificateDialog(getContext(), widget.getValidator().getCertificates()).show();
			}
		});
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(0, ViewUtils.dpToPx(5, getContext()), 0, 0);
		btnParams.gravity = Gravity.CENTER_HORIZONTAL;
		certDetails.setLayoutParams(btnParams);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 17.0F));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(buildInfoView(widget));
		layout.addView(certDetails);

		return layout;
	}
}
