/*
 * Turns a stream of MotionEvents into rotation reports, one per move. onTouchEvent tracks the two
 * pointer ids that form the line and stores the line's angle when the second finger lands. On each
 * move it computes the change from the stored angle, makes the new angle the baseline and calls
 * the listener, which reads the results through the getters. Only the first two fingers count, and
 * a third is ignored. Lifting the first finger makes the second one first, so reports stop until
 * another finger lands.
 */
package com.bravolix.likey;

import android.view.MotionEvent;

/**
 * Follows the line between two fingers and reports, on each move, how far it turned since the
 * last report: degrees, positive for an anticlockwise turn on screen. The focal point is the
 * midpoint of the two fingers.
 */
public class RotationGestureDetector
{
	public interface OnRotationGestureListener
	{
		boolean OnRotation(RotationGestureDetector rotationDetector);
	}
	
	private static final int INVALID_POINTER_ID = -1;
	
	private final OnRotationGestureListener mListener;
	private int mPointerId1 = INVALID_POINTER_ID;
	private int mPointerId2 = INVALID_POINTER_ID;
	private float mLineAngle;
	/**
	 * The last reported turn, in degrees within -180..180; it is not reset when a gesture ends, so
	 * it keeps its old value until the next report.
	 */
	private float mAngle;
	private float mFocalX;
	private float mFocalY;
	
	public RotationGestureDetector(OnRotationGestureListener listener)
	{
		mListener = listener;
	}
	
	public float getAngle()
	{
		return mAngle;
	}
	
	public float getFocalX()
	{
		return mFocalX;
	}
	
	public float getFocalY()
	{
		return mFocalY;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mPointerId1 = event.getPointerId(0);
				mPointerId2 = INVALID_POINTER_ID;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if(mPointerId2 == INVALID_POINTER_ID)
				{
					mPointerId2 = event.getPointerId(event.getActionIndex());
					mLineAngle = lineAngle(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(mPointerId1 != INVALID_POINTER_ID && mPointerId2 != INVALID_POINTER_ID)
				{
					float angle = lineAngle(event);
					// The screen's y axis points down, so a line turning anticlockwise on screen
					// loses angle.
					float turn = mLineAngle - angle;
					// Folds the difference into -180..180 so crossing the atan2 seam at ±180
					// counts the short way: a stored 175 and a new -175 give 350, then -10.
					if(turn > 180) turn -= 360;
					if(turn < -180) turn += 360;
					mAngle = turn;
					// Reports are relative, so the baseline moves with every report.
					mLineAngle = angle;
					int i1 = event.findPointerIndex(mPointerId1);
					int i2 = event.findPointerIndex(mPointerId2);
					mFocalX = (event.getX(i1) + event.getX(i2)) / 2;
					mFocalY = (event.getY(i1) + event.getY(i2)) / 2;
					if(mListener != null) mListener.OnRotation(this);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int id = event.getPointerId(event.getActionIndex());
				if(id == mPointerId1)
				{
					mPointerId1 = mPointerId2;
					mPointerId2 = INVALID_POINTER_ID;
				}
				else if(id == mPointerId2)
					mPointerId2 = INVALID_POINTER_ID;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mPointerId1 = INVALID_POINTER_ID;
				mPointerId2 = INVALID_POINTER_ID;
				break;
		}
		// Claims every event, including the ones it ignores.
		return true;
	}
	
	private float lineAngle(MotionEvent event)
	{
		int i1 = event.findPointerIndex(mPointerId1);
		int i2 = event.findPointerIndex(mPointerId2);
		return (float) Math.toDegrees(Math.atan2(event.getY(i2) - event.getY(i1),
				event.getX(i2) - event.getX(i1)));
	}
}
