package com.fendedex.designer.valueObjectsNew;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A LayerMeta describes one layer inside a PrintAreaMeta.
 * You may pick from implementations of this class, such as:
 * - TextMeta
 * - ImageMeta
 * - CustomerImageMeta
 * ...
 */
public abstract class LayerMeta implements Parcelable {

	/**
	 * zIndex of the layer inside the PrintAreaMeta which owns
	 * this layer object
	 */
	int zIndex = -1;

	/**
	 * x-position inside the product where this layer is showing up
	 */
	public Integer int_x;

	/**
	 * y-position inside the product where this layer is showing up
	 */
	public Integer int_y;

	/**
	 * Width of the layer inside the product
	 */
	public Integer int_width;

	/**
	 * Height of the layer inside the product
	 */
	public Integer int_height;

	/**
	 * Rotation of the layer
	 */
	public Integer int_rotation;

	/**
	 * Creates a new LayerMeta object.
	 */
	LayerMeta() {

	}

	/**
	 * Creates a new LayerMeta object.
	 * 
	 * @param x x-position inside the product where the layer is placed 
	 * @param y y-position inside the product where the layer is placed
	 * @param width Width of the layer 
	 * @param height Height of the layer
	 * @param rotation Rotation of the layer  
	 */
	LayerMeta(int x, int y, int width, int height, int rotation) {
		this.int_x = x;
		this.int_y = y;
		this.int_width = width;
		this.int_height = height;
		this.int_rotation = rotation;
	}

	/**
	 * Creates a new object from a parcel-object.
	 */
	LayerMeta(Parcel parcel) {
		// zIndex is written first, so a layer keeps its print-area position across a parcel
		// without being added again.
		this.zIndex = parcel.readInt();

		// This uses the same flag scheme as writeToParcel: a 1 followed by the value, or a 0 for
		// null. With all five fields set it reads 1 + 10 ints; with none set, 1 + 5.
		if (parcel.readInt() == 1) {
			this.int_x = parcel.readInt();
		}

		if (parcel.readInt() == 1) {
			this.int_y = parcel.readInt();
		}

		if (parcel.readInt() == 1) {
			this.int_width = parcel.readInt();
		}

		if (parcel.readInt() == 1) {
			this.int_height = parcel.readInt();
		}

		if (parcel.readInt() == 1) {
			this.int_rotation = parcel.readInt();
		}
	}

	/**
	 * Returns the zIndex (position inside the PrintAreaMeta) of this 
	 * layer.
	 * @return zIndex of this layer
	 */
	public int zIndex() {
		// This stays -1 until a PrintAreaMeta adds the layer. PrintAreaMeta sets it when the layer
		// is added and updates it on switch and remove.
		return this.zIndex;
	}

	/**
	 * Returns the type of the layer. Implemented by each 
	 * subclass individually.
	 * @return LayerType which determines which type of layer
	 * is implemented.
	 */
	public abstract LayerType getType();

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.zIndex);

		if (this.int_x == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeInt(this.int_x);
		}
		if (this.int_y == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeInt(this.int_y);
		}

		if (this.int_width == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeInt(this.int_width);
		}

		if (this.int_height == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeInt(this.int_height);
		}

		if (this.int_rotation == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeInt(this.int_rotation);
		}
	}

	/**
	 * Describes the type of the layer
	 */
	public static enum LayerType {
		Image,
		Text,
		CustomerImage,
		Scene7Template;

		/**
		 * Converts the type into its integer code.
		 * @return integer code of the type, -1 if unknown
		 */
		public int toInteger() {
			// These codes are the type tags PrintAreaMeta writes ahead of each layer. They must
			// stay the same as the cases in valueOf below, or parcelled layers come back as
			// another type.
			switch (this) {
			case Image: 
				return 0;
			case Text: 
				return 1;
			case CustomerImage: 
				return 2; 
			case Scene7Template: 
				return 3; 
			default:
				return -1;
			}
		}

		/**
		 * Converts an integer code into the type.
		 * @param val integer code of the type
		 * @return matching LayerType or null if the code is unknown
		 */
		public static LayerType valueOf(int val) {
			// An unknown code gives null rather than an exception.
			switch (val) {
			case 0: 
				return LayerType.Image;
			case 1: 
				return LayerType.Text;
			case 2: 
				return LayerType.CustomerImage;
			case 3: 
				return LayerType.Scene7Template; 
			default:
				return null;
			}
		}
	};

	/**
	 * Static creator-methods for Parcelable.
	 * The abstract layer itself cannot be created; subclasses provide their own creators.
	 */
	public static final Parcelable.Creator<LayerMeta> CREATOR = new Parcelable.Creator<LayerMeta>() {

		@Override
		public LayerMeta[] newArray(int size) {
			return new LayerMeta[size];
		}

		@Override
		public LayerMeta createFromParcel(Parcel parcel) {
			return null;
		}
	};	
}
