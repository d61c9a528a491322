/*
 * Parcelable creator for VOPoint: rebuilds points through the parcel constructor and allocates
 * null-filled arrays of the requested size.
 */
package com.zensatro.msat.common;

import android.os.Parcel;
import android.os.Parcelable;

final class PointCreator implements Parcelable.Creator<VOPoint> {

	@Override
	public VOPoint createFromParcel(final Parcel parcel) {
		return new VOPoint(parcel);
	}

	@Override
	public VOPoint[] newArray(final int size) {
		return new VOPoint[size];
	}

}
