package com.fendedex.designer.valueObjectsNew;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Describes a whole print-area of a product. This means
 * that this meta-data does not describe whether the 
 * product may contain only one or multiple print-areas.
 */
public class PrintAreaMeta implements Parcelable, Iterable<LayerMeta> {

	/**
	 * Name of the print-area
	 */
	public String str_name = "";
	
	/**
	 * Background-color of the whole print-area.
	 * Note that his color does not affect the
	 * color of the whole product.
	 */
	public int int_bgColor = Color.WHITE;

	/**
	 * Width of the print-area
	 */
	public int int_width;

	/**
	 * Height of the printarea
	 */
	public int int_height;
	
	/**
	 * Layers of this print-area
	 */
	private ArrayList<LayerMeta> layers = new ArrayList<LayerMeta>();

	/**
	 * Definitions which are used by all layers of this Print Area
	 */
	protected HashMap<String, String> obj_paDefinitions = new HashMap<String, String>();

	/**
	 * Creates a new PrintAreaMeta object.
	 */
	public PrintAreaMeta() {

	}

	/**
	 * Creates a new PrintAreaMeta object by using a parcel.
	 * @param parcel Parcel-object with object-data
	 */
	PrintAreaMeta(Parcel parcel) {
		// The field order mirrors writeToParcel: name, width, height, colour, then the layers,
		// then the definitions.
		this.str_name = parcel.readString();
		this.int_width = parcel.readInt();
		this.int_height = parcel.readInt();
		this.int_bgColor = parcel.readInt();

		int layerCount = parcel.readInt();
		while (layerCount > 0) {
			
			// Each layer is prefixed by its LayerType code, which picks the creator. The creator
			// then reads the shared LayerMeta fields before the subtype's own.
			switch (LayerMeta.LayerType.valueOf(parcel.readInt())) {
			case CustomerImage:
				// The layer keeps the zIndex it carried in the parcel and is not renumbered here.
				this.layers.add(CustomerImageMeta.CREATOR.createFromParcel(parcel)); 
				break;
			case Image: 
				this.layers.add(ImageMeta.CREATOR.createFromParcel(parcel)); 
				break;
			case Text: 
				this.layers.add(TextMeta.CREATOR.createFromParcel(parcel)); 
				break;
			case Scene7Template: 
				this.layers.add(Scene7TemplateMeta.CREATOR.createFromParcel(parcel)); 
				break;
			}
			
			layerCount--;
		}

		// Entries are read as key/value pairs in the order written. A repeated key keeps the last
		// value.
		int definitionCount = parcel.readInt();
		while (definitionCount > 0) {
			String key = parcel.readString();
			String value = parcel.readString();

			this.obj_paDefinitions.put(key, value);
			definitionCount--;
		}


	}

	/**
	 * Adds a new layer to the print-area. Note that this
	 * can be any type of layer, such as an ImageMeta or 
	 * TextMeta instance.
	 * @param obj_layer Layer to add.
	 */
	public void addLayer(LayerMeta obj_layer) {
		if (obj_layer == null) {
			throw new IllegalArgumentException("obj_layer is null.");
		}

		// Appending gives the new layer the next free index. With three layers, it gets zIndex 3.
		obj_layer.zIndex = this.layers.size();
		this.layers.add(obj_layer);
	}

	/**
	 * Adds a new layer to the print-area. Note that this
	 * can be any type of layer, such as an ImageMeta or 
	 * TextMeta instance.
	 * @param obj_layer Layer to add.
	 * @param zIndex Position where to add the layer
	 */
	public void addLayer(LayerMeta obj_layer, int zIndex) {
		if (obj_layer == null) {
			throw new IllegalArgumentException("obj_layer is null.");
		} else if (zIndex < 0) {
			throw new IllegalArgumentException("zIndex must be greater or equal zero.");
		}

		// An index at or past the end appends, so zIndex 10 with three layers stores the layer at
		// 3.
		final int layerCount = this.layers.size();
		if (zIndex >= layerCount) {
			obj_layer.zIndex = layerCount;
			this.layers.add(obj_layer);
		} else {
			obj_layer.zIndex = zIndex;
			// ArrayList.add shifts the layers at and after zIndex up by one place.
			this.layers.add(zIndex, obj_layer);

			for (int i = zIndex + 1; i <= layerCount; i++) {
				this.layers.get(i).zIndex++;
			}
		}
	}

	/**
	 * Switches two layers by swapping its position.
	 * @param posA Position A
	 * @param posB Position B
	 */
	public void switchLayer(int posA, int posB) {
		// Both positions must be valid list indices, or get throws IndexOutOfBoundsException.
		// Passing the same position twice leaves everything unchanged.
		final LayerMeta layerA = this.layers.get(posA);
		final LayerMeta layerB = this.layers.get(posB);

		layerA.zIndex = posB;
		layerB.zIndex = posA;
		
		this.layers.set(posA, layerB);
		this.layers.set(posB, layerA);	
	}

	/**
	 * Removes a layer from the print-area layer-set.
	 * This occurs by the zIndex (internal position inside
	 * the print-area).
	 * @param zIndex zIndex of the layer
	 */
	public void removeLayer(int zIndex) {
		// After removal, the later layers move down one slot and their zIndex drops by one. For
		// example, removing 0 from A,B,C leaves B at 0 and C at 1.
		this.layers.remove(zIndex);
		
		final int layerCount = this.layers.size();
		for (int i = zIndex; i < layerCount; i++) {
			this.layers.get(i).zIndex--;
		}
	}

	/**
	 * Removes a layer from the print-area layers.
	 * At first the layer must be loaded. Afterwards,
	 * call this method with that reference.
	 * @param obj_layer Layer to remove.
	 * @return true if the layer could be delete by this method, otherwhise
	 * false will be returned
	 */
	public boolean removeLayer(LayerMeta obj_layer) {
		if (obj_layer == null) {
			throw new IllegalArgumentException("obj_layer is null.");
		}

		boolean result = false;
		// indexOf matches by equals. No layer class here overrides equals, so this finds the same
		// instance.
		final int index = this.layers.indexOf(obj_layer);
		if (index > -1) {
			this.layers.remove(index);
			result =  true;
			
			final int layerCount = this.layers.size();
			for (int i = index; i < layerCount; i++) {
				this.layers.get(i).zIndex--;
			}
		}

		return result;
	}

	/**
	 * Returns the current count of layers inside
	 * this print-area.
	 * @return count of layers
	 */
	public int getLayerCount() {
		return this.layers.size();
	}

	/**
	 * Returns the layer on the given position.
	 * @param zIndex Position where the layer is
	 * showing in the print-area.
	 * @return Layer which is inside the print-area
	 */
	public LayerMeta getLayer(int zIndex) {
		return this.layers.get(zIndex);
	}

	/**
	 * Defines a new definition for this print-area.
	 * @param key Key of the definition
	 * @param value Value of the definition-key
	 */
	public void setDefinition(String key, String value) {
		this.obj_paDefinitions.put(key, value);
	}

	/**
	 * Returns the value for a given definition-key.
	 * @param key Key to lookup
	 * @return Value of the definition-key or NULL if the 
	 * key does not match a definition.
	 */
	public String getDefinition(String key) {
		return this.obj_paDefinitions.get(key);
	}

	/**
	 * Returns the whole map of all definitions.
	 * The returned map cannot be modified.
	 * @return Map of all definitions.
	 */
	public Map<String, String> getDefinitionMap() {
		// The returned map is a read-only view, so later setDefinition calls show through it.
		return Collections.unmodifiableMap(this.obj_paDefinitions);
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
		dest.writeString(this.str_name);
		dest.writeInt(this.int_width);
		dest.writeInt(this.int_height);
		dest.writeInt(this.int_bgColor);

		// The count goes first so the reader knows how many type-tagged layers follow.
		dest.writeInt(this.layers.size());
		for (LayerMeta layer : this.layers) {
			dest.writeInt(layer.getType().toInteger());
			layer.writeToParcel(dest, flags);
		}

		dest.writeInt(this.obj_paDefinitions.size());
		// HashMap order is unspecified. The reader needs only the count and the pairs.
		for (String key : this.obj_paDefinitions.keySet()) {
			dest.writeString(key);
			dest.writeString(this.obj_paDefinitions.get(key));
		}
	}

	/**
	 * Static creator-methods for Parcelable.
	 */
	public static final Parcelable.Creator<PrintAreaMeta> CREATOR = new Parcelable.Creator<PrintAreaMeta>() {

		@Override
		public PrintAreaMeta[] newArray(int size) {
			return new PrintAreaMeta[size];
		}

		@Override
		public PrintAreaMeta createFromParcel(Parcel parcel) {
			return new PrintAreaMeta(parcel);
		}
	};

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<LayerMeta> iterator() {
		// Removing through this iterator skips the zIndex renumbering that removeLayer does.
		return this.layers.iterator();
	}
}
