package com.solvalio.viewer.listeners;

import android.view.GestureDetector;

/** A host's tap into the viewer's gestures: told of each one before the viewer handles it. */
public interface OnGestureListenerExt extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
}
