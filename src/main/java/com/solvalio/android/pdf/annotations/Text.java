package com.solvalio.android.pdf.annotations;

/** A text note annotation (Text). */
public interface Text extends Annotation {
	String getIconName();

	void setIconName(String name);

	boolean isInitialOpen();

	void setInitialOpen(boolean open);

	/** The review state (/State) and its model (/StateModel). */
	String getState();

	void setState(String state);

	String getStateModel();

	void setStateModel(String model);
}
