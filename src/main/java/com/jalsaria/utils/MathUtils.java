/*
 * Geometry helpers for touch handling: distances, midpoints, rotation and angles between points.
 */
package com.jalsaria.utils;

import android.graphics.PointF;
import android.view.MotionEvent;

public class MathUtils {
	 public static float distance(MotionEvent event) {
	 // Uses pointers 0 and 1, so the event must hold at least two pointers.
	 float x = event.getX(0) - event.getX(1);
	 float y = event.getY(0) - event.getY(1);
	 return (float) Math.sqrt(x * x + y * y);
	 }
	 public static float distance(PointF one, PointF two) {
	 float x = one.x - two.x;
	 float y = one.y - two.y;
	 return (float) Math.sqrt(x * x + y * y);
	 }
	 public static float distance(float x1, float y1, float x2, float y2) {
	 float x = x1 - x2;
	 float y = y1 - y2;
	 return (float) Math.sqrt(x * x + y * y);
	 }
	 public static void midpoint(MotionEvent event, PointF result) {
	 midpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1), result);
	 }
	 public static void midpoint(float x1, float y1, float x2, float y2, PointF result) {
	 // Writes into the caller's PointF rather than allocating one.
	 result.x = (x1 + x2) / 2;
	 result.y = (y1 + y2) / 2;
	 }
	 /**
	 * Rotates point one around point two by the given angle in radians.
	 * */
	public void rotate(PointF one, PointF two, float radians) {
		float tmpX = one.x;
		float tmpY = one.y;
		float anchorX = two.x;
		float anchorY = two.y;
		// Rotates about the anchor and changes one in place; e.g. (1,0) about (0,0) by π/2 becomes
		// about (0,1).
		one.x = (float) (Math.cos(radians) * (tmpX - anchorX) - Math.sin(radians) * (tmpY - anchorY) + anchorX);
		one.y = (float) (Math.sin(radians) * (tmpX - anchorX) + Math.cos(radians) * (tmpY - anchorY) + anchorY);
	}
	public static float angle(PointF one, PointF two) {
		return angle(one.x, one.y, two.x, two.y);
	}
	public static float angle(float x1, float y1, float x2, float y2) {
		// Angle in radians from the first point to the second, between -π and π; e.g. (0,0) to
		// (0,1) gives π/2.
		return (float) Math.atan2((y2-y1), (x2-x1));
	}
}
