package com.alrotra.spacewar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The launcher: it sets the game font and the boss-clear listener, then opens the game.
 */
public class IntroActivity extends Activity
{
	static Typeface gameFont;
	static BossClearListener bossClearListener;
	
	/**
	 * Told on the UI thread when a boss stage is beaten.
	 */
	interface BossClearListener
	{
		void onBossCleared();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		gameFont = Typeface.DEFAULT_BOLD;
		
		final Context context = getApplicationContext();
		bossClearListener = new BossClearListener() {
			
			@Override
			public void onBossCleared() {
				Toast.makeText(context, R.string.boss_clear, Toast.LENGTH_SHORT).show();
			}
		};
		
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
