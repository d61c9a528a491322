/*
 * Holds one stroke: its own copy of the points, width, colour, drawing offset, weight and a
 * finished flag. Every constructor deep-copies the source points through copyPoints, so the stroke
 * shares no VOPoint objects with its source. getPoints, however, hands out the internal list
 * itself. The stroke can be sent through a Parcel and rebuilt by StrokeCreator, and it reports a
 * bounding box padded by 2 units.
 */
package com.zensatro.msat.common;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class VOStroke implements Parcelable, VOAbstractStroke {
	public static final Parcelable.Creator<VOStroke> CREATOR = new StrokeCreator();

	private final List<VOPoint> points;

	private float width;

	private final int color;

	private float offsetX;

	private float offsetY;

	private float weight;

	private boolean finished;

	private RectF bounds;

	public VOStroke(final List<VOPoint> points, final float width, final int color) {
		// points must not be null; the offsets and weight start at zero and finished is false.
		if (points == null) {
			throw new NullPointerException();
		}
		this.points = copyPoints(points);
		this.width = width;
		this.color = color;
		this.offsetX = 0;
		this.offsetY = 0;
		this.weight = 0;
	}

	public VOStroke(final List<VOPoint> points, final float width, final int color, final float offsetX, final float offsetY) {
		if (points == null) {
			throw new NullPointerException();
		}
		this.width = width;
		this.color = color;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.points = copyPoints(points);
		this.weight = 0;
	}

	/**
	 * bounds is not copied; getBounds rebuilds it on demand.
	 */
	public VOStroke(final VOStroke other) {
		this.points = copyPoints(other.getPoints());
		this.width = other.width;
		this.color = other.color;
		this.finished = other.finished;
		this.weight = other.weight;
		this.offsetX = other.offsetX;
		this.offsetY = other.offsetY;
	}

	/**
	 * The reads must match writeToParcel's order exactly: point list, width, colour, both offsets,
	 * weight, then the finished byte. Each point carries only x, y and pressure.
	 */
	public VOStroke(final Parcel parcel) {
		this.points = new ArrayList<VOPoint>();
		parcel.readTypedList(this.points, VOPoint.CREATOR);
		this.width = parcel.readFloat();
		this.color = parcel.readInt();
		this.offsetX = parcel.readFloat();
		this.offsetY = parcel.readFloat();
		this.weight = parcel.readFloat();
		this.finished = parcel.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeTypedList(this.points);
		dest.writeFloat(this.width);
		dest.writeInt(this.color);
		dest.writeFloat(this.offsetX);
		dest.writeFloat(this.offsetY);
		dest.writeFloat(this.weight);
		dest.writeByte((byte) (this.finished ? 1 : 0));
	}

	/**
	 * Each point goes through VOPoint's copy constructor, so all ten of its fields, edges
	 * included, are kept.
	 */
	private static ArrayList<VOPoint> copyPoints(final List<VOPoint> source) {
		final ArrayList<VOPoint> copy = new ArrayList<VOPoint>(source.size());
		for (final VOPoint point : source) {
			copy.add(new VOPoint(point));
		}
		return copy;
	}

	public float getWidth() {
		return this.width;
	}

	public int getColor() {
		return this.color;
	}

	public float getOffsetX() {
		return this.offsetX;
	}

	public float getOffsetY() {
		return this.offsetY;
	}

	/**
	 * Returns the internal list, so changes made through it alter this stroke.
	 */
	public List<VOPoint> getPoints() {
		return this.points;
	}

	/**
	 * The box is rebuilt from the current points on every call and then padded by 2 on each side.
	 * Example: points (0,0) and (10,5) give (0,0,10,5), which becomes (-2,-2,12,7). With no points
	 * the box stays at zero and becomes (-2,-2,2,2).
	 */
	public RectF getBounds() {
		this.bounds = new RectF();
		int ip;
		float x, y;
		final int NP = this.points.size();
		if (NP > 0) {
			this.bounds.left = this.bounds.right = this.points.get(0).x;
			this.bounds.top = this.bounds.bottom = this.points.get(0).y;
		}
		for (ip = 1; ip < NP; ip++) {
			x = this.points.get(ip).x;
			y = this.points.get(ip).y;
			if (this.bounds.left > x)
				this.bounds.left = x;
			else if (this.bounds.right < x)
				this.bounds.right = x;
			if (this.bounds.top > y)
				this.bounds.top = y;
			else if (this.bounds.bottom < y)
				this.bounds.bottom = y;
		}
		this.bounds.inset(-2, -2);
		return this.bounds;
	}

	public void finish() {
		this.finished = true;
	}

	public boolean isFinished() {
		return this.finished;
	}

	@Override
	public float getWeight() {
		return this.weight;
	}

	@Override
	public int compareTo(final Weighted other) {
		return 0;
	}

}
