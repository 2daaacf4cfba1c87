/*
 * Holds a rectangle as two corner points, (x1, y1) and (x2, y2).
 */
package com.evdetor.controlrollapp;

class FaceRectangle {
    public int x1, y1, x2, y2;
}
