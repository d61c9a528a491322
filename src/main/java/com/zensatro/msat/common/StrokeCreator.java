/*
 * Parcelable creator for VOStroke: rebuilds strokes through the parcel constructor and allocates
 * null-filled arrays of the requested size.
 */
package com.zensatro.msat.common;

import android.os.Parcel;
import android.os.Parcelable;

final class StrokeCreator implements Parcelable.Creator<VOStroke> {

	@Override
	public VOStroke createFromParcel(final Parcel parcel) {
		return new VOStroke(parcel);
	}

	@Override
	public VOStroke[] newArray(final int size) {
		return new VOStroke[size];
	}

}
