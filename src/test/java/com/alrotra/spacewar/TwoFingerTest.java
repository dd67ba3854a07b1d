package com.alrotra.spacewar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TwoFingerTest
{
	ActivityController<MainActivity> controller;
	MainSurfaceView view;
	
	@Before
	public void setUp() throws Exception
	{
		controller = GameHost.start();
		view = GameHost.pause(controller);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.screenWidth * 0.5f, view.screenHeight * 0.5f, 0));
	}
	
	@After
	public void tearDown() throws Exception
	{
		GameHost.stop(controller);
	}
	
	/**
	 * Sends one event of the given fingers; the finger with id joystickId is on the left half,
	 * every other one on the fire button.
	 */
	void touch(int action, int index, int joystickId, int... ids)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; ++i)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = ids[i] == joystickId ? view.screenWidth * 0.2f : view.getFireButtonX();
			coords[i].y = view.getFireButtonY();
		}
		view.onTouchEvent(MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
	
	@Test
	public void liftedJoystickFingerIsMatchedByIdNotIndex()
	{
		// Fire finger id 0, joystick finger id 1, a third finger id 2; the fire finger lifts, so
		// the joystick finger is at index 0 when it lifts.
		touch(MotionEvent.ACTION_DOWN, 0, 1, 0);
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, 1, 0, 1);
		touch(MotionEvent.ACTION_MOVE, 0, 1, 0, 1);
		touch(MotionEvent.ACTION_POINTER_DOWN, 2, 1, 0, 1, 2);
		touch(MotionEvent.ACTION_POINTER_UP, 0, 1, 0, 1, 2);
		assertTrue(view.joystickHeld);
		
		touch(MotionEvent.ACTION_POINTER_UP, 0, 1, 1, 2);
		assertFalse(view.joystickHeld);
	}
	
	@Test
	public void liftedFireFingerIsMatchedByIdNotIndex()
	{
		// Joystick finger id 0, fire finger id 1, a third finger id 2; the joystick finger lifts
		// first, so the fire finger is at index 0 when it lifts.
		touch(MotionEvent.ACTION_DOWN, 0, 0, 0);
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 0, 1);
		touch(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 0, 1, 2);
		touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 0, 1, 2);
		assertTrue(view.firing);
		
		touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 1, 2);
		assertFalse(view.firing);
	}
}
