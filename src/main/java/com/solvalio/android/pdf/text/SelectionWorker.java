package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Worker performs the selection calculations asynchronously in a separate thread
 */
public class SelectionWorker {
	
	private Worker worker = new Worker();
	
	private interface Task {
		void execute();
	}
	
	/**
	 * The calculation thread. Results are cached, so the selection shape
	 * returned may not yet reflect the latest requests.
	 */
	private class Worker extends Thread {
		
		private SelectionEngine engine;
		
		private Matrix  pendingTransform;
		private PointF  pendingTranslate;
		private PointF  pendingScale;
		private boolean lastWasTranslate;
		
		private Task    pendingRequest;
		
		private boolean quadsReady;
		private boolean dirty = true;
		private boolean waiting;
		
		private Shape selectionShape;
		private Collection<PointF[]> quadrilaterals;
		
		private Task nextTask;
		private Task task;
				
		private class BuildTask implements Task {
			List<TextSpan> source;
			BuildTask(List<TextSpan> source) { 
				this.source = source; 
			}
			@Override
			public void execute() {
				engine = new SelectionEngine( source, 0 );
			}
		}
						
		private class TranslateTask implements Task {
			PointF offset;
			TranslateTask(PointF offset) { 
				this.offset = offset; 
			}
			@Override
			public void execute() {
				engine.translate(offset);
				dirty = true;
			}
		}

		private class ScaleTask implements Task {
			PointF scale;
			ScaleTask(PointF scale) { 
				this.scale = scale; 
			}
			@Override
			public void execute() {
				engine.scale(scale);
				dirty = true;
			}
		}

		private class TransformTask implements Task {
			Matrix matrix;
			TransformTask(Matrix matrix) { 
				this.matrix = matrix; 
			}
			@Override
			public void execute() {
				engine.transform(matrix);
			}
		}

		private class ShapeTask implements Task {
			@Override
			public void execute() {
				Shape shape = engine.getSelectionShape();
				synchronized(Worker.this) {
					selectionShape = shape;
				}
			}
		}
		
		private class QuadrilateralsTask implements Task {
			@Override
			public void execute() {
				Vector<PointF[]> quadrilaterals = engine.getQuadrilaterals();
				synchronized(Worker.this) {
					Worker.this.quadrilaterals = quadrilaterals;
					quadsReady = true;
					dirty = false;
				}
			}
		}
								
		private void dispatchNext() {
			if ( nextTask != null ) {
				task = nextTask;
				nextTask = null;
			}
			else if ( pendingTransform != null ) {
				// applied directly while holding the lock
				engine.transform( pendingTransform );
				pendingTransform = null;
				dirty = true;
			}
			else if ( pendingScale != null ) {
				task = new ScaleTask( pendingScale );
				pendingScale = null;
			}
			else if ( ( !lastWasTranslate && ( pendingTranslate != null ) ) ||
					( pendingRequest == null ) ) {
				// alternate between translations and requests
				if ( pendingTranslate == null )
					return;
				task = new TranslateTask( pendingTranslate );
				pendingTranslate = null;
				lastWasTranslate = true;
			}
			else {
			    task = pendingRequest;
			    pendingRequest = null;
			    lastWasTranslate = false;
			}
		}
		
		private boolean hasWork() {
			return ( ( nextTask != null ) || ( engine != null ) ) &&
					( ( nextTask != null ) ||
					  ( pendingScale != null ) || (pendingTranslate != null) || 
					  ( pendingRequest != null ) || (pendingTransform != null) );
		}
		
		public synchronized Shape takeSelectionShape() {
			return selectionShape;
		}
		
		public synchronized void setTransform( Matrix matrix ) {
			pendingTransform = matrix;
			notify();
		}
		
		public synchronized void setTranslate( PointF vector ) {
			pendingTranslate = vector;
			notify();
		}

		public synchronized void setSource( List<TextSpan> source ) {
			nextTask = new BuildTask( source );
			notify();
		}
		
		public synchronized Collection<PointF[]> takeQuadrilaterals() {
			quadsReady = false;
			return quadrilaterals;
		}
		
		public synchronized void setScale( PointF vector ) {
			pendingScale = vector;
			notify();
		}
		
		public synchronized boolean isFresh() {
			return quadsReady;
		}
		
		public synchronized void requestShape() {
			pendingRequest = new ShapeTask();
			notify();
		}
		
		public synchronized void requestQuadrilaterals() {
			pendingRequest = new QuadrilateralsTask();
			notify();
		}
		
		public synchronized Collection<PointF[]> awaitQuadrilaterals() {
			// block the calling thread until the calculation thread
			// is idle...
			while ( !waiting )
				try { 
					wait(); 
				} catch ( InterruptedException ie ) {/**/}
				// apply all deferred transform, scale and translate operations
				// before using
				if ( pendingTransform != null ) {
					engine.transform( pendingTransform );
					pendingTransform = null;
					dirty = true;
				}
				if ( pendingScale != null ) {
					engine.scale( pendingScale );
					pendingScale = null;
					dirty = true;
				}
				if ( pendingTranslate != null ) {
					engine.translate( pendingTranslate );
					pendingTranslate = null;
					dirty = true;
				}
				if ( dirty ) {
					quadrilaterals = engine.getQuadrilaterals();
					dirty = false;
				}
				lastWasTranslate = false;
				task = null;
				quadsReady = false;
			return quadrilaterals;
		}

		@Override
		public void run() {
			Task myTask;
			while ( true ) {
				// suspend while not ready
				synchronized( this ) {
					while ( !hasWork() ) {
						try {
							waiting = true;
							notify();
							wait();
						} 
						catch ( InterruptedException ie ) {/**/}
						waiting = false;
					}
					dispatchNext();
					myTask = task;
					task = null;
				}
				
				// do the task outside of the lock
				if ( myTask != null ) {
					myTask.execute();
				}
			}
		}
	}
	
	/**
	 * Constructor. Starts the calculation thread, which first builds the
	 * selection engine from the given source.
	 * @param source the text to select from.
	 */
	public SelectionWorker( List<TextSpan> source ) {
		super();
		Worker w = worker;
		w.setSource( source );
		w.start();
	}
	
	/**
	 * Returns the quadrilaterals that represent the selection after
	 * applying any pending scale and translation.
	 * <p>
	 * This method blocks until the calculation thread is idle.
	 * @return a collection of points for drawing the selection 
	 */
	public Collection<PointF[]> awaitQuadrilaterals() {
		return worker.awaitQuadrilaterals();
	}
	
	/**
	 * Sets a transformation to be applied by the calculation thread.
	 * @param matrix the transformation
	 */
	public void transform( Matrix matrix ) {
		worker.setTransform( matrix );
	}
	
	/**
	 * Queues a translation of the selection.
	 * @param vector displacement vector 
	 */
	public void translate( PointF vector ) {
		worker.setTranslate( vector );
	}
	
	/**
	 * Returns the last calculated selection shape.
	 * 
	 * @return the shape, or <tt>null</tt> if none was calculated yet
	 */
	public Shape getSelectionShape() {
		return worker.takeSelectionShape();
	}
	
	/**
	 * Queues a scaling of the selection.
	 * 
	 * @param vector scale vector 
	 */
	public void scale( PointF vector ) {
		worker.setScale(vector);
	}
		
	/**
	 * Tells whether newly calculated quadrilaterals are available.
	 */
	public boolean isReady() {
		return worker.isFresh();
	}
	
	/**
	 * Requests the selection shape to be calculated.
	 */
	public void requestSelectionShape() {
		worker.requestShape();
	}
	
	/**
	 * Requests the selection quadrilaterals to be calculated.
	 */
	public void requestQuadrilaterals() {
		worker.requestQuadrilaterals();
	}
	
	public Collection<PointF[]> getQuadrilaterals() {
		return worker.takeQuadrilaterals();
	}

}
