package com.fendedex.designer.valueObjectsNew;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Descriptor of a product.
 * 
 * A product contains one or several print-areas, this
 * depends on the type of the product. Also, a product
 * has different features it can be changed upon.
 */
public class Product implements Iterable<PrintAreaMeta>, Parcelable {

	/**
	 * Set of print-areas, this product has
	 */
	public HashMap<String, PrintAreaMeta> obj_printAreas = new HashMap<String, PrintAreaMeta>();

	/**
	 * Configurable features of this product
	 */
	public HashMap<String, FeatureMeta> obj_features = new HashMap<String, FeatureMeta>();

	/**
	 * OnChangeListener which will get notified on each
	 * change-operation.
	 */
	protected OnChangeListener obj_listener;

	/**
	 * Aliaskey which uniquely identifies the product.
	 */
	public final String str_aliaskey;

	/**
	 * Creates a new Product object.
	 * @param aliaskey Aliaskey which uniquely identifies the product.
	 */
	public Product(String aliaskey) {
		// The aliaskey is final and is set only here or from the parcel.
		this.str_aliaskey = aliaskey;
	}

	/**
	 * Creates a new Product object by using a parcel.
	 * Mainly used by Parcelable.Creator<Product>
	 * @param parcel Parcel-object with object-data
	 */
	Product(Parcel parcel) {
		// The read order matches writeToParcel: aliaskey, print areas, then features. Each group
		// is led by its count.
		this.str_aliaskey = parcel.readString();

		int printAreaCount = parcel.readInt();
		while (printAreaCount > 0) {
			PrintAreaMeta printArea = PrintAreaMeta.CREATOR.createFromParcel(parcel); 
			// The map key is rebuilt from the area's own name, and setPrintArea keeps key and name
			// equal. Two areas with the same name collapse to the last one read.
			this.obj_printAreas.put(printArea.str_name, printArea);
			printAreaCount--;
		}

		int featureCount = parcel.readInt();
		while (featureCount > 0) {
			FeatureMeta feature = FeatureMeta.CREATOR.createFromParcel(parcel);
			// Features are keyed by str_name in the same way. Duplicates keep the last one read.
			this.obj_features.put(feature.str_name, feature);
			featureCount--;
		}
	}

	/**
	 * Sets a new PrintAreaMeta object as print-area.
	 * Note that a print-area with the same name will
	 * be overwritten.
	 * If you require to remove a print-area-object,
	 * simple set the print-area NULL.
	 * @param name Name of the print-area
	 * @param printArea The PrintAreaMeta object. 
	 */
	public void setPrintArea(String name, PrintAreaMeta printArea) {
		if (name == null || name.matches(".*[^-_a-z0-9].*")) {
			throw new IllegalArgumentException("Name must not be null.");
		}

		if (printArea != null) {
			// The key overwrites the area's own name so that the two stay equal for the parcel
			// round trip.
			printArea.str_name = name;
			this.obj_printAreas.put(name, printArea);
		} else {
			// Passing null removes the entry. The listener still fires, with null as the area.
			this.obj_printAreas.remove(name);
		}

		if (this.obj_listener != null) {
			this.obj_listener.onPrintAreaChange(this, name, printArea);
		}
	}

	/**
	 * Adds a feature or sets an existing feature.
	 * The listener is only notified if the feature is new
	 * or its value changed.
	 * @param feature Feature to set
	 */
	public void setFeature(FeatureMeta feature) {
		// A feature is rejected only when the name and value are both empty. A feature with just
		// one of them is accepted.
		if (feature == null || 
				(feature.str_name == null || feature.str_name.length() == 0) && 
				(feature.str_value == null || feature.str_value.length() == 0)) {
			throw new IllegalArgumentException("Feature is not valid.");
		}
		
		final FeatureMeta oldFeature = this.obj_features.get(feature.str_name);
		// The new object replaces the old one even when the value is unchanged. A changed extra
		// charge is therefore stored without notifying the listener.
		this.obj_features.put(feature.str_name, feature);

		if (this.obj_listener != null && (oldFeature == null || !android.text.TextUtils.equals(oldFeature.str_value, feature.str_value))) {
			this.obj_listener.onFeatureChange(this, feature);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<PrintAreaMeta> iterator() {
		// The order follows the HashMap and is not the insertion order.
		return this.obj_printAreas.values().iterator();
	}
	
	/**
	 * Returns an iterator for all features
	 * @return iterator over all features
	 */
	public Iterator<FeatureMeta> featureIterator() {
		return this.obj_features.values().iterator();
	}

	/**
	 * Defines a new listener which may react on
	 * change-operations by the product.
	 * @param listener Listener which will get notified.
	 */
	public void setOnChangeListener(OnChangeListener listener) {
		this.obj_listener = listener;
	}

	/**
	 * Removes the OnChangeListener.
	 */
	public void removeOnChangeListener() {
		this.obj_listener = null;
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
		dest.writeString(this.str_aliaskey);

		// Each PrintAreaMeta writes its own name, which the reader uses as the map key.
		dest.writeInt(this.obj_printAreas.size());
		for (PrintAreaMeta value : this.obj_printAreas.values()) {
			value.writeToParcel(dest, flags);
		}

		dest.writeInt(this.obj_features.size());
		for (FeatureMeta value : this.obj_features.values()) {
			value.writeToParcel(dest, flags);
		}
	}

	/**
	 * Static creator for Parcelable
	 */
	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}

		@Override
		public Product createFromParcel(Parcel parcel) {
			return new Product(parcel);
		}
	};

	/**
	 * Interface for an change-operation-listener. Implement this
	 * interface if you wish to get notified on each change.
	 */
	public interface OnChangeListener {
		
		/**
		 * Notifies the listener about a changed print-area.
		 * Note that a printArea can be deleted or added.
		 * 
		 * @param product Reference to the product object which was changed.
		 * @param printAreaName Name of the print-area which where affected by the change-process.
		 * @param printArea The added or changed print-area meta-data. May be NULL.
		 */
		public void onPrintAreaChange(Product product, String printAreaName, PrintAreaMeta printArea);

		/**
		 * Notifies the listener about a new or changed feature.
		 * @param product Reference to the product which was changed
		 * @param feature Changed or created feature
		 */
		public void onFeatureChange(Product product, FeatureMeta feature);
	};
}
