/*
 * Makes a TextView act as if it always holds focus, which is the state TextView's marquee
 * scrolling needs in order to run.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView( Context context )
	{
		super( context );
	}


	public ScrollingTextView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}


	public ScrollingTextView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}


	/**
	 * Reports true whether or not the view actually has focus.
	 */
	@Override
	public boolean isFocused()
	{
		return true;
	}


	@Override
	protected void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect )
	{
		// Only focus gains reach TextView, so losing focus cannot stop the scrolling.
		if ( focused )
		{
			super.onFocusChanged( focused, direction, previouslyFocusedRect );
		}
	}


	@Override
	public void onWindowFocusChanged( boolean windowFocused )
	{
		// Losses of window focus are dropped in the same way.
		if ( windowFocused )
		{
			super.onWindowFocusChanged( windowFocused );
		}
	}
}
