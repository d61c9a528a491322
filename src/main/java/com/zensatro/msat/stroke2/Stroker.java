/*
 * Declares what a stroke builder offers: width, colour and pressure model settings, feeding
 * points, building and drawing a path, and reporting its bounds.
 */
package com.zensatro.msat.stroke2;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.pressure.PressureModel;

import java.util.List;

public interface Stroker {

    void setWidth(float width);
    
    void reset();

    List<VOPoint> getPoints();

    void addPoint(VOPoint point);

    void clear();
    
    void draw(Canvas canvas);
    
    Path buildPath(List<VOPoint> points);

    int getColor();

    void setPressureModel(PressureModel pressureModel);

    float getWidth();

    void setColor(int color);

    RectF getBounds();

    Path getPath();
}
