/*
 * Callback contract that lets drawing code render into a given CanvasView's Canvas.
 */
package io.galritix.example;

import android.graphics.Canvas;

public interface CanvasViewUser
{
	void onDraw(CanvasView cv, Canvas canvas);
}
