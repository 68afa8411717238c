/*
 * Paints a scrim drawable over the edges of this LinearLayout that system windows cover, drawn
 * after its children. fitSystemWindows stores the insets and enables drawing. draw then fills
 * full-width top and bottom strips and left and right strips between them. The drawable uses this
 * view as its callback only while the view is attached.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
	private Drawable scrimDrawable;

	/**
	 * Stays null until fitSystemWindows stores a copy, and while it is null draw paints no scrim.
	 */
	private Rect insets;
	/**
	 * One rect reused for all four strips, so no allocation happens per frame.
	 */
	private Rect tempRect = new Rect();

	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		initAttributes( context, attrs, 0 );
	}

	public ScrimInsetsLinearLayout( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		initAttributes( context, attrs, defStyle );
	}

	private void initAttributes( Context context, AttributeSet attrs, int defStyle )
	{
		// Reads the same ScrimInsetsFrameLayout styleable. Drawing stays off until insets
		// arrive.
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0 );
		if ( a == null )
			return;
		scrimDrawable = a.getDrawable( R.styleable.ScrimInsetsFrameLayout_insetForeground );
		a.recycle();
		setWillNotDraw( true );
	}

	@Override
	public void draw( Canvas canvas )
	{
		// The scrim is painted after super.draw, so it covers the children.
		super.draw( canvas );
		int width = getWidth();
		int height = getHeight();
		if ( insets == null || scrimDrawable == null )
			return;
		int saveCount = canvas.save();
		// Cancels out the scroll offset, so the strips stay at the visible edges as content
		// scrolls.
		canvas.translate( getScrollX(), getScrollY() );
		// Top
		tempRect.set( 0, 0, width, insets.top );
		scrimDrawable.setBounds( tempRect );
		scrimDrawable.draw( canvas );
		// Bottom
		tempRect.set( 0, height - insets.bottom, width, height );
		scrimDrawable.setBounds( tempRect );
		scrimDrawable.draw( canvas );
		// Left below top
		tempRect.set( 0, insets.top, insets.left, height - insets.bottom );
		// For a 1080 by 1920 view with a top inset of 63 and a bottom inset of 126, the left strip
		// runs from y 63 to 1794 and never overlaps the top or bottom strip.
		scrimDrawable.setBounds( tempRect );
		scrimDrawable.draw( canvas );
		// Right below top
		tempRect.set( width - insets.right, insets.top, width, height - insets.bottom );
		scrimDrawable.setBounds( tempRect );
		scrimDrawable.draw( canvas );
		canvas.restoreToCount( saveCount );
	}

	@Override
	protected boolean fitSystemWindows( Rect insets )
	{
		// Drawing is enabled only when a drawable exists. Returning true consumes the insets, and
		// because super is skipped, no padding is applied.
		this.insets = new Rect( insets );
		setWillNotDraw( scrimDrawable == null );
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation( this );
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registering as callback lets an animated or changing drawable redraw this view. The link
		// is removed on detach.
		if ( scrimDrawable != null )
			scrimDrawable.setCallback( this );
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if ( scrimDrawable != null )
			scrimDrawable.setCallback( null );
	}

	public void setOnInsetsCallback( InsetsCallback insetsCallback )
	{
		this.insetsCallback = insetsCallback;
	}

	public static interface InsetsCallback
	{
	}
}
