/*
 * Adds a marker shape, a shape color and an icon name to a chart entry, with defaults of no shape,
 * black and no icon.
 */
package com.rennevex.widgets;

import android.graphics.Color;

import com.github.mikephil.charting.data.Entry;

public class Entry2 extends Entry {

	private LineChart2.Shape shape = LineChart2.Shape.NONE;
	private int shapeColor = Color.BLACK;
	private String iconName;
	
	public Entry2(float val, int xIndex) {
		// The cast to Object selects the three-argument constructor and passes no data.
		this (val, xIndex, (Object) null);
	}

	public Entry2(float val, int xIndex, Object data) {
		super(val, xIndex, data);
	}
	
	public LineChart2.Shape getShape() {
		return shape;
	}

	public void setShape(LineChart2.Shape shape) {
		this.shape = shape;
	}
	
	public int getShapeColor() {
		return shapeColor;
	}

	public void setShapeColor(int color) {
		this.shapeColor = color;
	}
	
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getIconName() {
		return iconName;
	}
}
