/*
 * Hosts a pen-input panel over a background image. The first setBackgroundImage call looks up the
 * child views by name through RProvider, wires the color, width, mode, undo, redo and exit buttons
 * to their listeners, and builds the stroker, stroke controller, eraser and undo history; later
 * calls only swap the image and its size. Captured ink arrives in onInkCaptured, is rescaled from
 * view pixels to image pixels, then becomes a new stroke or erases existing ones, in both cases
 * through the UndoManager, whose changes return through onChanged to enable the undo and redo
 * buttons. setStrokes, getStrokes and setModel use that history, so setBackgroundImage must run
 * before them.
 */
package com.zensatro.aileronim;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zensatro.msat.undo.StrokeStore;
import com.zensatro.msat.undo.UndoManager;
import com.zensatro.msat.stroke.StrokeEraser;
import com.zensatro.msat.pressure.SpeedPressureModel;
import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.VOStroke;
import com.zensatro.msat.displaycontroller.BackgroundView;
import com.zensatro.msat.displaycontroller.DrawingView;
import com.zensatro.msat.displaycontroller.StrokeController;
import com.zensatro.msat.stroke2.BezierStroker;
import com.zensatro.msat.stroke2.Stroker;
import com.zensatro.msat.inkcapture.InkCaptureView;

import java.util.ArrayList;
import java.util.List;

public final class AileronIM extends LinearLayout implements UndoManager.Listener,
		InkCaptureView.InkCaptureListener, InkCaptureView.InkStartListener,
		InkCaptureView.InkCaptureObserver, InkCaptureView.InkModeObserver {

	/**
	 * Widths chosen by the four width boxes; the width listeners index this array 0 to 3, so the
	 * first to fourth box give 5, 10, 15 and 20.
	 */
	static final int[] widthOptions = new int[] {5, 10, 15, 20};

	private BackgroundView backgroundView;
	private DrawingView drawingView;

	private ImageButton undoButton;
	private ImageButton redoButton;

	private StrokeEraser strokeEraser;

	private StrokeController displayController;
	InkCaptureView inkCaptureView;

	/**
	 * Intrinsic size of the current background image, used with the background view's on-screen
	 * size to rescale captured points into image coordinates.
	 */
	private int imageWidth;
	private int imageHeight;

	/**
	 * Shared with inkCaptureView as its stroker, so the color and width listeners change it and
	 * onInkCaptured reads the current values back through inkCaptureView.getStroker().
	 */
	Stroker strokeStyle;

	/**
	 * Hidden at setup; only the draw box's long click shows it, while starting ink, touching it,
	 * or a plain draw or erase click hide it.
	 */
	View colorPicker;

	/**
	 * All stroke edits in this class and its listeners go through this history rather than the
	 * StrokeStore directly.
	 */
	UndoManager strokeHistory;

	/**
	 * Package-private so ExitClickListener can read it when the home button is clicked.
	 */
	OnExitClickListener exitClickListener;
	private OnShowListener showListener;
	private OnDismissListener dismissListener;

	public AileronIM(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnExitClickListener(OnExitClickListener listener) {
		this.exitClickListener = listener;
	}

	public void setOnShowListener(OnShowListener listener) {
		this.showListener = listener;
	}

	public void setDismissListener(OnDismissListener listener) {
		this.dismissListener = listener;
	}

	public void show() {
		this.setVisibility(VISIBLE);

		if (showListener != null) {
			final OnShowListener listener = showListener;
		}
	}

	public void dismiss() {
		this.setVisibility(INVISIBLE);

		if (dismissListener != null) {
			final OnDismissListener listener = dismissListener;
		}
	}

	/**
	 * backgroundView is only assigned inside the null-check block, so the lookups and wiring run
	 * once, on the first call. Every id looked up must exist in the layout or RProvider.getId
	 * throws ResourceNotFoundException, and RProvider.setInstance must have run first, since getId
	 * reads a map it fills.
	 */
	public void setBackgroundImage(Drawable backgroundImage) {
		if (backgroundView == null) {
			final Context context = this.getContext();
			// After setup this store is reachable only through strokeHistory; it is given
			// displayController as its listener further down.
			final StrokeStore strokeStore = new StrokeStore();

		    colorPicker = findViewById(RProvider.getId("ColorPicker"));
			colorPicker.setVisibility(View.GONE);
			colorPicker.setOnTouchListener(new ColorPickerTouchListener(this));

			// Black starts checked; each color listener gets all four boxes so it can uncheck the
			// other three, making them act as a single choice.
			final CheckBox blackButton = (CheckBox) findViewById(RProvider.getId("BlackButton"));
			blackButton.setChecked(true);

		    final CheckBox blueButton = (CheckBox) findViewById(RProvider.getId("BlueButton"));
		    final CheckBox redButton = (CheckBox) findViewById(RProvider.getId("RedButton"));
			final CheckBox greenButton = (CheckBox) findViewById(RProvider.getId("GreenButton"));
			blackButton.setOnClickListener(new BlackColorClickListener(this, blackButton, blueButton, redButton, greenButton));
			blueButton.setOnClickListener(new BlueColorClickListener(this, blackButton, blueButton, redButton, greenButton));
			redButton.setOnClickListener(new RedColorClickListener(this, blackButton, blueButton, redButton, greenButton));
			greenButton.setOnClickListener(new GreenColorClickListener(this, blackButton, blueButton, redButton, greenButton));

			// Same scheme for width: the first box starts checked and each listener holds all four
			// boxes.
			final CheckBox thinButton = (CheckBox) findViewById(RProvider.getId("Thick1Button"));
			thinButton.setChecked(true);
		    final CheckBox lightButton = (CheckBox) findViewById(RProvider.getId("Thick2Button"));
		    final CheckBox mediumButton = (CheckBox) findViewById(RProvider.getId("Thick3Button"));
		    final CheckBox thickButton = (CheckBox) findViewById(RProvider.getId("Thick4Button"));
			thinButton.setOnClickListener(new ThinWidthClickListener(this, thinButton, lightButton, mediumButton, thickButton));
			lightButton.setOnClickListener(new LightWidthClickListener(this, thinButton, lightButton, mediumButton, thickButton));
			mediumButton.setOnClickListener(new MediumWidthClickListener(this, thinButton, lightButton, mediumButton, thickButton));
			thickButton.setOnClickListener(new ThickWidthClickListener(this, thinButton, lightButton, mediumButton, thickButton));

			drawingView = (DrawingView) findViewById(RProvider.getId("itemContainer"));
			inkCaptureView = (InkCaptureView) findViewById(RProvider.getId("inkCaptureView"));
			backgroundView = (BackgroundView) findViewById(RProvider.getId("backgroundImage"));

			colorPicker.setVisibility(View.GONE);

			// Bezier stroking with speed-based pressure; VOStrokeRenderer builds the same stroker
			// setup when redrawing saved strokes.
			strokeStyle = new BezierStroker();
			strokeStyle.setPressureModel(new SpeedPressureModel());

			inkCaptureView.setStroker(strokeStyle);
			// Each cast selects the setListener overload for one interface, so this object is
			// registered four times, once per role.
			inkCaptureView.setListener((InkCaptureView.InkCaptureListener) this);
			inkCaptureView.setListener((InkCaptureView.InkStartListener) this);
			inkCaptureView.setListener((InkCaptureView.InkCaptureObserver) this);
			inkCaptureView.setListener((InkCaptureView.InkModeObserver) this);

			displayController = new StrokeController(context, inkCaptureView, drawingView, backgroundView);

			strokeEraser = new StrokeEraser();

			// The history wraps the store, and the store reports its changes to displayController,
			// which links the capture, drawing and background views.
			strokeHistory = new UndoManager(strokeStore);
			strokeHistory.setListener(this);
			strokeStore.setListener(displayController);

			final CheckBox eraseButton = (CheckBox) findViewById(RProvider.getId("eraseButton"));
			final CheckBox drawButton = (CheckBox) findViewById(RProvider.getId("drawButton"));
			eraseButton.setOnClickListener(new EraseClickListener(this, eraseButton, drawButton));
			eraseButton.setOnLongClickListener(new EraseLongClickListener(this, eraseButton, drawButton));
			drawButton.setOnClickListener(new DrawClickListener(this, eraseButton, drawButton));
			drawButton.setOnLongClickListener(new DrawLongClickListener(this, eraseButton, drawButton));

			// Drawing is the default mode
			drawButton.setChecked(true);

			ImageButton exitButton = (ImageButton) findViewById(RProvider.getId("homeButton"));
			// The panel is passed as both owner and source, so the exit callback receives this
			// panel.
			exitButton.setOnClickListener(new ExitClickListener(this, this));

			undoButton = (ImageButton) findViewById(RProvider.getId("undoButton"));
			redoButton = (ImageButton) findViewById(RProvider.getId("redoButton"));
			undoButton.setOnClickListener(new UndoClickListener(this));
			redoButton.setOnClickListener(new RedoClickListener(this));

			// Both start disabled because the history is empty; onChanged refreshes them after
			// each history change.
			undoButton.setEnabled(false);
			redoButton.setEnabled(false);
		}

        // A null image passes here but then throws NullPointerException on getIntrinsicWidth.
        backgroundView.setImageDrawable(backgroundImage);

        imageWidth = backgroundImage.getIntrinsicWidth();
		imageHeight = backgroundImage.getIntrinsicHeight();
	}

	/**
	 * Clears the history, then adds a new VOStroke built from each given stroke; a null list
	 * leaves the history empty after the clear.
	 */
	public void setStrokes(List<VOStroke> strokes) {
		strokeHistory.clear();

		if (strokes != null) {
			final List<VOStroke> processedStrokeList = new ArrayList<VOStroke>(strokes.size());

			for (VOStroke stroke : strokes) {
				processedStrokeList.add(new VOStroke(stroke));
			}

			strokeHistory.addStrokes(processedStrokeList);
		}
	}

	/**
	 * Returns a fresh list of new VOStroke objects built from the history's strokes, so adding to
	 * or removing from it leaves the history's list alone.
	 */
	public List<VOStroke> getStrokes() {
		final List<VOStroke> storeStrokes = strokeHistory.getStrokes();
		final List<VOStroke> processedStrokeList = new ArrayList<VOStroke>(storeStrokes.size());

		for (VOStroke stroke : storeStrokes) {
			processedStrokeList.add(new VOStroke(stroke));
		}

		return processedStrokeList;
	}

	/**
	 * Unlike setStrokes, passes the model's stroke objects straight to the history without
	 * building new ones; a null model or a null stroke list leaves the history empty.
	 */
	public void setModel(StrokeStore model) {
		strokeHistory.clear();

		if ((model != null) && (model.getStrokes() != null)) {
			strokeHistory.addStrokes(model.getStrokes());
		}
	}

	/**
	 * Any new gesture closes the color picker.
	 */
	@Override
	public void onInkStart() {
		colorPicker.setVisibility(View.GONE);
	}

	/**
	 * Points arrive in view coordinates and are rewritten in place. Example: background left 100,
	 * width 500, image 1000 wide; a point at x 350 becomes 1000 × (350 − 100) / 500 = 500.
	 */
	@Override
	public void onInkCaptured(InkCaptureView inkCaptureView, List<VOPoint> points) {
		final int left = backgroundView.getLeft();
		final int top = backgroundView.getTop();
		final int backgroundWidth = backgroundView.getWidth();
		final int backgroundHeight = backgroundView.getHeight();

		// Remap points from the view into the background image's coordinate system.
		for (VOPoint point : points) {
			point.x = (imageWidth * (point.x - left)) / backgroundWidth;
			point.y = (imageHeight * (point.y - top)) / backgroundHeight;
		}

		// DRAWING stores one stroke with the stroker's current width and color; ERASING edits
		// existing strokes; SELECTING does nothing; any other mode throws.
		switch (inkCaptureView.getMode()) {
			case DRAWING:
				float strokeWidth = inkCaptureView.getStroker().getWidth();
				int strokeColor = inkCaptureView.getStroker().getColor();
				final VOStroke newStroke = new VOStroke(points, strokeWidth, strokeColor);

				strokeHistory.addStroke(newStroke);
				break;
			case ERASING: {
				final StrokeStore store = strokeHistory.getStrokeStore();
				final int pointCount = points.size();
				// Eraser reach of 10 view pixels converted to image pixels, using the larger of
				// the two axes' scales. Example: a 1000×800 image shown at 500×500 gives max(20,
				// 16) = 20.
				final float minimumErasionDistance = Math.max(imageWidth * 10f / backgroundView.getWidth(),
						10f * imageHeight / backgroundView.getHeight());

				// Gestures of fewer than three points erase nothing. Each consecutive pair of
				// points is passed to the eraser as one segment, after it has loaded the current
				// store.
				if (pointCount > 2) {
					strokeEraser.loadStrokes(store);
					VOPoint previousPoint = points.get(0);

					for (int i = 1; i < pointCount; ++i) {
						VOPoint currentPoint = points.get(i);

						strokeEraser.erase(previousPoint, currentPoint, minimumErasionDistance);
						previousPoint = currentPoint;
					}

					// Both lists are taken before clear, and the swap of new strokes for erased
					// ones goes into the history as one replace, leaving the eraser empty for the
					// next gesture.
					final List<VOStroke> newStrokes = strokeEraser.buildOutputStrokes();
					final List<VOStroke> oldStrokes = strokeEraser.getErasedStrokes();
					strokeHistory.replaceStrokes(newStrokes, oldStrokes);
					strokeEraser.clear();
				}
				break;
			}
			case SELECTING:
				break;
			default:
				throw new RuntimeException("Unsupported ink capture mode " + inkCaptureView.getMode());
		}
	}

	/**
	 * Called by the UndoManager after each change, keeping the buttons in step with what can be
	 * undone or redone.
	 */
	@Override
	public void onChanged(UndoManager observable) {
		undoButton.setEnabled(observable.canUndo());
		redoButton.setEnabled(observable.canRedo());
	}
}
