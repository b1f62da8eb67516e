/*
 * Mutable set of drawing, text and layout settings. The default constructor fills in defaults, the
 * copy constructor copies every field one by one, and reset restores only a subset. Instances
 * carry no behaviour beyond these three entry points, so callers read and write the public fields
 * directly.
 */
package com.zaltero.sdk;

import android.graphics.Color;
import android.graphics.RectF;

class AnnotStyle {

	public int pageStep = 1;

	public int layoutMode = 1, parseFlags, colorMode, renderFlags, pageColor;

	public boolean usePageColor, docLoaded;

	public boolean continuous, editable;

	public int offsetX, fillStyle, zoomMode, alignment, strokeWidth, gridSpacing, scrollX, scrollY, rotation, alpha, mode;

	public float scale, cropLeft, cropTop, originX, originY, zoomFactor;

	public boolean enabled, visible, dirty, bold, italic, underline, strikeout, locked, pressed,shadow;

	public RectF bounds;

	public int backgroundColor,textColor;
	
	public float fontSize,letterSpacing;
	
	public AnnotStyle() {
		mode = 0;
		offsetX = 0;
		scale = 1;
		originX = originY = 0;
		scrollX = scrollY = 0;
		bounds = null;

		strokeWidth = 1;
		zoomFactor = 1;
		backgroundColor = Color.WHITE;
		textColor = Color.BLACK;
		fontSize = 12;
		letterSpacing = 1;
		gridSpacing = 20;
		continuous = false;
		zoomMode = 3;
		// This chained assignment sets all ten flags to false; editable is the only flag that
		// starts as true, and cropLeft and cropTop keep Java's default of 0.
		visible = enabled = dirty = pressed = locked = bold = italic = underline = strikeout = shadow =false;
		fillStyle = 0;
		alignment = 1;
		alpha = 0;
		rotation = 0;

		editable = true;
	}

	public AnnotStyle(AnnotStyle style) {
		gridSpacing = style.gridSpacing;
		mode = style.mode;
		pageStep = style.pageStep;
		continuous = style.continuous;
		editable = style.editable;
		zoomMode = style.zoomMode;
		offsetX = style.offsetX;
		scale = style.scale;
		scrollX = style.scrollX;
		scrollY = style.scrollY;
		strokeWidth = style.strokeWidth;
		zoomFactor = style.zoomFactor;
		// Only the RectF reference is copied, so the original and the copy share and change one
		// bounds object.
		bounds = style.bounds;
		originX = style.originX;
		originY = style.originY;
		cropLeft = style.cropLeft;
		cropTop = style.cropTop;
		alpha = style.alpha;
		enabled = style.enabled;
		visible = style.visible;
		rotation = style.rotation;
		locked = style.locked;
		dirty = style.dirty;
		pressed = style.pressed;
		fillStyle = style.fillStyle;
		bold = style.bold;
		italic = style.italic;
		underline = style.underline;
		strikeout = style.strikeout;
		backgroundColor = style.backgroundColor;
		textColor = style.textColor;
		fontSize = style.fontSize;
		letterSpacing = style.letterSpacing;
		shadow = style.shadow;
		alignment = style.alignment;
		layoutMode = style.layoutMode;
		parseFlags = style.parseFlags;
		colorMode = style.colorMode;
		renderFlags = style.renderFlags;
		usePageColor = style.usePageColor;
		pageColor = style.pageColor;
		docLoaded = style.docLoaded;

	}

	/**
	 * Colours, font settings, strokeWidth, visible, locked, strikeout, shadow, bounds, alpha and
	 * rotation all survive a reset.
	 */
	protected void reset() {
		mode = 0;
		scale = 1;
		offsetX = 0;
		originX = originY =0;
		scrollX = scrollY =0;
		
		zoomFactor = 1;
		cropLeft= cropTop = 0;
		enabled = dirty = pressed =bold = italic = underline = false;
		fillStyle = 0;
	}

	/**
	 * These are static and mutable, so a change made through any instance is seen by every other
	 * one.
	 */
	public static int defaultPageWidth = 210, defaultPageHeight = 297;


}
