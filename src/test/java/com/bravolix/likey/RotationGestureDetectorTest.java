/*
 * Feeds hand-made MotionEvents straight into a RotationGestureDetector, with no view involved, and
 * records each listener report as angle, focal x and focal y. It reuses
 * DesignActivityTest.fingers, so pointer ids equal indexes.
 */
package com.bravolix.likey;

import static com.bravolix.likey.DesignActivityTest.fingers;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotationGestureDetectorTest
{
	/**
	 * The second finger going down or up, with pointer index 1 in the action's index bits.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	
	private final List<float[]> reports = new ArrayList<>();
	private final RotationGestureDetector detector = new RotationGestureDetector(d -> {
		reports.add(new float[] {d.getAngle(), d.getFocalX(), d.getFocalY()});
		return true;
	});
	
	private void send(int action, float... xy)
	{
		// A down time of 0 is enough, since the detector reads only the action, the ids and the
		// coordinates.
		detector.onTouchEvent(fingers(0, action, xy));
	}
	
	@Test
	public void reportsTheTurnSinceTheLastReportAnticlockwisePositiveAboutTheMidpoint()
	{
		send(MotionEvent.ACTION_DOWN, 0, 0);
		send(SECOND_DOWN, 0, 0, 100, 0);
		// The line from (0,0) to (100,0) has angle 0; moving to (100,100) gives atan2 45, so the
		// turn is 0 - 45 = -45 with focal (50,50).
		send(MotionEvent.ACTION_MOVE, 0, 0, 100, 100);
		send(MotionEvent.ACTION_MOVE, 0, 0, 0, 100);
		send(MotionEvent.ACTION_MOVE, 0, 0, 100, 100);
		send(MotionEvent.ACTION_MOVE, 0, 0, -100, 10);
		// The line goes from atan2(10,-100) = 174.29 to -174.29 degrees; the raw difference of
		// 348.58 folds to -11.42.
		send(MotionEvent.ACTION_MOVE, 0, 0, -100, -10);
		
		assertEquals(5, reports.size());
		// The second finger going down the screen turns the line clockwise.
		assertEquals(-45, reports.get(0)[0], 0.01);
		assertEquals(50, reports.get(0)[1], 0.01);
		assertEquals(50, reports.get(0)[2], 0.01);
		assertEquals(-45, reports.get(1)[0], 0.01);
		assertEquals(0, reports.get(1)[1], 0.01);
		assertEquals(45, reports.get(2)[0], 0.01);
		// Crossing the line's half turn is still the short way round.
		assertEquals(-11.42, reports.get(4)[0], 0.01);
	}
	
	@Test
	public void reportsNothingWithOneFinger()
	{
		send(MotionEvent.ACTION_DOWN, 0, 0);
		send(MotionEvent.ACTION_MOVE, 50, 50);
		// The second finger lands and lifts with no move between, so pointer 2 is cleared again
		// and the later one-finger move reports nothing.
		send(SECOND_DOWN, 50, 50, 100, 0);
		send(SECOND_UP, 50, 50, 100, 0);
		send(MotionEvent.ACTION_MOVE, 80, 20);
		send(MotionEvent.ACTION_UP, 80, 20);
		assertEquals(0, reports.size());
	}
}
