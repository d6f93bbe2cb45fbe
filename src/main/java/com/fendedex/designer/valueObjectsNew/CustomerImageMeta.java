package com.fendedex.designer.valueObjectsNew;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Layer which represents a local image from the gallery
 * or camera.
 */
public class CustomerImageMeta extends ImageMeta {

	/**
	 * Content of the image
	 */
	public Uri obj_uri;
	
	/**
	 * Create a new CustomerImageMeta object
	 * @param uri Uri of the image content, must not be null
	 */
	public CustomerImageMeta(Uri uri) {
		// Only this constructor requires a URI. The no-argument one leaves obj_uri null, which
		// both writeToParcel and the parcel constructor accept.
		if (uri == null) {
			throw new IllegalArgumentException("Uri must not be null.");
		}
		this.obj_uri = uri;
	}
	
	/**
	 * Create a new CustomerImageMeta without any parameters.
	 */
	public CustomerImageMeta() {
		
	}

	/**
	 * Creates a new CustomerImageMeta by parcels. Used by Parcelable.Creator<ImageMeta>.
	 * @param parcel Parcel object with object-data
	 */
	CustomerImageMeta(Parcel parcel) {
		// The ImageMeta fields come first in the parcel because writeToParcel calls super before
		// it writes the URI.
		super(parcel);
		
		// A flag of 1 means a serialized Uri follows. A flag of 0 leaves obj_uri null.
		if (parcel.readInt() == 1) {
			this.obj_uri = android.net.Uri.CREATOR.createFromParcel(parcel);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.fendedex.designer.valueObjectsNew.ImageMeta#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		if (this.obj_uri == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			this.obj_uri.writeToParcel(dest, flags);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fendedex.designer.valueObjectsNew.ImageMeta#getType()
	 */
	@Override
	public LayerType getType() {
		return LayerType.CustomerImage;
	}
	
	/**
	 * Parcelable.
	 */
	public static final Parcelable.Creator<ImageMeta> CREATOR = 
			new Parcelable.Creator<ImageMeta>() {

		@Override
		public CustomerImageMeta[] newArray(int size) {
			return new CustomerImageMeta[size];
		}

		@Override
		public CustomerImageMeta createFromParcel(Parcel parcel) {
			return new CustomerImageMeta(parcel);
		}
	};
}
