/*
 * Image view that tells one registered listener each time its size changes. The base class handles
 * the change before the listener is called.
 */
package com.zensatro.msat.displaycontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BackgroundView extends ImageView {
	
	public interface SizeListener {
		public void onResized();
	}
	
	private SizeListener sizeListener;

	public BackgroundView(Context context) {
		super(context);
	}
	
	public BackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final void setSizeListener(SizeListener l) {
		this.sizeListener = l;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The listener is optional; when none is set, size changes are only handled by the base
		// class.
		if (sizeListener != null)
			sizeListener.onResized();
	}
	
}
