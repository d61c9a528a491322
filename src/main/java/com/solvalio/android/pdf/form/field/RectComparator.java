package com.solvalio.android.pdf.form.field;

import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;

import java.util.Comparator;

public class RectComparator implements Comparator {

	private boolean rowMajor = true;

	public RectComparator(String tabOrder) {
		if (tabOrder != null && tabOrder.equalsIgnoreCase("c")) {//$NON-NLS-1$
			rowMajor = false;
		}
	}

	private int compareDoubles(double d1, double d2) {
		if (d1 < d2)
			return -1;
		if (d1 > d2)
			return 1;
		return 0;
	}
	
	
	// Thresholds for deciding whether two rectangles share a row (or column)
	private static final double SNAP_DISTANCE = 10;
	private static final double OVERLAP_RATIO = 0.3;

	private boolean isOverlappingBand(double loHigh, double loLow, double hiHigh, double hiLow,
            double loBoxHeight, double hiBoxHeight) {

        // Calculate overlap amount
        double overlapTop = Math.max(loHigh, hiHigh);
        double overlapBottom = Math.min(loLow, hiLow);

        // Check if there's any overlap
        if (overlapTop < overlapBottom) {
            double overlapHeight = overlapBottom - overlapTop;

            // Calculate overlap percentage relative to the smaller element
            double overlapRatio = Math.max(
                    overlapHeight / loBoxHeight,
                    overlapHeight / hiBoxHeight
            );

            // Require at least 30% overlap to consider them on the same line
            if (overlapRatio >= OVERLAP_RATIO) {
                // Also check top alignment for items on the same line
                return Math.abs(loHigh - hiHigh) < SNAP_DISTANCE;
            }
        }
        return false;
    }


    public static boolean isRowOrColumnOrder(String tabOrder) {
        if (tabOrder == null) return false;

        return tabOrder.equalsIgnoreCase("c") ||
                tabOrder.equalsIgnoreCase("r");
    }


	@Override
	public int compare(Object o1, Object o2) {
		if (!(o1 instanceof WidgetAnnotation && o2 instanceof WidgetAnnotation)) {
			// We only deal with annotations
			return 0;
		}
		
		RectF r1 = ((WidgetAnnotation) o1).getRectangle();
		RectF r2 = ((WidgetAnnotation) o2).getRectangle();
		if (rowMajor) {
			double loHigh      = r1.top;
			double loLow       = r1.bottom;
			double hiHigh      = r2.top;
			double hiLow       = r2.bottom;
			double loBoxHeight = r1.height();
			double hiBoxHeight = r2.height();

			if (isOverlappingBand(loHigh, loLow, hiHigh, hiLow, loBoxHeight, hiBoxHeight)) {
				// They are on the same row, check left or right
				int rc = compareDoubles(r1.left, r2.left);
				if (rc != 0)
					return rc;
			}
			return compareDoubles(r1.top, r2.top);
		} else {
			double loHigh      = r1.left;
			double loLow       = r1.right;
			double hiHigh      = r2.left;
			double hiLow       = r2.right;
			double loBoxWidth = r1.width();
			double hiBoxWidth = r2.width();

			if (isOverlappingBand(loHigh, loLow, hiHigh, hiLow, loBoxWidth, hiBoxWidth)) {
				// They are in the same column, check top or bottom
				int rc = compareDoubles(r1.top, r2.top);
				if (rc != 0)
					return rc;
			}
			return compareDoubles(r1.left, r2.left);

		}
	}

}
