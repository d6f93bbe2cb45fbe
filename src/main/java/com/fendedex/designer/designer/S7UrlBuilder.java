/*
 * Builds image-server request URLs from two maps: command parameters and template variables. The
 * setters only write into these maps. calcCommandUrl joins them into one query string, and getUrl,
 * getDevUrl and getRelativeUrl each put a different base, the image name and an optional preset in
 * front of it. clone copies both maps, so a copy can be changed without touching the original.
 */
package com.fendedex.designer.designer;

import com.fendedex.designer.util.WebUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class S7UrlBuilder
{
	/**
	 * getUrl passes this base through WebUtil.serverUrl, getDevUrl uses its dev base unchanged,
	 * and getRelativeUrl uses a base with no host.
	 */
	protected static final String str_s7BaseUrl = "http://s7e5a.scene7.com/is/image/SampleAccount";
	protected static final String str_s7DevUrl = "http://s7ips3.scene7.com/is/image/SampleAccount";
	protected static final String str_s7RelativeUrl = "SampleAccount";
	
	/**
	 * Passed to setResMode, which stores the value unchecked.
	 */
	public static final String RESMODE_BICUBIC = "bicub";
	public static final String RESMODE_BILINEAR = "bilin";
	public static final String RESMODE_LANCZOS = "sharp2";
	public static final String RESMODE_TRILINEAR = "trilin";
	
	/**
	 * Mode names for setFit, which joins them with an upscale flag.
	 */
	public static final String FIT_CONSTRAIN = "constrain";
	public static final String FIT_CROP = "crop";
	public static final String FIT_FIT = "fit";
	public static final String FIT_HFIT = "hfit";
	public static final String FIT_STRETCH = "stretch";
	public static final String FIT_VFIT = "vfit";
	public static final String FIT_WRAP = "wrap";
	
	/**
	 * Template variables are written with a "$" prefix and URL-encoded values; command values go
	 * out as stored, without encoding. Putting an existing key replaces its value.
	 */
	protected HashMap<String, String> obj_templateVars = new HashMap<String, String>();
	protected HashMap<String, String> obj_commandVars = new HashMap<String, String>();
	
	public void removeCommand ( String str_command )
	{
		// Removing a key that is not present changes nothing.
		obj_commandVars.remove ( str_command );
	}
	
	public void setTemplateVar ( String str_name, String str_value )
	{
		// Template variable names may only contain lowercase alphanumerics, underscores and dashes.
		String str_safeName = str_name.replaceAll ( "[^-_a-z0-9]", "" );
		// Because of the sanitising, different names can collide: "First Name" is stored as
		// "irstame". A null name throws.
		obj_templateVars.put ( str_safeName, str_value );
	}
	
	public void setResMode ( String str_mode )
	{
		obj_commandVars.put ( "resMode", str_mode );
	}
	
	public void setFit ( String str_mode, boolean is_permitUpscale )
	{
		// For example, setFit(FIT_CONSTRAIN, false) stores "constrain,0".
		obj_commandVars.put (
			"fit",
			str_mode + "," + ( is_permitUpscale ? "1" : "0" )
		);
	}
	
	public void setWidth ( int int_width )
	{
		obj_commandVars.put ( "wid", String.valueOf ( int_width ) );
	}
	
	public void setHeight ( int int_height )
	{
		obj_commandVars.put ( "hei", String.valueOf ( int_height ) );
	}
	
	public void setSize ( int int_width, int int_height )
	{
		// Writes the same two keys as setWidth and setHeight together.
		obj_commandVars.put ( "wid", String.valueOf ( int_width ) );
		obj_commandVars.put ( "hei", String.valueOf ( int_height ) );
	}
	
	public void setFormat ( String str_format )
	{
		obj_commandVars.put ( "fmt", str_format );
	}
	
	public void setQuality ( int int_quality )
	{
		obj_commandVars.put ( "qlt", String.valueOf ( int_quality ) );
	}
	
	public void setSharpen ( boolean is_sharpen )
	{
		obj_commandVars.put ( "op_sharpen", is_sharpen ? "1" : "0" );
	}
	
	/**
	 * Command pairs come first, then template pairs, and the order inside each group follows
	 * HashMap iteration. For example, {fmt=png-alpha} with {name="A B"} gives
	 * "fmt=png-alpha&$name=A+B".
	 */
	protected String calcCommandUrl()
	{
		String str_result = "";
		// One flag serves both loops, so the first template pair gets no "&" when there are no
		// commands.
		boolean is_first = true;
		
		String str_key;
		for ( Iterator<String> it_iterator = obj_commandVars.keySet ().iterator ();
			it_iterator.hasNext (); )
		{
			str_key = it_iterator.next ();
			if ( is_first )
			{
				is_first = false;
				str_result += str_key + "=" + obj_commandVars.get ( str_key );
			}
			else
			{
				str_result += "&" + str_key + "=" + obj_commandVars.get ( str_key );
			}
		}
		
		for ( Iterator<String> it_iterator = obj_templateVars.keySet ().iterator ();
			it_iterator.hasNext (); )
		{
			str_key = it_iterator.next ();
			try
			{
				if ( is_first )
				{
					is_first = false;
					str_result += "$" + str_key
						+ "=" + URLEncoder.encode ( obj_templateVars.get ( str_key ), "UTF-8" );
				}
				else
				{
					str_result += "&$" + str_key
						+ "=" + URLEncoder.encode ( obj_templateVars.get ( str_key ), "UTF-8" );
				}
			}
			catch ( UnsupportedEncodingException e )
			{
				// UTF-8 is a charset every Java platform must support; if this branch were taken,
				// that variable would be left out.
				e.printStackTrace ();
			}
		}
		
		// The result is an empty string when both maps are empty.
		return str_result;
	}
	
	public HashMap<String, String> getTemplateVars()
	{
		// Returns a copy, so callers cannot change the builder's variables through it.
		return new HashMap<String, String> ( obj_templateVars );
	}
	
	@Override
	public S7UrlBuilder clone()
	{
		// Builds a new instance with copies of both maps instead of calling super.clone.
		S7UrlBuilder obj_result = new S7UrlBuilder ();
		obj_result.obj_commandVars = new HashMap<String, String>( obj_commandVars );
		obj_result.obj_templateVars = new HashMap<String, String>( obj_templateVars );
		return obj_result;
	}
	
	public String getUrl ( String str_name, String str_imagePreset )
	{
		// getUrl("tpl", null) with only fmt set gives base + "/tpl?fmt=png-alpha". A preset "p"
		// adds "$p$&" after the "?". The name is not encoded.
		return WebUtil.serverUrl(str_s7BaseUrl) + "/" + str_name
			+ "?"
			+ ( ( str_imagePreset != null ) ? "$" + str_imagePreset + "$&" : "" )
			+ calcCommandUrl ();
	}
	
	public String getDevUrl ( String str_name, String str_imagePreset )
	{
		return str_s7DevUrl + "/" + str_name
			+ "?"
			+ ( ( str_imagePreset != null ) ? "$" + str_imagePreset + "$&" : "" )
			+ calcCommandUrl ();
	}
	
	public String getRelativeUrl ( String str_name, String str_imagePreset )
	{
		return str_s7RelativeUrl + "/" + str_name
			+ "?"
			+ ( ( str_imagePreset != null ) ? "$" + str_imagePreset + "$&" : "" )
			+ calcCommandUrl ();
	}
}
