/*
 * Plain data holder for a template: its alias key, background and overlay images, size, image
 * slots with position and rotation, and labelled text fields with a character limit. It has no
 * behaviour.
 */
package com.fendedex.designer.designer;

public
class TemplateDefinition
{
	public String str_aliaskey;
	public String str_backgroundImage;
	public String str_overlayImage;
	public int int_width;
	public int int_height;
	public ImagePosition[] aObj_imagePosition;
	public TextDefinition[] aObj_textDefinition;
	
	public static
	class ImagePosition
	{
		public int int_x;
		public int int_y;
		public int int_width;
		public int int_height;
		public int int_rotation;
	}
	
	public static
	class TextDefinition
	{
		public String str_label;
		public String str_key;
		public String str_value;
		public int int_maxChars;
	}
}
