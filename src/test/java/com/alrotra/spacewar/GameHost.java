package com.alrotra.spacewar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, given to every test in robolectric.properties: once the view
 * is attached and laid out, its surface is created at the view's size and hands the render loop a
 * Canvas over a Bitmap. start() launches the game the way Android does, stop() ends it.
 */
@Implements(SurfaceView.class)
public class GameHost extends ShadowSurfaceView
{
	@RealObject
	SurfaceView realView;
	
	final Surface surface = new Surface();
	
	public static class Surface extends FakeSurfaceHolder
	{
		Bitmap bitmap;
		volatile int frames;
		
		@Override
		public Canvas lockCanvas()
		{
			return new Canvas(bitmap);
		}
		
		@Override
		public Canvas lockHardwareCanvas()
		{
			return lockCanvas();
		}
		
		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			++frames;
		}
	}
	
	@Implementation
	protected SurfaceHolder getHolder()
	{
		return surface;
	}
	
	@Implementation
	protected void onAttachedToWindow()
	{
		realView.post(new Runnable() {
			
			@Override
			public void run() {
				surface.bitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
				for (SurfaceHolder.Callback callback : surface.getCallbacks())
				{
					callback.surfaceCreated(surface);
					callback.surfaceChanged(surface, PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
				}
			}
		});
	}
	
	/**
	 * Launches IntroActivity, follows it into MainActivity and waits for LoadTask to finish.
	 */
	static ActivityController<MainActivity> start() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo();
			}
		});
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
		for (int i = 0; i < 1000 && !controller.get().gameView.ready; ++i)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}
	
	/**
	 * Stops the render loop, auto-fire and enemy fire, and waits for their frames to finish.
	 */
	static MainSurfaceView pause(ActivityController<MainActivity> controller) throws Exception
	{
		MainSurfaceView view = controller.get().gameView;
		view.paused = true;
		Thread.sleep(50);
		synchronized (view.getHolder())
		{
			return view;
		}
	}
	
	/**
	 * Destroys the activity; true once no thread runs the view's code any more.
	 */
	static boolean stop(ActivityController<MainActivity> controller) throws Exception
	{
		controller.pause().stop().destroy();
		for (int i = 0; i < 300; ++i)
		{
			boolean alive = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				for (StackTraceElement frame : thread.getStackTrace())
				{
					alive |= thread != Thread.currentThread() && frame.getClassName().startsWith(MainSurfaceView.class.getName());
				}
			}
			if (!alive)
			{
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}
}
