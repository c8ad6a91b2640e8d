/*
 * A View that draws nothing itself: onDraw hands the view and its canvas to the user given to
 * setUser, and draws nothing until one is set.
 */
package io.galritix.example;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View whose drawing is done by its CanvasViewUser.
 */
public class CanvasView extends View
{
	private CanvasViewUser user;

	public CanvasView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setUser(CanvasViewUser user)
	{
		this.user = user;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (user != null)
			user.onDraw(this, canvas);
	}
}
