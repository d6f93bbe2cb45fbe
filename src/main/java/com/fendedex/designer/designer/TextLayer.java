/*
 * Editable multi-line text used as a print-area layer. It tracks font family, bold and italic
 * itself and draws an outline colour as a zero-offset shadow. getMeta exports text, layout, font
 * metrics and colours to a TextMeta, and applyStyleFromMeta applies one back.
 */
package com.fendedex.designer.designer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.fendedex.designer.util.FontUtil;
import com.fendedex.designer.valueObjectsNew.LayerMeta;
import com.fendedex.designer.valueObjectsNew.TextMeta;

public
class TextLayer
extends TextView
implements PrintAreaLayer
{
	protected String str_fontFamily = "Arial";
	protected boolean is_bold = false;
	protected boolean is_italic = false;
	/**
	 * One dip converted to pixels; it must be set before setOutlineColor runs.
	 */
	protected float flt_shadowRadius;
	
	protected int int_outlineColor;
	
	public static
	int calcOutlineColor ( int int_rgb )
	{
		// Splits packed ARGB into red, green and blue and ignores alpha: Color.RED gives 255, 0,
		// 0.
		return calcOutlineColor (
			( int_rgb >> 8 >> 8 ) & 0xFF,
			( int_rgb >> 8 ) & 0xFF,
			int_rgb & 0xFF
		);
	}
	
	public static
	int calcOutlineColor ( int int_r, int int_g, int int_b )
	{
		// Weighted luminance from 0 to 1; dark colours get a white outline and light ones a black
		// outline. Red gives 0.299, which is 0.5 or less, so white.
		return ( 0.298912f * int_r + 0.586611f * int_g + 0.114478f * int_b ) / 255 <= 0.5f
			? Color.WHITE
			: Color.BLACK;
	}
	
	public TextLayer ( Context obj_context, AttributeSet obj_attrs, int int_defStyle )
	{
		super ( obj_context, obj_attrs, int_defStyle );
		
		// At a density of 2 this is 2 pixels.
		flt_shadowRadius = TypedValue.applyDimension (
			TypedValue.COMPLEX_UNIT_DIP, 1,
			obj_context.getResources ().getDisplayMetrics ()
		);
		
		setTextColor ( Color.RED );
		setFont ( str_fontFamily, is_bold, is_italic );
		setOutlineColor ( calcOutlineColor ( Color.RED ) );
		setInputType ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE );
		setSingleLine ( false );
	}
	
	public TextLayer ( Context obj_context )
	{
		this ( obj_context, null );
	}
	
	public TextLayer ( Context obj_context, AttributeSet obj_attrs )
	{
		this ( obj_context, obj_attrs, 0 );
	}
	
	@Override
	public
	TextMeta getMeta()
	{
		// The constructor's zero arguments are overwritten below.
		TextMeta obj_text = new TextMeta ( 0, 0, 0, 0, 0 );
		obj_text.str_text = getText ().toString ();
		obj_text.int_align = getGravity ();
		obj_text.int_x = getLeft ();
		obj_text.int_y = getTop ();
		obj_text.int_width = getWidth ();
		obj_text.int_height = getHeight ();
		obj_text.int_rotation = 0;
		// Text size in pixels rounded up, so 23.4 becomes 24; applyStyleFromMeta reads it back in
		// pixels.
		obj_text.int_fontSize = ( int ) Math.ceil ( getTextSize () );
		obj_text.int_color = getCurrentTextColor ();
		obj_text.int_outlineColor = int_outlineColor;
		obj_text.str_fontFamily = str_fontFamily;
		// The left padding is exported as the gutter.
		obj_text.int_gutter = getPaddingLeft ();
		
		TextPaint obj_paint = getPaint ();
		Paint.FontMetricsInt obj_fontMetrics = obj_paint.getFontMetricsInt ();
		obj_text.int_descent = obj_fontMetrics.descent;
		// Android reports ascent as negative (above the baseline), so the absolute value is
		// stored.
		obj_text.int_ascent = Math.abs ( obj_fontMetrics.ascent );
		obj_text.int_leading = obj_fontMetrics.leading;
		
		obj_text.is_bold = is_bold;
		obj_text.is_italic = is_italic;
		
		return obj_text;
	}
	
	@Override
	public
	LayerMeta.LayerType getType()
	{
		return LayerMeta.LayerType.Text;
	}
	
	public
	void setFont ( String str_fontFamily, boolean is_bold, boolean is_italic )
	{
		this.str_fontFamily = str_fontFamily;
		this.is_bold = is_bold;
		this.is_italic = is_italic;
		FontUtil.load ( str_fontFamily, is_bold, is_italic, this );
	}
	
	public
	void setOutlineColor ( int int_outlineColor )
	{
		this.int_outlineColor = int_outlineColor;
		// A shadow with no offset, only a blur radius, draws a halo around the glyphs that serves
		// as the outline.
		setShadowLayer (
			flt_shadowRadius, 0, 0, int_outlineColor
		);
	}
	
	public
	void applyStyleFromMeta ( TextMeta obj_text )
	{
		// Pixel units make the size match what getMeta exported.
		setTextSize ( TypedValue.COMPLEX_UNIT_PX, obj_text.int_fontSize );
		setFont ( obj_text.str_fontFamily, obj_text.is_bold, obj_text.is_italic );
		setText ( obj_text.str_text );
		setGravity ( obj_text.int_align );
		setTextColor ( obj_text.int_color );
		setOutlineColor ( obj_text.int_outlineColor );
		
		invalidate ();
	}
}
