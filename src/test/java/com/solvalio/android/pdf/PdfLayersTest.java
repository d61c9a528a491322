/*
 * Builds small PDFs in a temporary folder, opens them as PDFDocument and checks the LayerManager
 * built from the catalog's OCProperties. It covers the order layers are listed in, their starting
 * visibility from /D /OFF, radio groups switching each other off, and gates built from a
 * membership dictionary or a single layer. It also checks that drawing leaves out content marked
 * for hidden layers, by rendering the page at 200 x 100 onto an AwtCanvas and sampling pixels.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.content.OptionalContentGate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Layers (optional content): listed from the catalog, switched, radio groups, membership gates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfLayersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Layers named in /Order are listed first, in that order; groups found only in /OCGs follow.
	 * Rivers starts hidden because it is in /OFF, so the listing reads Roads+ Rivers- Notes+.
	 */
	@Test
	public void layersListedAndSwitched() throws Exception {
		// Order lists Roads and Rivers (one radio group, Rivers off); Notes is only in OCGs
		PDFDocument pdf = new PDFDocument(TestPdfs.write(tmp.getRoot(), "layers.pdf", TestPdfs.build(
				"<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [4 0 R 5 0 R 6 0 R]"
						+ " /D << /Order [4 0 R 5 0 R] /OFF [5 0 R] /RBGroups [[4 0 R 5 0 R]] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>", "<< /Type /Page /Parent 2 0 R >>",
				"<< /Type /OCG /Name (Roads) >>", "<< /Type /OCG /Name (Rivers) >>", "<< /Type /OCG /Name (Notes) >>")).getPath(), null);
		LayerManager layers = pdf.getLayerManager();
		StringBuilder listed = new StringBuilder();
		for (int i = 0; i < layers.getLayerCount(); i++)
			listed.append(layers.getLayer(i).getName()).append(layers.getLayer(i).isVisible() ? "+ " : "- ");
		assertEquals("Roads+ Rivers- Notes+ ", listed.toString());

		// content shown when all of Rivers and Notes are on
		PdfArray groups = (PdfArray) ((PdfDictionary) pdf.getCatalog().getResolved("OCProperties")).getResolved("OCGs");
		PdfDictionary membership = new PdfDictionary();
		membership.put("Type", new PdfName("OCMD"));
		PdfArray both = new PdfArray();
		// Indexes 1 and 2 of the /OCGs array are Rivers and Notes, so the gate needs both of them
		// on under the AllOn policy.
		both.addElement(groups.resolveElement(1));
		both.addElement(groups.resolveElement(2));
		membership.put("OCGs", both);
		membership.put("P", new PdfName("AllOn"));
		OptionalContentGate gate = new OptionalContentGate(membership, layers);
		final List<String> told = new ArrayList<String>();
		// The listener records the layer name followed by its new visibility. Later, only the
		// Rivers change is expected to be reported to this gate.
		gate.addListener(new LayerListener() {
			@Override
			public void stateChanged(Layer layer, boolean visible) {
				told.add(layer.getName() + visible);
			}
		});
		// Rivers starts off, so AllOn fails at once.
		assertFalse(gate.isVisible());

		// Roads and Rivers share one /RBGroups entry, so turning Rivers on must turn Roads off.
		// Roads is not a member of the gate, and the expected list holds only Rivers.
		layers.getLayer(1).setVisible(true);
		assertFalse("Roads goes off with Rivers on: one radio group", layers.getLayer(0).isVisible());
		assertTrue(gate.isVisible());
		assertEquals("[Riverstrue]", told.toString());
		// Notes going off breaks AllOn again, even though Rivers stays on.
		layers.getLayer(2).setVisible(false);
		assertFalse(gate.isVisible());
		assertTrue("a gate of a layer follows it", !new OptionalContentGate(layers.getLayer(2)).isVisible());
	}

	/**
	 * An array nested in /Order lists its layers in place, after the layer they follow. The result
	 * is one flat list: Roads, Rivers, Notes.
	 */
	@Test
	public void nestedOrderListedInPlace() throws Exception {
		// Order nests Rivers and Notes under Roads
		PDFDocument pdf = new PDFDocument(TestPdfs.write(tmp.getRoot(), "nested.pdf", TestPdfs.build(
				"<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [4 0 R 5 0 R 6 0 R] /D << /Order [4 0 R [5 0 R 6 0 R]] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>", "<< /Type /Page /Parent 2 0 R >>",
				"<< /Type /OCG /Name (Roads) >>", "<< /Type /OCG /Name (Rivers) >>", "<< /Type /OCG /Name (Notes) >>")).getPath(), null);
		LayerManager layers = pdf.getLayerManager();
		StringBuilder listed = new StringBuilder();
		for (int i = 0; i < layers.getLayerCount(); i++)
			listed.append(layers.getLayer(i).getName()).append(' ');
		assertEquals("Roads Rivers Notes ", listed.toString());
	}

	@Test
	public void hiddenLayerPaintsNoPaths() throws Exception {
		// a red square in Roads, a blue one in Rivers (off at the start)
		PDFDocument pdf = new PDFDocument(TestPdfs.write(tmp.getRoot(), "squares.pdf", TestPdfs.build(
				"<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [4 0 R 5 0 R] /D << /OFF [5 0 R] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << /Properties << /R 4 0 R /V 5 0 R >> >> /Contents 6 0 R >>",
				"<< /Type /OCG /Name (Roads) >>", "<< /Type /OCG /Name (Rivers) >>",
				TestPdfs.stream("", "/OC /R BDC 1 0 0 rg 10 10 30 30 re f EMC /OC /V BDC 0 0 1 rg 100 10 30 30 re f EMC"))).getPath(), null);
		AwtCanvas shown = new AwtCanvas(200, 100);
		pdf.getPage(0).draw(shown, 200, 100, true);
		// The canvas y axis runs downwards, so the red square at PDF y 10..40 covers pixel rows
		// 60..90. Pixel (25, 75) lies inside it. The blue square at x 100..130, sampled at 115,
		// stays white because Rivers is off.
		assertEquals(0xFFFF0000, shown.pixel(25, 75));
		assertEquals(0xFFFFFFFF, shown.pixel(115, 75));
		pdf.getLayerManager().getLayer(0).setVisible(false);
		AwtCanvas hidden = new AwtCanvas(200, 100);
		pdf.getPage(0).draw(hidden, 200, 100, true);
		assertEquals(0xFFFFFFFF, hidden.pixel(25, 75));
	}

	/**
	 * BMC/EMC pairs nest. The EMC that closes /Span must not end the /OC section, so the blue
	 * square before the outer EMC stays hidden and only the red square after it is drawn.
	 */
	@Test
	public void nestedMarkedContentKeepsLayerHidden() throws Exception {
		// a span inside Rivers (off) ends before the blue square
		PDFDocument pdf = new PDFDocument(TestPdfs.write(tmp.getRoot(), "nested.pdf", TestPdfs.build(
				"<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [4 0 R] /D << /OFF [4 0 R] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << /Properties << /V 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /OCG /Name (Rivers) >>",
				TestPdfs.stream("", "/OC /V BDC /Span BMC EMC 0 0 1 rg 100 10 30 30 re f EMC 1 0 0 rg 10 10 30 30 re f"))).getPath(), null);
		AwtCanvas page = new AwtCanvas(200, 100);
		pdf.getPage(0).draw(page, 200, 100, true);
		assertEquals(0xFFFFFFFF, page.pixel(115, 75));
		assertEquals(0xFFFF0000, page.pixel(25, 75));
	}
}
