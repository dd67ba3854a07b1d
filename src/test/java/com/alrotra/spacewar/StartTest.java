/*
 * Launches the game the way Android does and checks the start, the saved progress and the pause
 * and stop paths. Each test starts through GameHost.start() and ends threads in tearDown unless
 * the test already stopped them.
 */
package com.alrotra.spacewar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	ActivityController<MainActivity> controller;
	
	@After
	public void tearDown() throws Exception
	{
		if (controller != null)
		{
			GameHost.stop(controller);
		}
	}
	
	@Test
	public void launcherOpensGameAtStageOneWithMenuUp() throws Exception
	{
		controller = GameHost.start();
		MainSurfaceView view = controller.get().gameView;
		
		assertTrue(view.ready);
		// Once loading ends, the loading view is hidden and the menu waits at stage 1-1.
		assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
		assertFalse(view.playing);
		assertEquals(0, view.stageClearTimer);
		assertEquals(1, view.worldNumber);
		assertEquals(1, view.levelInWorld);
		assertEquals(0, MainActivity.gameData.score);
		// Gives the render loop time to post frames to the Bitmap-backed surface.
		Thread.sleep(100);
		assertTrue(((GameHost) Shadow.extract(view)).surface.frames > 0);
		
		// While the loading view shows, it takes a tap on a menu icon.
		MainActivity.loadingView.setVisibility(View.VISIBLE);
		controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.screenWidth * 0.5f, view.screenHeight * 0.5f, 0));
		assertFalse(view.playing);
	}
	
	@Test
	public void progressSavedOnPauseIsReadAtNextStart() throws Exception
	{
		controller = GameHost.start();
		MainActivity.gameData.score = 345;
		MainActivity.gameData.cleared = 12;
		// Stopping runs onPause, which saves the score and the cleared count to the preferences.
		GameHost.stop(controller);
		
		controller = GameHost.start();
		MainSurfaceView view = controller.get().gameView;
		assertEquals(345, MainActivity.gameData.score);
		assertEquals(3, view.worldNumber);
		// Eleven cleared stages past 1-1 are two worlds of five plus one, so cleared 12 reopens at
		// world 3, level 2.
		assertEquals(2, view.levelInWorld);
	}
	
	@Test
	public void pauseHoldsFireAndDestroyEndsThreads() throws Exception
	{
		controller = GameHost.start();
		MainSurfaceView view = controller.get().gameView;
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.screenWidth * 0.5f, view.screenHeight * 0.5f, 0));
		assertTrue(view.playing);
		
		// Pausing the activity pauses the view, so firing turns on but no shot leaves within 300
		// ms.
		controller.pause();
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getFireButtonX(), view.getFireButtonY(), 0));
		assertTrue(view.firing);
		Thread.sleep(300);
		assertEquals(0, view.nextShotIndex);
		
		// True once no thread is left in the view's code.
		assertTrue(GameHost.stop(controller));
		controller = null;
	}
}
