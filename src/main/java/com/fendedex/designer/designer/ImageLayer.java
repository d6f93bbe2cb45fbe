package com.fendedex.designer.designer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendedex.designer.valueObjectsNew.ImageMeta;
import com.fendedex.designer.valueObjectsNew.LayerMeta;

/**
 * Zeigt ein Bild im Druckbereich an. Die Positionierung erfolgt über Layout- bzw. Marginparameter. 
 * Ohne Bild wird ein Hinweistext gezeichnet. 
 * Aliaskey und Drivername werden in die Metadaten übernommen. 
 */
public class ImageLayer extends ViewGroup implements PrintAreaLayer {
	
	// ##############################
	// Konstanten
	
	/**
	 * Graustufen-Farbmatrix, Alpha aus der Helligkeit
	 */
	private static final float[] aFloat_glassModeColorMatrix = new float[] {
		/*R*/ 0.213f, 0.715f, 0.072f, 0, 0,
		/*G*/ 0.213f, 0.715f, 0.072f, 0, 0,
		/*B*/ 0.213f, 0.715f, 0.072f, 0, 0,
		/*a*/ 0.213f, 0.715f, 0.072f, 0, 0 
	};
	/**
	 * Farbfilter aus der Glas-Farbmatrix. 
	 */
	private static final ColorMatrixColorFilter obj_glassModeFilter= new ColorMatrixColorFilter(new ColorMatrix(aFloat_glassModeColorMatrix));

	// ##############################
	// Eigenschaften
	
	protected String str_aliaskey;
	/**
	 * Both start as null; their setters turn null into an empty string.
	 */
	protected String str_drivername;
	/**
	 * Zeichnet einen Hinweistext statt eines Bildes. 
	 */
	protected boolean is_drawHint=true;
	/**
	 * Aktuelles Bild
	 */
	protected Image obj_image;
	
	// ##############################
	// Zustand & WorkObjects
	
	/**
	 * Wird für den Hinweistext verwendet. 
	 */
	protected final Paint paint;
	/**
	 * Textgröße
	 */
	protected final float flt_textSize;
	
	// Child
	protected ImageView obj_imageContainer;
	
	/**
	 * The grey background matches the initial is_drawHint=true; a ViewGroup without background
	 * skips onDraw by default, so it also lets the hint text draw.
	 */
	public ImageLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Sichtbarer Hintergrund 
		setBackgroundColor(Color.LTGRAY);
		
		// Paintobject zum Zeichnen
		paint=new Paint();
		paint.setColor(Color.WHITE);
		// 16sp converted to pixels with the device's display metrics and font scale.
		flt_textSize=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
		paint.setTextSize(flt_textSize);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		// The black shadow keeps the white text readable on the light grey background.
		paint.setShadowLayer(3, 0, 0, Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		// Centre alignment makes the x passed to drawText the middle of the text.
		paint.setTextAlign(Paint.Align.CENTER);
		
		// Views hinzufügen
		obj_imageContainer=new ImageView(context);
		obj_imageContainer.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(obj_imageContainer);
	}
	

	public ImageLayer(Context context) {
		this(context, null);
	}

	public ImageLayer(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	// ##############################
	//MEASURE
	
	/**
	 * Leitet Messung an Kind weiter. 
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Verfügbare Parent-Parameter bestimmen
		int int_parentWidth=MeasureSpec.getSize(widthMeasureSpec);
		// The spec mode is ignored; layer and image take the offered size exactly.
		int int_parentHeight=MeasureSpec.getSize(heightMeasureSpec);
		
		// Kind messen
		obj_imageContainer.measure(MeasureSpec.makeMeasureSpec(int_parentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(int_parentHeight, MeasureSpec.EXACTLY));
		
		// Eigene Dimensionen ...
		setMeasuredDimension(int_parentWidth, int_parentHeight);
	}
	
	// ##############################
	//LAYOUT
	
	/**
	 * Leitet Layout an Kind weiter. 
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Kind links obere Ecke
		obj_imageContainer.layout(0, 0, obj_imageContainer.getMeasuredWidth(), obj_imageContainer.getMeasuredHeight());
	}
	
	// ##############################
	//DRAW
	
	/*
	 * (non-Javadoc)
	 * Überschreiben, um zusätzliche Beschriftung zu zeichnen
	 * @see android.view.ViewGroup#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (is_drawHint) {
			// Mitte bestimmen
			int x=getMeasuredWidth()>>1;
			int y=getMeasuredHeight()>>1;
			// The two baselines sit 1.5 text sizes apart around the centre; e.g. 32px text gives
			// baselines 24px above and below.
			float offsetY=3*flt_textSize/4;
			canvas.drawText("Hier", x, y-offsetY, paint);
			canvas.drawText("klicken", x, y+offsetY, paint);
		}
		
		// An Basisklasse weiterleiten
		super.onDraw(canvas);
	}
	
	// ##############################
	// ACTIONS / Properties
	
	/**
	 * Liefert den Aliaskey. 
	 * @return
	 */
	public String getAliaskey() {
		return str_aliaskey;
	}
	
	/**
	 * Setzt den Aliaskey, null wird zu leerem Text. 
	 * @param str_aliaskey
	 */
	public void setAliaskey(String str_aliaskey) {
		this.str_aliaskey=str_aliaskey==null?"":str_aliaskey;
	}


	public String getDrivername() {
		return str_drivername;
	}


	/**
	 * Drivername definieren
	 * @param str_drivername
	 */
	public void setDrivername(String str_drivername) {
		this.str_drivername=str_drivername==null?"":str_drivername;
	}
	
	/**
	 * Implementiert Interface-Methode. Liefert komplette Sicht auf die Daten. 
	 */
	@Override
	public ImageMeta getMeta() {
		// Position is relative to the parent, size is the measured one.
		ImageMeta obj_result=new ImageMeta(getLeft(),getTop(),getMeasuredWidth(),getMeasuredHeight(),0); 
		obj_result.str_aliaskey=str_aliaskey;
		obj_result.str_drivername=str_drivername;
		return obj_result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fendedex.designer.designer.PrintAreaLayer#getType()
	 */
	@Override
	public LayerMeta.LayerType getType() {
		return LayerMeta.LayerType.Image;
	}


	/**
	 * Setzt das Bild (derzeit ohne Wirkung). 
	 */
	public void setImage(Image obj_image) {
	}
	
	/**
	 * Liefert derzeit immer null. 
	 * @return
	 */
	public Image getImage() {
		return null;
	}
	
	/**
	 * Setzt, ob ein Platzhalterinhalt angezeigt werden soll oder ein normales Bild. 
	 * Auch das Erscheinungsbild des Elements ändert sich. 
	 * @param is_drawHint
	 */
	public void setDrawHint(boolean is_drawHint) {
		this.is_drawHint=is_drawHint;
		if (is_drawHint) {
			// Hintergrund setzen
			setBackgroundColor(Color.LTGRAY);
		}else{
			// Kein sichtbarer Hintergrund
			setBackgroundDrawable(null);
		}
		// Neu zeichnen, falls immer noch kein Bild da ist
		if (obj_image==null) {
			// Redraws so the hint appears or disappears at once.
			invalidate();
		}
	}

}
