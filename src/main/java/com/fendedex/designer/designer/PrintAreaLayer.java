package com.fendedex.designer.designer;

import com.fendedex.designer.valueObjectsNew.LayerMeta;

/**
 * Layer im Druckbereich. 
 * Jedes dieser Layer liefert seinen Typ und ein eigenes Meta-Datenobjekt 
 * mit den relevanten Layout- und Metadaten. 
 */
public interface PrintAreaLayer {
	
	/**
	 * Liefert den Elementtyp. 
	 */
	public LayerMeta.LayerType getType();
	
	/**
	 * Liefert alle relevanten Layout und Metadaten in einem Meta-Objekt. 
	 */
	public LayerMeta getMeta();
}
