package com.solvalio.viewer;

/** The side of the viewer its toolbar sits on. */
public enum Location {
	TOP, BOTTOM, LEFT, RIGHT
}
