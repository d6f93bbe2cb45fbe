package com.fendedex.designer.designer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendedex.designer.R;

/*
 * Erlaubt das Selektieren eines Bildausschnitts, zum Beispiel als Cliprahmen. 
 */
public class ImageClipper extends ViewGroup implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
	
	// Definitionen von Informationen, die über den Clip gespeichert werden sollen
	protected float flt_sourceX=0.25f;
	/**
	 * The four source values are fractions of the displayed image container, not pixels: X and Y
	 * mark the top left corner and the sizes are parts of its width and height, so
	 * 0.25/0.25/0.5/0.5 is a centred frame covering a quarter of the area.
	 */
	protected float flt_sourceY=0.25f;
	protected float flt_sourceWidth=0.5f;
	protected float flt_sourceHeight=0.5f;
	/**
	 * The rotate methods keep this in {-90, 0, 90, 180}; (rotation/90)%2!=0 detects the quarter
	 * turns, including -90 because -1%2 is -1 in Java.
	 */
	protected int int_sourceRotation=0;
	/**
	 * 0 means free aspect ratio; any positive value is width divided by height of the frame.
	 */
	protected float flt_clipAspectRatio=0;
	/**
	 * Vom Cropper verarbeitetes Image
	 */
	protected Image obj_currentImage=null;
	
	/**
	 * Die erlaubte Mindestgröße des Clip-Rahmens in originalen Bildpixeln
	 */
	private int int_minRealPixels=500;
	/**
	 * Die Mindestgröße des Clip-Rahmens in Bildschirm-Pixeln (immer für die aktuelle Ansicht ermittelt)
	 */
	private int int_minLocalPixels=100;
	// Gesten-Handler
	protected GestureDetector obj_moveDetector;
	protected ScaleGestureDetector obj_scaleDetector;
	/**
	 * Once a single-finger touch starts inside the frame, the rest of that gesture goes to the
	 * move detector until ACTION_UP or ACTION_CANCEL.
	 */
	private boolean is_movingClipRect=false;
	
	// Views
	protected ImageView obj_imageContainer;
	protected ImageView obj_clipSelector;
	
	public ImageClipper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Views hinzufügen
		obj_imageContainer=new ImageView(context);
		// FIT_XY does not distort here because onMeasure sizes the container to the image's aspect
		// ratio.
		obj_imageContainer.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(obj_imageContainer);
		
		obj_clipSelector=new ImageView(context);
		obj_clipSelector.setImageResource(R.drawable.image_clipper_selectionrect);
		addView(obj_clipSelector);
		
		
		// Gestures
		obj_moveDetector=new GestureDetector(context, this);
		// With long press enabled, GestureDetector stops delivering onScroll after a finger rests,
		// which would freeze a slow drag.
		obj_moveDetector.setIsLongpressEnabled(false);
		obj_scaleDetector=new ScaleGestureDetector(context, this);
		
		// Event-Handling
		setOnTouchListener(this);
	}
	

	public ImageClipper(Context context) {
		this(context, null);
	}

	public ImageClipper(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	// ##############################
	//SAVED STATE
	/* (non-Javadoc)
	 * @see android.view.View#onSaveInstanceState()
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		//TODO: eigenen Status speichern
		return super.onSaveInstanceState();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		//TODO: eigenen Status wiederherstellen
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Gespeicherter Zustand der View. 
	 */
	protected static class SavedState extends BaseSavedState {
		
		// Für Parcelable-Initialisierung
		public static final Parcelable.Creator<SavedState> CREATOR=new Creator<SavedState>() {
			
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		/**
		 * Konstruktor für Initialisieren des SuperStates
		 * @param superState
		 */
		private SavedState(Parcelable superState)
		{
			super(superState);
		}
		
		// Konstruktor für "Unparcel", Instanz vom Typ CREATOR
		private SavedState(Parcel in) {
			super(in);
		}

		@Override
		public void writeToParcel(Parcel destination, int flags) {
			super.writeToParcel(destination, flags);
		}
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
		int int_parentHeight=MeasureSpec.getSize(heightMeasureSpec);
		
		// Eigene Dimensionen auf gerade Werte abrunden
		// Stellt sicher, dass getMeasuredWidth() knappe Ergebnisse liefert (ohne ungerade abgezogene Pixel)
		int_parentWidth=int_parentWidth-(int_parentWidth%2);
		// Example: 1081 x 1921 becomes 1080 x 1920, so the halving in onLayout gives whole pixels.
		int_parentHeight=int_parentHeight-(int_parentHeight%2);
		
		// Verfügbare Kind-Parameter bestimmen
		int int_usableWidth=int_parentWidth-getPaddingLeft()-getPaddingRight();
		int int_usableHeight=int_parentHeight-getPaddingTop()-getPaddingBottom();
		
		// Knappe Ergebnisse
		int_usableWidth=int_usableWidth-(int_usableWidth%2);
		int_usableHeight=int_usableHeight-(int_usableHeight%2);
		
		// Falls kein Bildinhalt vorhanden ist, keine spezielle Verkleinerung notwendig
		if (obj_currentImage!=null) {
			// Bild so skalieren, dass es reinpasst
			float flt_viewAspectRatio=(float)int_usableWidth/(float)int_usableHeight;
			// Beim aspectRatio das Orig zwischen breit und hoch beruecksichtigen, wenn auf Hochkant gedreht
			float flt_imageAspectRatio;
			// Rotation
			if ((int_sourceRotation/90)%2!=0) {
				// Um 90 Grad gedreht: Breite und Höhe vertauscht
				flt_imageAspectRatio=(float)obj_currentImage.int_origHeight/(float)obj_currentImage.int_origWidth;
			}else{
				flt_imageAspectRatio=(float)obj_currentImage.int_origWidth/(float)obj_currentImage.int_origHeight;
			}
			// Kleiner als Parent
			if (flt_viewAspectRatio<flt_imageAspectRatio) {
				// The view is relatively narrower than the image, so width limits; e.g. usable
				// 1000 x 1000 with a 4000 x 2000 image gives height 500.
				int_usableHeight=Math.round(int_usableWidth/flt_imageAspectRatio);
			}else{
				// Width is derived from the height; e.g. usable 1000 x 1000 with a 2000 x 4000
				// image gives width 500.
				int_usableWidth=Math.round(int_usableHeight*flt_imageAspectRatio);
			}
		}
		
		// Kind messen
		obj_imageContainer.measure(MeasureSpec.makeMeasureSpec(int_usableWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(int_usableHeight, MeasureSpec.EXACTLY));
		
		// Minimale Clip-Groesse neu berechnen
		if (obj_currentImage!=null) {
			// The product and division are integer arithmetic, so the value is truncated before
			// Math.round; e.g. 500 * 1000 / 4000 = 125 screen pixels.
			if ((int_sourceRotation/90)%2!=0) {
				// Rotationen berücksichtigen
				int_minLocalPixels=Math.round(int_minRealPixels*obj_imageContainer.getMeasuredWidth()/obj_currentImage.int_origHeight);
			}else{
				int_minLocalPixels=Math.round(int_minRealPixels*obj_imageContainer.getMeasuredWidth()/obj_currentImage.int_origWidth);
			}
		}
		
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
		// Knappe Dimensionen
		int int_parentWidth=getMeasuredWidth();
		int int_parentHeight=getMeasuredHeight();
		
		// Verfügbare Kind-Parameter bestimmen
		int int_usableWidth=int_parentWidth-getPaddingLeft()-getPaddingRight();
		int int_usableHeight=int_parentHeight-getPaddingTop()-getPaddingBottom();
		
		// Knappe Ergebnisse
		int_usableWidth=int_usableWidth-(int_usableWidth%2);
		int_usableHeight=int_usableHeight-(int_usableHeight%2);
		
		// Kind zentriert im Parent layouten
		int int_childWidth=obj_imageContainer.getMeasuredWidth();
		int int_childHeight=obj_imageContainer.getMeasuredHeight();
		// Centres the container in the padded area; e.g. usable 1080 and child 1000 give a left
		// offset of 40.
		l=getPaddingLeft()+((int_usableWidth-int_childWidth)>>1);
		t=getPaddingTop()+((int_usableHeight-int_childHeight)>>1);
		obj_imageContainer.layout(l, t, l+int_childWidth, t+int_childHeight);
		
		// ClipSelector-Kind layouten
		l+=Math.round(flt_sourceX*int_childWidth);
		t+=Math.round(flt_sourceY*int_childHeight);
		// Position is rounded but size truncated, so the frame can be a pixel smaller than its
		// fractions.
		int_childWidth=(int)((float)int_childWidth*flt_sourceWidth);
		int_childHeight=(int)((float)int_childHeight*flt_sourceHeight);
		obj_clipSelector.layout(l, t, l+int_childWidth, t+int_childHeight);
	}
	
	// ##############################
	//HANDLING

	/**
	 * Behandelt die Bewegungen. 
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Routing: up or cancel ends the gesture; one finger inside the frame moves it; one finger
		// outside or several fingers go to the scale detector.
		boolean is_handled=true;
		
		// Finger oben oder Geste abgebrochen?
		if (event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP) {
			// Parent (= Viewpager nicht mehr von den Touch Events abhalten)
			getParent().requestDisallowInterceptTouchEvent(false);
			// Clip-Rahmen nicht mehr bewegen
			is_movingClipRect=false;
		}else if (event.getPointerCount()==1 && is_movingClipRect) {
			// Bewegungsgesture verarbeiten
			is_handled=obj_moveDetector.onTouchEvent(event);
		}else if (event.getPointerCount()==1) {
			// Clip-Rahmen in Parent-Koordinaten bestimmen
			Rect obj_rect=new Rect();
			// The hit rect is in this view's coordinates, the same space as event.getX because the
			// listener is set on this view itself.
			obj_clipSelector.getHitRect(obj_rect);
			// Parent (= Viewpager vom Touch Event abhalten)
			getParent().requestDisallowInterceptTouchEvent(true);
			// Prüfen, ob der Finger im Clip-Rahmen liegt
			int int_x=(int)event.getX(0);
			int int_y=(int)event.getY(0);
			if (obj_rect.contains(int_x, int_y)) {
				// Move, -> Wird ab jetzt nur noch als Move interpretiert
				is_movingClipRect=true;
				is_handled=obj_moveDetector.onTouchEvent(event);
			}else{
				is_handled=obj_scaleDetector.onTouchEvent(event);
			}
		}else{
			// Parent (= Viewpager vom Touch Event abhalten)
			getParent().requestDisallowInterceptTouchEvent(true);
			// Pinching also blocks parent interception so two-finger gestures are not taken over
			// by the parent.
			is_handled=obj_scaleDetector.onTouchEvent(event);
		}
		
		return is_handled;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true for the down event makes onTouch report it handled, so the rest of the
		// gesture keeps arriving.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Wird nicht behandelt
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e, float distanceX,
			float distanceY) {
		// Absolute linke Ecke bestimmen
		int left=Math.round(obj_clipSelector.getLeft()-distanceX);
		// distanceX is previous minus current position, hence subtracted above; the clamps keep
		// the frame inside the image container.
		left=Math.max(left, obj_imageContainer.getLeft());
		left=Math.min(left, obj_imageContainer.getRight()-obj_clipSelector.getWidth());
		// oben
		int top=Math.round(obj_clipSelector.getTop()-distanceY);
		top=Math.max(top, obj_imageContainer.getTop());
		top=Math.min(top, obj_imageContainer.getBottom()-obj_clipSelector.getHeight());
		
		// Relative zu Bild Linke Ecke bestimmen
		flt_sourceX=(float)(left-obj_imageContainer.getLeft())/(float)obj_imageContainer.getWidth();
		flt_sourceY=(float)(top-obj_imageContainer.getTop())/(float)obj_imageContainer.getHeight();
		
		// ClipSelector neu positionieren
		obj_clipSelector.layout(left,
				top,
				left+obj_clipSelector.getWidth(),
				top+obj_clipSelector.getHeight());
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) { }

	/**
	 * A tap without dragging hands touch events back to the parent right away.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Parent (= Viewpager nicht mehr von den Touch Events abhalten)
		getParent().requestDisallowInterceptTouchEvent(false);
		// Soll nichts verarbeiten
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScale(android.view.ScaleGestureDetector)
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Aktuelle Bildschirm-Dimensionen ermitteln
		int int_width=obj_clipSelector.getWidth();
		// obj_currentImage is read below without a null check, so scaling expects an image to have
		// been set.
		int int_height=obj_clipSelector.getHeight();
		
		// ClipAspectRatio beachten
		float flt_imageAspectRatio;
		// Beim aspectRatio das Orig zwischen breit und hoch beruecksichtigen, wenn auf Hochkant gedreht
		// Rotation
		if ((int_sourceRotation/90)%2!=0) {
			// Um 90 Grad gedreht: Breite und Höhe vertauscht
			flt_imageAspectRatio=(float)obj_currentImage.int_origHeight/(float)obj_currentImage.int_origWidth;
		}else{
			flt_imageAspectRatio=(float)obj_currentImage.int_origWidth/(float)obj_currentImage.int_origHeight;
		}
		
		// Abhängig vom aspectRatio jeweils Hochkant (wenn wir Breit brauchen) oder breit
		if (flt_clipAspectRatio>0) {
			// The side that limits the frame is scaled and clamped, the other is derived; e.g.
			// image 4:3 in an 800 x 600 container and clip 16:9: width caps at 800, height becomes
			// 450.
			if (flt_clipAspectRatio>flt_imageAspectRatio) {
				//Breites Seitenverhältnis: Breite übernehmen
				int_width=Math.round((float)int_width*detector.getScaleFactor());
				//... maximal die Breite des Bild-Containers
				int_width=Math.min(int_width, obj_imageContainer.getWidth());
				//... nicht kleiner als die Mindestbreite
				int_width=Math.max(int_width, int_minLocalPixels);
				// und Höhe aus aspectRatio ableiten
				int_height=Math.round(((float)int_width/flt_clipAspectRatio));
			}else{
				//Langes Seitenverhältnis (oder hochkant): Höhe übernehmen
				int_height=Math.round((float)int_height*detector.getScaleFactor());
				//... maximal die Höhe des Bild-Containers
				int_height=Math.min(int_height, obj_imageContainer.getHeight());
				//... nicht kleiner als die Mindestbreite
				int_height=Math.max(int_height, int_minLocalPixels);
				// und Breite aus aspectRatio ableiten
				int_width=Math.round(((float)int_height*flt_clipAspectRatio));
			}
		}else{
			// Zweidimensionales freies Gummiband
			// Breite und Höhe unabhängig voneinander übernehmen
			int_width=Math.round((float)int_width*detector.getCurrentSpanX()/detector.getPreviousSpanX());
			// Each axis scales by its own span ratio; e.g. span X 200 to 220 turns width 300 into
			// 330.
			int_height=Math.round((float)int_height*detector.getCurrentSpanY()/detector.getPreviousSpanY());
			//... Begrenzungen (analog wie eine Dimension)
			int_width=Math.min(int_width, obj_imageContainer.getWidth());
			int_height=Math.min(int_height, obj_imageContainer.getHeight());
			//... nicht kleiner als die Mindestbreite
			int_width=Math.max(int_width, int_minLocalPixels);
			int_height=Math.max(int_height, int_minLocalPixels);
		}
				
		// Mitte bestimmen und Rechteck neu positionieren
		int int_x=obj_clipSelector.getLeft()+(obj_clipSelector.getWidth()>>1);
		// The new frame is centred on the old frame's centre before clamping.
		int int_y=obj_clipSelector.getTop()+(obj_clipSelector.getHeight()>>1);
		// Viewgrößenänderung
		int_x-=int_width>>1;
		int_y-=int_height>>1;
		// Innerhalb der Grenzen halten
		int_x=Math.max(obj_imageContainer.getLeft(), int_x);
		int_y=Math.max(obj_imageContainer.getTop(), int_y);
		// Applied after the max clamps, so this one wins if the frame is larger than the
		// container.
		int_x=Math.min(obj_imageContainer.getRight()-int_width, int_x);
		int_y=Math.min(obj_imageContainer.getBottom()-int_height, int_y);
		
		// Alle Dimensionen bestimmen
		flt_sourceX=(float)(int_x-obj_imageContainer.getLeft())/(float)obj_imageContainer.getWidth();
		flt_sourceY=(float)(int_y-obj_imageContainer.getTop())/(float)obj_imageContainer.getHeight();
		// The stored fractions come from the clamped pixel frame, so they match what is shown.
		flt_sourceWidth=(float)int_width/(float)obj_imageContainer.getWidth();
		flt_sourceHeight=(float)int_height/(float)obj_imageContainer.getHeight();
		
		// ClipSelector in den neuen Dimensionen positionieren
		obj_clipSelector.layout(int_x,
				int_y,
				int_x+int_width,
				int_y+int_height);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleBegin(android.view.ScaleGestureDetector)
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// The detector only calls onScale when this returns true.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleEnd(android.view.ScaleGestureDetector)
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) { }
	
	// ##############################
	//ACTIONS
	//TODO: Farbeffekte (Schwarz/Weiß,...) multiplen über ColorFilter

	/**
	 * Rotiert das Bild 90 Grad nach links 
	 */
	public void rotateImageLeft() {
		// Neue Rotation setzen
		int_sourceRotation-=90;
		// Wraps -180 to 180, keeping the cycle 0, -90, 180, 90 (a negative angle turns counter-clockwise).
		if (int_sourceRotation< -90) {
			int_sourceRotation+=360;
		}
		// Bild anzeigen
		if (obj_currentImage!=null) {
			Matrix obj_rotationMatrix=new Matrix();
			// The matrix always rotates the original bitmap by the total angle, so repeated turns
			// never resample an already rotated copy.
			obj_rotationMatrix.postRotate(int_sourceRotation);
			int int_bmpWidth=obj_currentImage.obj_bitmap.getWidth();
			int int_bmpHeight=obj_currentImage.obj_bitmap.getHeight();
			// Optimierung ohne Rotation
			if (int_sourceRotation==0) {
				// No bitmap copy is created when no rotation is needed.
				obj_imageContainer.setImageBitmap(obj_currentImage.obj_bitmap);
			}else{
				obj_imageContainer.setImageBitmap(Bitmap.createBitmap(obj_currentImage.obj_bitmap, 0, 0, int_bmpWidth, int_bmpHeight, obj_rotationMatrix, true));
			}
			// Standard
			calcDefault();
			// Rahmengrößen neu ermittelt werden
			requestLayout();
		}
	}
	
	/**
	 * Rotiert das Bild 90 Grad nach rechts 
	 */
	public void rotateImageRight() {
		// Neue Rotation setzen
		int_sourceRotation+=90;
		// Wraps 270 to -90, keeping the same four values as rotateImageLeft.
		if (int_sourceRotation>180) {
			int_sourceRotation-=360;
		}
		// Bild anzeigen
		if (obj_currentImage!=null) {
			Matrix obj_rotationMatrix=new Matrix();
			obj_rotationMatrix.postRotate(int_sourceRotation);
			int int_bmpWidth=obj_currentImage.obj_bitmap.getWidth();
			int int_bmpHeight=obj_currentImage.obj_bitmap.getHeight();
			// Optimierung ohne Rotation
			if (int_sourceRotation==0) {
				obj_imageContainer.setImageBitmap(obj_currentImage.obj_bitmap);
			}else{
				obj_imageContainer.setImageBitmap(Bitmap.createBitmap(obj_currentImage.obj_bitmap, 0, 0, int_bmpWidth, int_bmpHeight, obj_rotationMatrix, true));
			}
			// Standard
			calcDefault();
			// Rahmengrößen neu ermittelt werden
			requestLayout();
		}
	}
	
	// ##############################
	//CONTROL
	
	/**
	 * Definiert das erlaubte Seitenverhältnis des Clip (0 = frei). 
	 */
	public void setClipAspectRatio(float flt_aspectRatio) {
		// Only stored; the current frame changes at the next calcDefault or onScale.
		this.flt_clipAspectRatio=flt_aspectRatio;
	}
	
	/**
	 * Setzt das Bild. 
	 */
	public void setImage(Image obj_image) {
		// Bild speichern
		obj_currentImage=obj_image;
		
		// Bild anzeigen
		// Falls Rotation anliegt, Anzeigebild entsprechend rotieren
		if (int_sourceRotation==0) {
			// obj_image must not be null; its bitmap is dereferenced in both branches.
			obj_imageContainer.setImageBitmap(obj_currentImage.obj_bitmap);
		}else{
			Matrix obj_rotationMatrix=new Matrix();
			obj_rotationMatrix.postRotate(int_sourceRotation);
			int int_bmpWidth=obj_currentImage.obj_bitmap.getWidth();
			int int_bmpHeight=obj_currentImage.obj_bitmap.getHeight();
			obj_imageContainer.setImageBitmap(Bitmap.createBitmap(obj_currentImage.obj_bitmap, 0, 0, int_bmpWidth, int_bmpHeight, obj_rotationMatrix, true));
		}
		// Minimale Clip-Größe neu berechnen
		if ((int_sourceRotation/90)%2!=0) {
			// Rotationen berücksichtigen
			int_minLocalPixels=Math.round(int_minRealPixels*obj_imageContainer.getMeasuredWidth()/obj_currentImage.int_origHeight);
		}else{
			// Both branches use the container's width from the last measure pass, which is 0
			// before the first one; onMeasure recomputes the value with the new image.
			int_minLocalPixels=Math.round(int_minRealPixels*obj_imageContainer.getMeasuredWidth()/obj_currentImage.int_origWidth);
		}
		
		// Standard
		calcDefault();
		// Rahmengrößen neu ermittelt werden
		requestLayout();
	}
	
	/**
	 * Mindestgröße des Clips definieren. 
	 * @param int_minPixels
	 */
	public void setMinPixels(int int_minPixels) {
		// The current frame is not resized here, even if it is now below the new minimum.
		this.int_minRealPixels=int_minPixels;
		
		// Minimale Clip-Größe neu berechnen
		if (obj_currentImage!=null) {
			if ((int_sourceRotation/90)%2!=0) {
				// Rotationen berücksichtigen
				int_minLocalPixels=Math.round(int_minRealPixels*obj_imageContainer.getMeasuredWidth()/obj_currentImage.int_origHeight);
			}else{
				int_minLocalPixels=Math.round(int_minRealPixels*obj_imageContainer.getMeasuredWidth()/obj_currentImage.int_origWidth);
			}
		}
		//TODO: Evtl. Standard setzen, falls gerade keine Minimal-Verkleinerung gewählt ist, da bisherige Auswahl nun nicht mehr stimmen kann
	}
	
	/**
	 * Setzt Rahmen auf die übergebenen Angaben und speichert diesen. 
	 */
	public void setClip(float flt_x, float flt_y, float flt_width, float flt_height, int int_rotation) {
		// x und y (rel zum Bild)
		flt_sourceX=flt_x;
		// Values are stored as given, with no range check; a set image is shown in the new rotation.
		flt_sourceY=flt_y;
		// Breite und Höhe (rel zum Bild)
		flt_sourceWidth=flt_width;
		flt_sourceHeight=flt_height;
		// Rotation
		int_sourceRotation=int_rotation;
		if (obj_currentImage!=null) {
			Matrix obj_rotationMatrix=new Matrix();
			obj_rotationMatrix.postRotate(int_sourceRotation);
			obj_imageContainer.setImageBitmap(Bitmap.createBitmap(obj_currentImage.obj_bitmap, 0, 0, obj_currentImage.obj_bitmap.getWidth(), obj_currentImage.obj_bitmap.getHeight(), obj_rotationMatrix, true));
		}
		
		// Rahmengrößen neu ermittelt werden
		requestLayout();
	}
	
	// ##############################
	/**
	 * Stellt die Standard-Auswahl wieder her: ohne Seitenverhältnis das ganze Bild, 
	 * sonst das größte zentrierte Rechteck mit dem vorgegebenen Seitenverhältnis. 
	 */
	protected void calcDefault() {
		// Standardgröße bestimmen
		// Ohne vorgegebenes Seitenverhältnis immer komplette Fläche auswählen
		if (flt_clipAspectRatio==0) {
			// With an aspect ratio but no image, the previous values stay unchanged.
			flt_sourceX=0;
			flt_sourceY=0;
			flt_sourceWidth=1;
			flt_sourceHeight=1;
		}else if (obj_currentImage!=null) {
			float flt_imageAspectRatio;
			
			// Rotation beachten
			if ((int_sourceRotation/90)%2==0) {
				// 0 and 180 degrees keep width and height, 90 and -90 swap them.
				flt_imageAspectRatio=(float)obj_currentImage.int_origWidth/(float)obj_currentImage.int_origHeight;
			}else{
				flt_imageAspectRatio=(float)obj_currentImage.int_origHeight/(float)obj_currentImage.int_origWidth;
			}
			
			// Größe weiterhin immer in relativen Werten speichern: x, y, width, height
			// MaxRectangle bestimmen
			if (flt_clipAspectRatio>flt_imageAspectRatio) {
				//Breiter als Container -> Breite nehmen, Höhe beschneiden
				flt_sourceWidth=1;
				flt_sourceX=0;
				//Höhe zentriert verschieben (-sourceHeight/2+0.5)
				flt_sourceHeight=flt_imageAspectRatio/flt_clipAspectRatio;
				flt_sourceY=(1-flt_sourceHeight)/2f;
			}else{
				//Schmäler oder gleich breit als Container -> Höhe nehmen, Breite beschneiden
				flt_sourceY=0;
				flt_sourceHeight=1;
				// Example: image ratio 1.5 and clip ratio 1 give width 0.667 and X 0.167.
				flt_sourceWidth=flt_clipAspectRatio/flt_imageAspectRatio;
				flt_sourceX=(1-flt_sourceWidth)/2f;
			}
		}
	}
	
	// ##############################
	// Getter
	
	/**
	 * Liefert den zuletzt gesetzten Wert. 
	 * @return the Source X Position
	 */
	public float getSourceX() {
		return flt_sourceX;
	}

	/**
	 * Liefert den zuletzt gesetzten Wert. 
	 * @return the source Y Position
	 */
	public float getSourceY() {
		return flt_sourceY;
	}

	/**
	 * Liefert den zuletzt gesetzten Wert. 
	 * @return the sourceWidth
	 */
	public float getSourceWidth() {
		return flt_sourceWidth;
	}

	/**
	 * Liefert den zuletzt gesetzten Wert. 
	 * @return the sourceHeight
	 */
	public float getSourceHeight() {
		return flt_sourceHeight;
	}

	/**
	 * Liefert den zuletzt gesetzten Wert. 
	 * @return the sourceRotation (in degrees)
	 */
	public int getSourceRotation() {
		// One of -90, 0, 90, 180 after the rotate methods; setClip can store other values.
		return int_sourceRotation;
	}

}
