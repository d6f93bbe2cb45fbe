package com.fendedex.designer.valueObjectsNew;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Descriptor of an image object. Most of the other 
 * objects override this class.
 */
public class ImageMeta extends LayerMeta {

	/**
	 * Defines the offset for the x-axis.
	 * This is used to specify "crop-settings".
	 */
	public Float flt_sourceX = null;

	/**
	 * Defines the offset for the y-axis.
	 * This is used to specify "crop-settings".
	 */
	public Float flt_sourceY = null;

	/**
	 * Defines the width of the source rectangle.
	 * This is used to specify "crop-settings".
	 */
	public Float flt_sourceWidth = null;

	/**
	 * Defines the height of the source rectangle.
	 * This is used to specify "crop-settings".
	 */
	public Float flt_sourceHeight = null;

	/**
	 * Defines a rotation for the source
	 * image. This is used to specify "crop-settings".
	 */
	public Integer int_sourceRotation = null;

	/**
	 * Identifies the image
	 */
	public String str_aliaskey = "";

	/**
	 * Driver name of the image
	 */
	public String str_drivername = ""; 
	
	/**
	 * Create a new ImageMeta object without any parameters.
	 */
	public ImageMeta() {

	}

	/**
	 * Creates a new ImageMeta object.
	 * @param x x-position inside the product where the image is placed 
	 * @param y y-position inside the product where the image is placed
	 * @param width Width of the image
	 * @param height Height of the image
	 * @param rotation Rotation of the image
	 */
	public ImageMeta(int x, int y, int width, int height, int rotation) {
		super(x, y, width, height, rotation);
	}

	/**
	 * Creates a new object by using a parcel-object.
	 * Used by the Parcelable.Creator<ImageMeta> class.
	 * @param parcel Parcel object with object-data.
	 */
	ImageMeta(Parcel parcel) {
		// The LayerMeta fields are read first, matching the super call at the start of
		// writeToParcel. Subclasses then append their own fields after these.
		super(parcel);

		// Each crop value is preceded by a flag int. A 1 means a value follows, and a 0 means the
		// field stays null. Five nulls take five ints, and five values take ten.
		if (parcel.readInt() == 1) {
			this.flt_sourceX = parcel.readFloat();
		}

		if (parcel.readInt() == 1) {
			this.flt_sourceY = parcel.readFloat();
		}

		if (parcel.readInt() == 1) {
			this.flt_sourceWidth = parcel.readFloat();
		}

		if (parcel.readInt() == 1) {
			this.flt_sourceHeight = parcel.readFloat();
		}

		if (parcel.readInt() == 1) {
			this.int_sourceRotation = parcel.readInt();
		}
		
		// This is never null after a round trip, because writeToParcel writes null as the empty
		// string.
		this.str_aliaskey = parcel.readString();
		this.str_drivername = parcel.readString();
	}

	/**
	 * Creates a new ImageMeta object.
	 * @param aliaskey Identifies the image
	 * @param drivername Driver name of the image
	 */
	public ImageMeta(String aliaskey, String drivername) {
		// The layer position and size stay null. They travel through the parcel as absent flags.
		this.str_aliaskey = aliaskey;
		this.str_drivername= drivername;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.fendedex.designer.valueObjectsNew.LayerMeta#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		// The flag keeps "no crop set" (null) apart from a crop value of 0.
		if (this.flt_sourceX == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeFloat(this.flt_sourceX);
		}

		if (this.flt_sourceY == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeFloat(this.flt_sourceY);
		}

		if (this.flt_sourceWidth == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeFloat(this.flt_sourceWidth);
		}

		if (this.flt_sourceHeight == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeFloat(this.flt_sourceHeight);
		}

		if (this.int_sourceRotation == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeInt(this.int_sourceRotation);
		}
		
		// TextUtils.isEmpty covers both null and "", so both are written as the empty string.
		dest.writeString(TextUtils.isEmpty(this.str_aliaskey) ? "" : this.str_aliaskey);
		dest.writeString(TextUtils.isEmpty(this.str_drivername) ? "" : this.str_drivername);
	}

	/* (non-Javadoc)
	 * @see com.fendedex.designer.valueObjectsNew.LayerMeta#getType()
	 */
	@Override
	public LayerType getType() {
		return LayerType.Image;
	}

	/**
	 * Parcelable
	 */
	public static final Parcelable.Creator<ImageMeta> CREATOR = 
			new Parcelable.Creator<ImageMeta>() {

		@Override
		public ImageMeta[] newArray(int size) {
			return new ImageMeta[size];
		}

		@Override
		public ImageMeta createFromParcel(Parcel parcel) {
			return new ImageMeta(parcel);
		}
	};

}
