package com.alrotra.spacewar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * Hosts the game view. running keeps the game's threads alive until the activity is destroyed,
 * and the progress is saved whenever the activity is paused.
 */
public class MainActivity extends Activity
{
	static boolean running;
	static GameData gameData;
	static View loadingView;
	
	MainSurfaceView gameView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		running = true;
		
		// A new game starts at cleared = 1, which the view maps to stage 1-1.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		gameData = new GameData();
		gameData.score = prefs.getInt("score", 0);
		gameData.cleared = prefs.getInt("cleared", 1);
		
		setContentView(R.layout.activity_main);
		loadingView = findViewById(R.id.loading_view);
		gameView = findViewById(R.id.game_view);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		gameView.paused = false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		gameView.paused = true;
		getPreferences(MODE_PRIVATE).edit().putInt("score", gameData.score).putInt("cleared", gameData.cleared).apply();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		running = false;
	}
}
