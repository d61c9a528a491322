package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.util.Vector;

/** SetOCGState: turns layers (optional content groups) on, off or over, run by run. */
public class SetOCGState extends Action {
	public static final int OCG_ACTION_ON = 0;
	public static final int OCG_ACTION_OFF = 1;
	public static final int OCG_ACTION_TOGGLE = 2;

	/** One run of the State array: a setting and the layers it applies to. */
	public static class Sequence {
		private final int setting;
		private final Vector layers;

		public Sequence(int setting, Vector layers) {
			this.setting = setting;
			this.layers = layers;
		}
	}

	private final Vector sequences;

	public SetOCGState(Vector sequences) {
		this.sequences = sequences;
	}

	@Override
	public String getActionType() {
		return "SetOCGState";
	}

	@Override
	public void perform(PDFDocument doc, Host host) {
		for (Object o : sequences) {
			Sequence s = (Sequence) o;
			for (Object l : s.layers) {
				Layer layer = (Layer) l;
				if (layer != null)
					layer.setVisible(s.setting == OCG_ACTION_TOGGLE ? !layer.isVisible() : s.setting == OCG_ACTION_ON);
			}
		}
	}
}
