/*
 * Has no table of its own. ORMLite picks up these annotated fields in each concrete subclass, so
 * changing a field here changes the columns of both stroke tables at once.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/** The columns the old field strokes and annotation strokes share. */
public abstract class EDWStroke implements CoreDomain {

	@DatabaseField
	public String color;

	@DatabaseField
	public Date startTime;

	@DatabaseField
	public Date stopTime;

	@DatabaseField
	public int strokeSequenceNum;

	@DatabaseField
	public float width;

	public String getColor() {
		return color;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getStopTime() {
		return stopTime;
	}

	public int getStrokeSequenceNum() {
		return strokeSequenceNum;
	}

	public float getWidth() {
		return width;
	}
}
