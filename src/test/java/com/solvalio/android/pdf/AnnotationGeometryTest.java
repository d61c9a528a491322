/*
 * Checks polyline simplification and cubic curve fitting on two small inputs. A bent line keeps
 * only its corner and endpoints, and a sampled quarter circle is fitted to curves whose midpoints
 * stay on the circle.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.geometry.CurveFitter;
import com.solvalio.android.pdf.annotations.geometry.PolylineSimplifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The rules free hand strokes are smoothed by: points near a chord dropped, the rest fitted with cubic curves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnnotationGeometryTest {
	@Test
	public void simplifiesAndFitsStrokes() {
		PointF[] corner = { new PointF(0, 0), new PointF(5, 0.2f), new PointF(10, 0), new PointF(10, 5), new PointF(10, 10) };
		// (5, 0.2) lies 0.2 from the chord (0,0)-(10,0), which is under the 0.5 tolerance, so it
		// is dropped. (10,5) lies on the chord (10,0)-(10,10) and is dropped too.
		assertArrayEquals(new PointF[] { corner[0], corner[2], corner[4] }, PolylineSimplifier.simplify(corner, 0.5));

		// a quarter circle of radius 50, fitted within 0.5: every curve stays on the circle
		PointF[] arc = new PointF[20];
		for (int i = 0; i < arc.length; i++) {
			// The angles step evenly from 0 to pi/2 over 20 points, so arc[0] is (50,0) and
			// arc[19] is (0,50).
			double a = Math.PI / 2 * i / (arc.length - 1);
			arc[i] = new PointF((float) (50 * Math.cos(a)), (float) (50 * Math.sin(a)));
		}
		List curves = CurveFitter.fitCurve(arc, 0.5);
		assertFalse(curves.isEmpty());
		// The first curve must start and the last must end exactly on the sampled endpoints.
		assertEquals(arc[0], ((CurveFitter.Curve) curves.get(0)).getStart());
		assertEquals(arc[19], ((CurveFitter.Curve) curves.get(curves.size() - 1)).getEnd());
		for (Object c : curves) {
			PointF[] p = ((CurveFitter.Curve) c).getPoints();
			// A cubic Bézier's point at t = 0.5 is (P0 + 3P1 + 3P2 + P3)/8. Its distance from the
			// origin must be within 1 of the radius 50.
			float x = (p[0].x + 3 * p[1].x + 3 * p[2].x + p[3].x) / 8, y = (p[0].y + 3 * p[1].y + 3 * p[2].y + p[3].y) / 8;
			assertEquals(50, Math.hypot(x, y), 1);
		}
	}
}
