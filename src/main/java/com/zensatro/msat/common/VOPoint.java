/*
 * Mutable pen sample holding position and pressure from input, plus a step length, a unit
 * direction and left and right edge points that outline code fills in. computeDirection derives
 * the step length and direction from the previous sample. distance gives the straight-line gap
 * between two samples without changing either of them.
 */
package com.zensatro.msat.common;

import android.os.Parcel;
import android.os.Parcelable;

public final class VOPoint implements Parcelable {

	public static final Parcelable.Creator<VOPoint> CREATOR = new PointCreator();

	public float x;

	public float y;

	public float pressure;

	public double distance;

	public float dirX;

	public float dirY;

	public float rightX;

	public float rightY;

	public float leftX;

	public float leftY;

	public VOPoint(final float x, final float y, final float pressure) {
		this.x = x;
		this.y = y;
		this.pressure = pressure;
	}

	public VOPoint(final VOPoint point) {
		this.distance = point.distance;
		this.pressure = point.pressure;
		this.dirX = point.dirX;
		this.dirY = point.dirY;
		this.x = point.x;
		this.leftX = point.leftX;
		this.rightX = point.rightX;
		this.y = point.y;
		this.leftY = point.leftY;
		this.rightY = point.rightY;
	}

	/**
	 * Only x, y and pressure travel through a parcel, read in the order writeToParcel writes them;
	 * the other seven fields start at zero.
	 */
	public VOPoint(final Parcel parcel) {
		this.x = parcel.readFloat();
		this.y = parcel.readFloat();
		this.pressure = parcel.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeFloat(this.x);
		dest.writeFloat(this.y);
		dest.writeFloat(this.pressure);
	}

	public float getX() {
		return this.x;
	}

	public  float getY() {
		return this.y;
	}

	public float getPressure() {
		return this.pressure;
	}

	@Override
	public  String toString() {
		return " x : " + this.x + " y: " + this.y + " p: " + this.pressure;
	}

	/**
	 * Example: prev (0,0) and p (3,4) give norm 25, distance 5 and direction (0.6, 0.8). When the
	 * two points coincide, p keeps whatever distance and direction it already had.
	 */
	public static  void computeDirection(final VOPoint p, final VOPoint prev) {
		final float dx = p.x - prev.x;
		final float dy = p.y - prev.y;
		final float norm = dx * dx + dy * dy;
		if (norm != 0) {
			p.distance = Math.sqrt(norm);
			p.dirX = (float) (dx / p.distance);
			p.dirY = (float) (dy / p.distance);
		}
	}

	public static float distance(final VOPoint p1, final VOPoint p2) {
		final float dx = p2.x - p1.x;
		final float dy = p2.y - p1.y;
		final float norm = dx * dx + dy * dy;
		return (float) Math.sqrt(norm);
	}
}
