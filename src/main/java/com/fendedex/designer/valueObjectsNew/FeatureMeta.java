package com.fendedex.designer.valueObjectsNew;

import android.os.Parcel;
import android.os.Parcelable;

public class FeatureMeta implements Parcelable {

	/**
	 * What's the defined value of this feature? 
	 */
	public String str_value = "";
	
	/**
	 * Does this feature lead to extra charges?
	 * If yes, specify this charge.
	 */
	public float flt_extraCharge = 0f;
	
	/**
	 * Name of the feature
	 */
	public String str_name = "";

	/**
	 * Creates a new empty FeatureMeta object.
	 */
	public FeatureMeta() {
		
	}
	
	/**
	 * Creates a new FeatureMeta-object by a parcel which is used by the Parcelable.Creator 
	 * @param parcel Parcel object with object-data
	 */
	FeatureMeta(Parcel parcel) {
		// The read order must match writeToParcel: value, charge, then name. A null string written
		// there reads back as null, not as the empty default.
		this.str_value = parcel.readString();
		this.flt_extraCharge = parcel.readFloat();
		this.str_name = parcel.readString();
	}
	
	/**
	 * Creates a new FeatureMeta object.
	 * @param name Name of the feature.
	 * @param value value of this feature
	 * @param extraCharge specify extra-charge here.
	 */
	public FeatureMeta(String name, String value, float extraCharge) {
		// No checks happen here. Product.setFeature is where the name and value are checked.
		this.str_value = value;
		this.flt_extraCharge = extraCharge;
		this.str_name = name;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.str_value);
		dest.writeFloat(this.flt_extraCharge);
		dest.writeString(this.str_name);
	}

	/**
	 * Static creator-methods for Parcelable.
	 */
	public static final Parcelable.Creator<FeatureMeta> CREATOR = new Parcelable.Creator<FeatureMeta>() {

		@Override
		public FeatureMeta[] newArray(int size) {
			return new FeatureMeta[size];
		}

		@Override
		public FeatureMeta createFromParcel(Parcel parcel) {
			return new FeatureMeta(parcel);
		}
	};	
}
