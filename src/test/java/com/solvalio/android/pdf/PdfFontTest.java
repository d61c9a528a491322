package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;

import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFFontStandard.PDFFontFamily;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.File;

/**
 * Text is measured for wrapping with the typeface of the standard font, a copy in the assets
 * whose advance widths are those of the standard PDF font (its AFM file). Which asset the
 * typeface comes from is checked through Robolectric's typeface shadow; the widths of that
 * asset are measured with java.awt (Robolectric's legacy Paint does not measure text).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfFontTest {
	private static float width(PDFFontFamily family, PDFFont.Style style, String text) throws Exception {
		PDFFontStandard font = new PDFFontStandard(family, style, 100);
		ShadowLegacyTypeface shadow = Shadow.extract(font.getTextPaint().getTypeface());
		String asset = shadow.getFontDescription().getFamilyName();
		assertEquals("fonts/" + font.getBaseFontName() + ".ttf", asset);
		Font awt = Font.createFont(Font.TRUETYPE_FONT, new File("target/assets", asset)).deriveFont(font.getSize());
		return (float) awt.getStringBounds(text, new FontRenderContext(null, true, true)).getWidth();
	}

	@Test
	public void measuresTextWithStandardFontWidths() throws Exception {
		System.setProperty("java.awt.headless", "true");
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		// at 100 pt; Helvetica: H 722, e 556, l 222, o 556; Helvetica-Bold: H 722, e 556, l 278, o 611
		assertEquals(227.8f, width(PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, "Hello"), 0.2f);
		assertEquals(244.5f, width(PDFFontFamily.HELVETICA, PDFFont.Style.BOLD, "Hello"), 0.2f);
		// Times-Roman: W 944, i 278, d 500, t 278, h 500; Courier: 600 for every character
		assertEquals(250f, width(PDFFontFamily.TIMESROMAN, PDFFont.Style.NORMAL, "Width"), 0.2f);
		assertEquals(300f, width(PDFFontFamily.COURIER, PDFFont.Style.BOLDITALIC, "iiWWm"), 0.2f);
	}
}
