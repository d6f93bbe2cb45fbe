package com.fendedex.designer.valueObjectsNew;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Descriptor of a text that is placed upon the product. Contains data 
 * which helps to draw the text.
 */
public class TextMeta extends LayerMeta {

	/**
	 * Text that is rendered by the device
	 */	
	public String str_text = "";

	/**
	 * Text alignment
	 */
	public int int_align;

	/**
	 * Size of the font which is used for rendering the text
	 */
	public int int_fontSize;

	/**
	 * Color of the text
	 */
	public int int_color;

	/**
	 * Gutter of the text
	 */
	public int int_gutter;

	/**
	 * Color of the outline
	 */
	public int int_outlineColor;

	/**
	 * Family of the font which is used for rendering.
	 */
	public String str_fontFamily = "";

	/**
	 * Defines whether the font is a bold font.
	 */
	public boolean is_bold;

	/**
	 * Defines whether the font is italic.
	 */
	public boolean is_italic;

	/**
	 * Ascent of the font
	 */
	public int int_ascent;

	/**
	 * Descent of the font
	 */
	public int int_descent;

	/**
	 * Leading of the font
	 */
	public int int_leading;

	/**
	 * Creates a new TextMeta object.
	 * @param x x-position inside the product where the text is placed 
	 * @param y y-position inside the product where the text is placed
	 * @param width Width of the text 
	 * @param height Height of the text
	 * @param rotation Rotation of the text 
	 */
	public TextMeta(int x, int y, int width, int height, int rotation) {
		// This is the only public constructor. The text and font fields keep their defaults until
		// set.
		super(x, y, width, height, rotation);
	}

	/**
	 * Creates a new TextMeta-object by using a 
	 * Parcel-object. Normally called by the
	 * Parcelable.Creator<TextMeta>-class.
	 * @param parcel Parcel-object with object-data to
	 * create a new TextMeta-object
	 */
	TextMeta(Parcel parcel) {
		// The LayerMeta fields come first, matching the super call in writeToParcel.
		super(parcel);

		// This order differs from the field declarations, but it must match writeToParcel exactly,
		// with int_gutter last. A mismatch shifts every later read.
		this.str_text = parcel.readString();
		this.int_align = parcel.readInt();
		this.int_fontSize = parcel.readInt();
		this.int_color = parcel.readInt();
		this.int_outlineColor = parcel.readInt();
		this.str_fontFamily = parcel.readString();
		// Each boolean travels as one byte: 1 for true and 0 for false. Any other byte reads as
		// false.
		this.is_bold = (parcel.readByte() == 1);
		this.is_italic = (parcel.readByte() == 1);
		this.int_ascent = parcel.readInt();
		this.int_descent = parcel.readInt();
		this.int_leading = parcel.readInt();
		this.int_gutter = parcel.readInt();
	}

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
		super.writeToParcel(dest, flags);

		// str_text and str_fontFamily are written as they are, so null comes back as null rather
		// than "".
		dest.writeString(this.str_text);
		dest.writeInt(this.int_align);
		dest.writeInt(this.int_fontSize);
		dest.writeInt(this.int_color);
		dest.writeInt(this.int_outlineColor);
		dest.writeString(this.str_fontFamily);	
		dest.writeByte((byte) (this.is_bold ? 1 : 0));
		dest.writeByte((byte) (this.is_italic ? 1 : 0));
		dest.writeInt(this.int_ascent);
		dest.writeInt(this.int_descent);
		dest.writeInt(this.int_leading);
		dest.writeInt(this.int_gutter);
	}

	/* (non-Javadoc)
	 * @see com.fendedex.designer.valueObjectsNew.LayerMeta#getType()
	 */
	@Override
	public LayerType getType() {
		return LayerType.Text;
	}

	/**
	 * Parcelable.
	 */
	public static final Parcelable.Creator<TextMeta> CREATOR = 
			new Parcelable.Creator<TextMeta>() {

		@Override
		public TextMeta[] newArray(int size) {
			return new TextMeta[size];
		}

		@Override
		public TextMeta createFromParcel(Parcel parcel) {
			return new TextMeta(parcel);
		}
	};
}
