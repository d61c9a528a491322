package com.solvalio.android.pdfViewer.images;

/**
 * Base interface to represent an object to which rows of temporary data can be
 * read.
 */
public interface RowSource {

	/**
	 * Returns the number of sub-components for this row source.
	 * 
	 * @return the component count.
	 */
	int getComponentCount();

	/**
	 * Populates the given component buffer with the desired row at the given
	 * component number.
	 * 
	 * @param row
	 *            row to populate.
	 * @param component
	 *            component to populate.
	 * @param buffer
	 *            buffer in which to store component data.
	 * @return the component buffer representing the desired row and component.
	 */
	int[] readRow(int row, int component, int[] buffer);
}
