package com.fendedex.designer.valueObjectsNew;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Descriptor of a scene-7 template based image which contains variables which can be configured.
 */
public class Scene7TemplateMeta extends ImageMeta {

	/**
	 * Aliaskey of the scene 7 object
	 */
	public String str_templateAliaskey;
	
	/**
	 * Variables of this template.
	 */
	protected HashMap<String, String> obj_templateVars = new HashMap<String, String>();

	/**
	 * Creates a new Scene7TemplateMeta object.
	 */
	public Scene7TemplateMeta() {

	}

	/**
	 * Creates a new object from a parcel-object.
	 */
	Scene7TemplateMeta(Parcel parcel) {
		// The ImageMeta and LayerMeta fields come first, in the order their writeToParcel methods
		// write them.
		super(parcel);
		
		// This is never null after a round trip, because writeToParcel turns null into "".
		this.str_templateAliaskey = parcel.readString();
		
		// The count comes before the key/value pairs. A repeated key keeps the last value read.
		int definitionCount = parcel.readInt();
		while (definitionCount > 0) {
			String key = parcel.readString();
			String value = parcel.readString();

			this.obj_templateVars.put(key, value);
			definitionCount--;
		}
	}
	
	/**
	 * Sets a template variable.
	 * @param key Name of the variable
	 * @param value Value of the variable
	 */
	public void setTemplateVar(String key, String value) {
		// HashMap accepts null keys and values. They are written to the parcel as null strings.
		this.obj_templateVars.put(key, value);
	}

	/**
	 * Returns the value of a template variable.
	 * @param key Name of the variable
	 * @return Value of the variable or null if it is not set
	 */
	public String getTemplateVar(String key) {
		return this.obj_templateVars.get(key);
	}
	
	/**
	 * Returns all template variables as an unmodifiable map.
	 * @return Map of all template variables
	 */
	public Map<String, String> getTemplateVarMap() {
		// This is a read-only view. Later setTemplateVar calls show through it, but callers cannot
		// change it.
		return Collections.unmodifiableMap(this.obj_templateVars);
	}

	/* (non-Javadoc)
	 * @see com.fendedex.designer.valueObjectsNew.ImageMeta#describeContents()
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
		
		dest.writeString(TextUtils.isEmpty(this.str_templateAliaskey) ? "" : this.str_templateAliaskey);
		
		dest.writeInt(this.obj_templateVars.size());
		// HashMap iteration order is unspecified. Only the count and the pairing matter to the
		// reader.
		for (String key : this.obj_templateVars.keySet()) {
			dest.writeString(key);
			dest.writeString(this.obj_templateVars.get(key));
		}
	}

	/* (non-Javadoc)
	 * @see com.fendedex.designer.valueObjectsNew.ImageMeta#getType()
	 */
	@Override
	public LayerType getType() {
		return LayerType.Scene7Template;
	}

	/**
	 * Parcelable
	 */
	public static final Parcelable.Creator<ImageMeta> CREATOR = 
			new Parcelable.Creator<ImageMeta>() {

		@Override
		public Scene7TemplateMeta[] newArray(int size) {
			return new Scene7TemplateMeta[size];
		}

		@Override
		public Scene7TemplateMeta createFromParcel(Parcel parcel) {
			return new Scene7TemplateMeta(parcel);
		}
	};
}
