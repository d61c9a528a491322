package com.zensatro.msat.stroke;

import com.zensatro.msat.common.VOPoint;

/**
 * Holds the result of intersecting a line segment with a circle.
 */
public final class IntersectionResult
{
    public boolean disjoint;
    public boolean tangent;
    public boolean intersects;
    public VOPoint firstPoint;
    public VOPoint secondPoint;
}
