/*
 * Runs a side-scrolling-free, top-down shooter on a SurfaceView, where a joystick and fire button
 * steer and arm a ship among wandering and chasing enemies and weapon items, with a ship menu
 * between stages. surfaceCreated starts LoadTask, whose onPreExecute builds paints and reads the
 * stage from MainActivity.gameData.cleared, whose background step decodes and scales every bitmap,
 * and whose onPostExecute spawns the first stage, sets ready and starts the fire threads. After
 * that, run() repeats update, collision and draw under the SurfaceHolder lock, while onTouchEvent
 * on the UI thread moves the joystick, sets firing and calls startStage under the same lock. The
 * fields playing, paused and firing and the shot arrays are shared by the render thread, the two
 * timer threads and the UI thread. Clearing a stage bumps cleared, which sets worldNumber and
 * levelInWorld, and every fifth level is a single-enemy boss stage.
 */
package com.alrotra.spacewar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Random;

/**
 * The game view. The world is a rectangle extending fieldMarginX/Y beyond the screen on every side.
 * The camera keeps the player centred, and a render loop runs on its own thread, with enemy fire
 * and auto-fire on two more threads.
 */
public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	
	/**
	 * Drawn by selectedMenu in drawPlayer, while index 0 alone sizes the player's hit box, hp
	 * gauge and label for every ship choice.
	 */
	public Bitmap[] shipBitmaps;
	/**
	 * Grouped in blocks of five per ship, and picked by shotImageIndex = selectedMenu * 5 +
	 * weaponLevel - 1.
	 */
	public Bitmap[] shotBitmaps;
	public Bitmap startButtonBitmap;

	/**
	 * Five menu buttons, where each one's index becomes selectedMenu when tapped, and drawMenu and
	 * onTouchEvent must use the same positions.
	 */
	public Bitmap[] menuBitmaps;
	private int[] shipIds;
	private int[] menuIds;
	/**
	 * The enemy image for a world is enemyIds[(worldNumber - 1) % enemyIds.length], so the images
	 * repeat once the worlds outrun them.
	 */
	public int[] enemyIds;
	private Thread gameThread;
	public int[] shotIds;
	
	/**
	 * Lets LoadTask build paints, bitmaps and the first stage only once, even if the surface is
	 * created again.
	 */
	boolean firstLoad = true;
	/**
	 * Stays false until onPostExecute has loaded every bitmap, and the render loop draws nothing
	 * until then.
	 */
	boolean ready = false;
	/**
	 * When true, the render loop, the enemy-fire thread and the auto-fire thread all skip their
	 * work but keep looping.
	 */
	boolean paused = false;
	/**
	 * Kept in step with weaponLevel: startStage sets it to the ship's first image and
	 * checkItemPickup moves it one image on per pickup.
	 */
	int shotImageIndex = 0;
	/**
	 * Set to 15 by a fire-button touch and counted down once per drawn frame in drawJoystick. The
	 * drawn button radius is scaled by 1 + 0.02 * pulseTimer, so 15 gives 1.3 times the normal
	 * size.
	 */
	int pulseTimer = 0;
	/**
	 * Set to 100 on a stage clear and counted down in drawHud. While it is above zero the menu is
	 * neither drawn nor tappable, and on reaching 1 it starts loading the next enemy image.
	 */
	int stageClearTimer = 0;
	
	int screenWidth;
	int screenHeight;
	
	/**
	 * How far the world extends past the screen on each side. The first stage uses 10% of the
	 * screen times (6 - levelInWorld), so 1080 px wide at level 1 gives 540. Later stages from
	 * startStage use twice the screen size.
	 */
	int fieldMarginX;
	int fieldMarginY;
	
	private SurfaceHolder surfaceHolder;

	public Bitmap backgroundBitmap;
		
	/**
	 * The joystick's anchor in screen pixels. A first touch on the left half moves it to the
	 * finger, and lifting the last finger puts it back at 20% of the width and 70% of the height.
	 */
	float joystickCenterX;
	float joystickCenterY;
	/**
	 * The knob position in screen pixels, and updatePlayer takes the ship's heading from the
	 * anchor-to-knob direction.
	 */
	float knobX;
	float knobY;
	
	/**
	 * Pointer ids from MotionEvent, where -1 means no finger owns the joystick or the fire button.
	 */
	int joystickPointerId = -1;
	int firePointerId = -1;
	boolean firing = false;
	boolean joystickHeld = false;
	
	/**
	 * Static so the AsyncTask and worker threads can reach resources. checkStageClear casts it to
	 * Activity to post onto the UI thread.
	 */
	static Context appContext;
	
	/**
	 * Enemies per normal stage, and kills needed to clear it, are (6 - levelInWorld) *
	 * spawnFactor. At 2 that is 10 at level 1 and 2 at level 5.
	 */
	int spawnFactor = 2;
	/**
	 * Counts deaths in updateEnemies, and checkStageClear compares it with the stage target and
	 * resets it on a clear.
	 */
	int killCount = 0;
	int levelInWorld;
	int worldNumber;
	boolean bossStage;
	
	/**
	 * Starts at 1 in startStage and rises by one per item picked up. With four items per stage it
	 * reaches 5, which drawPlayer shows as MAX, and it multiplies shot damage.
	 */
	static int weaponLevel;
	
	/**
	 * Outlined text draws the same string twice, first with the stroke paint and then the fill
	 * paint. The pair is shared by every draw method, so each sets its own size, alignment, colour
	 * and alpha before use.
	 */
	Paint textFillPaint;
	Paint textStrokePaint;
	Paint gaugeFillPaint;
	Paint gaugeBackPaint;
	Paint killBarPaint;
	Paint panelPaint;
	Paint joystickPaint;
	Paint borderPaint;
	Paint enemyMarkerPaint;
	Paint itemMarkerPaint;
	Paint playerMarkerPaint;
	Paint minimapPanelPaint;
	
	Paint shipPaint;
	Paint particlePaint;
	Paint enemyPaint;
	/**
	 * A translucent red wash that drawBackground paints over the whole view while the player's
	 * shakeTimer is counting down after a hit.
	 */
	Paint flashPaint;
	
	/**
	 * True from startStage until a stage clear or the player's hp reaches 0. It gates movement,
	 * collision checks, sprite drawing, firing and whether touches steer or pick a menu button.
	 */
	boolean playing;
	
	MediaPlayer bgm;
	
	/**
	 * Sound effects, with at most 10 streams playing at once.
	 */
	SoundPool soundPool;
	/**
	 * One shot sound per ship, played by selectedMenu in fireShot.
	 */
	int[] shotSoundIds;
	
	int itemSoundId;
	
	int enemyShotSoundId;
	int clearSoundId;
	int explosionSoundId;
	
	PlayerShip player = new PlayerShip();
	
	int selectedMenu = 0;
	
	/**
	 * Four weapon items per stage, and each one picked up raises weaponLevel once.
	 */
	Item[] items = new Item[4];
	/**
	 * A ring of 30 reusable shots, where fireShot overwrites the slot at nextShotIndex and marks
	 * it live.
	 */
	Bullet[] playerShots = new Bullet[30];
	int nextShotIndex = 0;
	
	/**
	 * Rebuilt by each spawnEnemies call, and enemyShots and enemyShotIndex must match its length.
	 */
	Enemy[] enemies;
	/**
	 * Ten reusable bullets per enemy, indexed by the enemy's position in enemies.
	 */
	Bullet[][] enemyShots;
	
	/**
	 * Each enemy's next bullet slot, which wraps around its ten entries.
	 */
	int[] enemyShotIndex;
	
	/**
	 * Reused by each text draw, which clears it with setLength(0) before appending.
	 */
	StringBuilder textBuilder = new StringBuilder(100);
	
	/**
	 * Set to 10 by a kill and lowered by one per frame in drawScene. It shakes the world layer by
	 * up to ±2.5 * shakeAmount px, so ±25 px at first.
	 */
	float shakeAmount;
	
	public Bitmap itemBitmap;
	public Bitmap[] extraLifeBitmaps;
	public Bitmap enemyBitmap;
	public Bitmap enemyBulletBitmap;
	/**
	 * Shared by the render thread for spawning, movement re-rolls, shake and particle flicker.
	 */
	Random random;
	
	/**
	 * Music starts here, but sizes, bitmaps and the game thread wait for the surface callbacks
	 * registered below.
	 */
	public MainSurfaceView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// Must be set before loadSounds, which creates its players from this context.
		appContext = context;
		setFocusable(true);
		random = new Random();
		loadSounds();
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	/**
	 * Builds a fresh enemy array for the current stage and resets each enemy's shot slot to 0. It
	 * reads enemyBitmap for the explosion radii, so the image must already be loaded, and
	 * initEnemyShots must follow so the bullet table matches the new length.
	 */
	public void spawnEnemies()
	{
		// A boss stage has one enemy. Otherwise, for example, level 3 with spawnFactor 2 gives (6
		// - 3) * 2 = 6.
		int len = bossStage ? 1 : (6 - levelInWorld) * spawnFactor;
		enemies = new Enemy[len];
		enemyShotIndex = new int[len];
		for (int i = 0; i < len; ++i)
		{
			enemies[i] = new Enemy();
			
			// Picks the world's top, bottom, left or right edge, and each case starts the enemy
			// moving inward from that edge.
			int edge = random.nextInt(4);
			
			switch (edge)
			{
			case 0:
				// x is uniform over the whole world width, from -fieldMarginX to screenWidth +
				// fieldMarginX.
				enemies[i].x = -fieldMarginX + (random.nextInt(screenWidth + fieldMarginX * 2));
				enemies[i].y = -fieldMarginY;
				enemies[i].movingLeft = random.nextBoolean();
				enemies[i].movingUp = false;
				break;
				
			case 1:
				enemies[i].x = -fieldMarginX + (random.nextInt(screenWidth + fieldMarginX * 2));
				enemies[i].y = screenHeight + fieldMarginY;
				enemies[i].movingLeft = random.nextBoolean();
				enemies[i].movingUp = true;
				break;
				
			case 2:
				enemies[i].x = -fieldMarginX;
				enemies[i].y = -fieldMarginY + (random.nextInt(screenHeight + fieldMarginY * 2));
				enemies[i].movingLeft = false;
				enemies[i].movingUp = random.nextBoolean();
				break;
			case 3:
				enemies[i].x = screenWidth + fieldMarginX;
				enemies[i].y = -fieldMarginY + (random.nextInt(screenHeight + fieldMarginY * 2));
				enemies[i].movingLeft = true;
				enemies[i].movingUp = random.nextBoolean();
				break;
			}
			
			// A roll of 0..99 gives tier 0 above 30 (69%), tier 1 from 6 to 30 (25%) and tier 2
			// from 0 to 5 (6%).
			int tierChance = random.nextInt(100);
			enemies[i].tier = tierChance > 30 ? 0 : tierChance > 5 ? 1 : 2;
			// Caps the speed multiplier, so tier 0 draws 1..6, tier 1 draws 1..4 and tier 2 draws
			// 1..2. The same caps are used again in updateEnemies.
			int tierSpeedMax = 6;
			if (enemies[i].tier == 1)
			{
				tierSpeedMax = 4;
			}
			else if (enemies[i].tier == 2)
			{
				tierSpeedMax = 2;
			}
			
			// Speed per frame scales with screen height. For example, a multiplier of 3 at 1080 px
			// gives 3 * 0.00055 * 1080 ≈ 1.78 px per frame on each axis.
			enemies[i].speedX = (random.nextInt(tierSpeedMax) + 1) * 0.00055f * screenHeight;
			enemies[i].speedY = (random.nextInt(tierSpeedMax) + 1) * 0.00055f * screenHeight;
			
			enemies[i].heading = 0;
			
			enemies[i].timerX = 0;
			enemies[i].timerY = 0;
			
			// State 1 wanders and bounces off the world edges, and updateEnemies switches an enemy
			// to state 0, which chases, once the player is close.
			enemies[i].state = 1;
			// World 2 level 3 gives 6 hp, and a boss in world 2 at level 5 gets 2 * 5 * 10 = 100.
			// The score awarded on death equals this starting value.
			enemies[i].hp = bossStage ? worldNumber * levelInWorld * 10 :  worldNumber * levelInWorld;
			enemies[i].maxHp = enemies[i].hp;
			enemies[i].dead = false;
			
			enemies[i].deathTimer = 0;
			
			// Sixty particles, matching the 60 rays at 6° steps that drawEnemies spreads around a
			// full circle.
			int particlenum = 60;
			enemies[i].firstRingRadii = new int[particlenum];
			enemies[i].secondRingRadii = new int[particlenum];
			
			for (int k = 0; k < particlenum; ++k)
			{
				// Per-particle explosion radii: firstRingRadii is 5% of the enemy width plus 0..9,
				// and secondRingRadii is 15% plus 0..1.
				enemies[i].firstRingRadii[k] = (int)(enemyBitmap.getWidth() * 0.05f) + random.nextInt(10);
				enemies[i].secondRingRadii[k] = (int)(enemyBitmap.getWidth() * 0.15f) + random.nextInt(2);
			}
		}
	}
	
	/**
	 * Sized from enemies.length, so it must run after spawnEnemies. Every bullet starts removed,
	 * so none is moved into play, drawn or able to hit until enemyFire activates it.
	 */
	public void initEnemyShots()
	{
		enemyShots = new Bullet[enemies.length][10];
		for (int idx = 0; idx < enemyShots.length; ++idx)
		{
			for (int shotIdx = 0; shotIdx < enemyShots[idx].length; ++shotIdx)
			{
				enemyShots[idx][shotIdx] = new Bullet();
				enemyShots[idx][shotIdx].removed = true;
			}
		}
	}
	
	/**
	 * Every 700 ms while the game runs, this calls enemyFire outside the holder lock, so chasing
	 * enemies fire about 1.4 shots per second.
	 */
	void startEnemyFire()
	{
		Thread enemyFireThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				while (MainActivity.running)
				{
					if (!paused && playing)
					{
						enemyFire();
					}
					
					try {
						Thread.sleep(700);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});		
		
		enemyFireThread.start();
	}
	
	/**
	 * Starts the ship at the middle of the screen-sized area, which is also the middle of the
	 * world rectangle, facing angle 0 (towards +x) with 3 hp.
	 */
	public void resetPlayer()
	{
		player = new PlayerShip();
		player.x = screenWidth / 2f;
		player.y = screenHeight / 2f;
		player.angle = 0;
		player.hp = 3;
		player.maxHp = 3;
	}
	
	/**
	 * Places each item on a line through one edge of the screen-sized area, either across the
	 * world's width at y 0 or screenHeight, or across its height at x 0 or screenWidth.
	 */
	public void spawnItems()
	{
		int len = items.length;
		
		for (int i = 0; i < len; ++i)
		{
			items[i] = new Item();
			
			int edge = random.nextInt(4);
			
			switch (edge)
			{
			case 0:
				items[i].x = -fieldMarginX + (random.nextInt(screenWidth + fieldMarginX * 2));
				items[i].y = 0;
				break;
				
			case 1:
				items[i].x = -fieldMarginX + (random.nextInt(screenWidth + fieldMarginX * 2));
				items[i].y = screenHeight;
				break;
				
			case 2:
				items[i].x = 0;
				items[i].y = -fieldMarginY + (random.nextInt(screenHeight + fieldMarginY * 2));
				break;
			case 3:
				items[i].x = screenWidth;
				items[i].y = -fieldMarginY + (random.nextInt(screenHeight + fieldMarginY * 2));
				break;
			}
			
			// A timer of 0 makes the item eligible for the pull towards the player in updateItems.
			items[i].collected = false;
			items[i].timer = 0;
		}
	}
	
	/**
	 * Runs from LoadTask.onPreExecute on the UI thread and needs IntroActivity.gameFont to be set
	 * up already.
	 */
	void initPaints()
	{
		Typeface tf = IntroActivity.gameFont;
		textFillPaint = new Paint();
		textFillPaint.setAntiAlias(true);
		textFillPaint.setColor(getResources().getColor(R.color.white));
		textFillPaint.setTypeface(tf);
		textFillPaint.setTextAlign(Paint.Align.CENTER);
		textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
		
		textStrokePaint = new Paint();
		textStrokePaint.setAntiAlias(true);
		textStrokePaint.setColor(getResources().getColor(R.color.black));
		textStrokePaint.setTypeface(tf);
		textStrokePaint.setTextAlign(Paint.Align.CENTER);
		textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
		textStrokePaint.setStyle(Paint.Style.STROKE);
		// The thick stroke, drawn under the same text in the fill paint, makes an 8 px outline
		// around each glyph.
		textStrokePaint.setStrokeWidth(8f);
		
		gaugeFillPaint = new Paint();
		gaugeFillPaint.setAntiAlias(true);
		gaugeFillPaint.setColor(getResources().getColor(R.color.gold));
		
		gaugeBackPaint = new Paint();
		gaugeBackPaint.setAntiAlias(true);
		gaugeBackPaint.setColor(getResources().getColor(R.color.pomeGranate));
		
		killBarPaint = new Paint();
		killBarPaint.setAntiAlias(true);
		killBarPaint.setColor(getResources().getColor(R.color.gold));
		killBarPaint.setAlpha(200);
		
		panelPaint = new Paint();
		panelPaint.setAntiAlias(true);
		panelPaint.setStrokeWidth(1f);
		
		joystickPaint = new Paint();
		joystickPaint.setAntiAlias(true);
		
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(getResources().getColor(R.color.blueLight));
		
		minimapPanelPaint = new Paint();
		minimapPanelPaint.setAntiAlias(true);
		minimapPanelPaint.setColor(getResources().getColor(R.color.lightGray));
		minimapPanelPaint.setAlpha(150);
		
		enemyMarkerPaint = new Paint();
		enemyMarkerPaint.setAntiAlias(true);
		enemyMarkerPaint.setColor(getResources().getColor(R.color.red));
		enemyMarkerPaint.setAlpha(150);

		itemMarkerPaint = new Paint();
		itemMarkerPaint.setAntiAlias(true);
		itemMarkerPaint.setColor(getResources().getColor(R.color.green));
		itemMarkerPaint.setAlpha(150);

		playerMarkerPaint = new Paint();
		playerMarkerPaint.setAntiAlias(true);
		playerMarkerPaint.setColor(getResources().getColor(R.color.yellow));
		
		enemyPaint = new Paint();
		enemyPaint.setAntiAlias(true);
		
		particlePaint = new Paint();
		particlePaint.setAntiAlias(true);
		
		shipPaint = new Paint();
		shipPaint.setAntiAlias(true);
		
		flashPaint = new Paint();
		flashPaint.setARGB(100, 255, 100, 100);
	}
	
	/**
	 * Tests a half-open rectangle, where the left and top edges count but the right and bottom do
	 * not. For example, (0, 0, 10, 10) contains (0, 5) but not (10, 5).
	 */
	public boolean inRect(float left, float top, float right, float bottom, float x, float y)
	{
		// An empty or inverted rectangle contains nothing, so a zero-sized bitmap can never be hit
		// or tapped.
		if (left >= right || top >= bottom) return false;
		
		return x >= left && x < right &&
		 	   y >= top && y < bottom;
	}
	
	/**
	 * Starts the looping background music at 30% volume and loads the effects. Each load returns a
	 * sample id that is later passed to soundPool.play.
	 */
	void loadSounds()
	{
		bgm = MediaPlayer.create(appContext, R.raw.pioneers);
		bgm.setVolume(0.3f, 0.3f);
		bgm.setLooping(true);
		bgm.start();
		
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		
		shotSoundIds = new int[5];
		
		shotSoundIds[0] = soundPool.load(appContext, R.raw.shot_00, 1);
		shotSoundIds[1] = soundPool.load(appContext, R.raw.shot_01, 1);
		shotSoundIds[2] = soundPool.load(appContext, R.raw.shot_02, 1);
		shotSoundIds[3] = soundPool.load(appContext, R.raw.shot_03, 1);
		shotSoundIds[4] = soundPool.load(appContext, R.raw.shot_04, 1);
		itemSoundId = soundPool.load(appContext, R.raw.item, 1);
		
		enemyShotSoundId = soundPool.load(appContext, R.raw.enemy_shot, 1);
		clearSoundId = soundPool.load(appContext, R.raw.complete, 1);
		explosionSoundId = soundPool.load(appContext, R.raw.explosion, 1);
	}
	
	/**
	 * Builds a new stage from the current worldNumber, levelInWorld and selectedMenu, and the
	 * touch handler calls it while holding the surface lock. The margins must be set before the
	 * spawns, which place things across the world, and initEnemyShots must follow spawnEnemies.
	 */
	public void startStage()
	{
		// Each ship's shot images start at selectedMenu * 5, and this first one matches
		// weaponLevel 1.
		shotImageIndex = selectedMenu * 5;
		
		// With margins of twice the screen, the world is five screens wide and tall. On a 1920 px
		// screen x runs from -3840 to 5760.
		fieldMarginX = (int)(2f * screenWidth);
		fieldMarginY = (int)(2f * screenHeight);
		
		resetPlayer();
		spawnItems();
		spawnEnemies();
		
		initPlayerShots();
		initEnemyShots();
		
		firing = false;
		joystickHeld = false;
		
		killCount = 0;
		
		weaponLevel = 1;
		
		// Set last, because the render loop begins moving and drawing the new stage as soon as it
		// sees this flag.
		playing = true;
	}
	
	/**
	 * Moves every slot along its angle, then marks a shot removed once it is past the view around
	 * the player by more than one shot image.
	 */
	public void updatePlayerShots()
	{
		int len = playerShots.length;
		for (int i = 0; i < len; ++i)
		{
			// Player shots travel 1.5% of the screen width per frame, about 29 px on a 1920 px
			// screen.
			float shotSpeed = screenWidth * 0.015f;
			
			playerShots[i].x += shotSpeed * Math.cos(playerShots[i].angle);
			playerShots[i].y += shotSpeed * Math.sin(playerShots[i].angle);
			
			// The camera is centred on the player, so the visible area is player ± half the
			// screen.
			if (playerShots[i].x < player.x - screenWidth / 2f - shotBitmaps[shotImageIndex].getWidth() || playerShots[i].x > player.x + screenWidth / 2f + shotBitmaps[shotImageIndex].getWidth() || playerShots[i].y < player.y - screenHeight / 2f - shotBitmaps[shotImageIndex].getHeight() || playerShots[i].y > player.y + screenHeight / 2f + shotBitmaps[shotImageIndex].getHeight())
			{
				playerShots[i].removed = true;
			}
		}
	}
	
	/**
	 * Runs the per-frame enemy state machine: chase (state 0) or wander (state 1), then heading,
	 * then death. Dead enemies are skipped, so a kill is counted once.
	 */
	public void updateEnemies()
	{
		int len = enemies.length;
		for (int i = 0; i < len; ++i)
		{
			// Dead enemies are neither moved nor counted again, and their explosion is advanced by
			// drawEnemies.
			if (enemies[i].dead) continue;
			
			if (enemies[i].hitFlash > 0)
			{
				--enemies[i].hitFlash;
			}
			
			float oldX = enemies[i].x;
			float oldY = enemies[i].y;
			
			// Chasing moves straight at the player at speedX on both axes and drops back to
			// wandering beyond 0.8 screen heights, or whenever the stage is not being played.
			if (enemies[i].state == 0)
			{
				double angle = Math.atan2(player.y - enemies[i].y, player.x - enemies[i].x);
				
				
				enemies[i].x += enemies[i].speedX * Math.cos(angle);
				enemies[i].y += enemies[i].speedX * Math.sin(angle);
				
				if (playing)
				{
					if (distance(enemies[i].x, enemies[i].y, player.x, player.y) > (screenHeight * 0.8f))
					{
						enemies[i].state = 1;
					}
				}
				else
				{
					enemies[i].state = 1;
				}
			}
			else if (enemies[i].state == 1)
			{
				// At the world edges the enemy turns back inward, so wanderers never go far
				// outside the rectangle.
				if (enemies[i].x < -fieldMarginX)
				{
					enemies[i].movingLeft = false;
				}
				
				if (enemies[i].x > fieldMarginX + screenWidth)
				{
					enemies[i].movingLeft = true;
				}
				
				if (enemies[i].y < -fieldMarginY)
				{
					enemies[i].movingUp = false;
				}
				
				if (enemies[i].y > fieldMarginY + screenHeight)
				{
					enemies[i].movingUp = true;
				}
							
				// Horizontal and vertical motion are separate. Each axis has its own direction
				// flag, speed and 100-frame timer for re-rolling the speed and possibly the
				// direction.
				if (enemies[i].movingLeft)
				{
					enemies[i].x -= enemies[i].speedX;
					
					enemies[i].timerX++;
					if (enemies[i].timerX >= 100)
					{
						int tierSpeedMax = 6;
						if (enemies[i].tier == 0)
						{
							tierSpeedMax = 6;
						}
						else if (enemies[i].tier == 1)
						{
							tierSpeedMax = 4;
						}
						else 
						{
							tierSpeedMax = 2;
						}
						
						enemies[i].speedX = (random.nextInt(tierSpeedMax) + 1) * 0.00055f * screenHeight;
						
						// Heading comes from atan2 in degrees (-180..180], where left is near
						// ±180. A leftward enemy re-rolls its horizontal direction only when its
						// heading is not already within 45° of straight left.
						if (Math.toDegrees(enemies[i].heading) > -135 && Math.toDegrees(enemies[i].heading) < 135)
						{
							enemies[i].movingLeft = random.nextBoolean();
						}
						
						enemies[i].timerX = 0;
					}
				}
				else
				{
					enemies[i].x += enemies[i].speedX;
					
					enemies[i].timerX++;
					if (enemies[i].timerX >= 100)
					{
						int tierSpeedMax = 6;
						if (enemies[i].tier == 0)
						{
							tierSpeedMax = 6;
						}
						else if (enemies[i].tier == 1)
						{
							tierSpeedMax = 4;
						}
						else 
						{
							tierSpeedMax = 2;
						}
						
						enemies[i].speedX = (random.nextInt(tierSpeedMax) + 1) * 0.00055f * screenHeight;
						
						// A rightward enemy re-rolls its horizontal direction only when its
						// heading is outside ±45° of straight right.
						if (Math.toDegrees(enemies[i].heading) < -45 || Math.toDegrees(enemies[i].heading) > 45)
						{
							enemies[i].movingLeft = random.nextBoolean();
						}
						enemies[i].timerX = 0;
					}
				}
				
				if (enemies[i].movingUp)
				{
					enemies[i].y -= enemies[i].speedY;
					
					enemies[i].timerY++;
					if (enemies[i].timerY >= 100)
					{
						int tierSpeedMax = 6;
						if (enemies[i].tier == 0)
						{
							tierSpeedMax = 6;
						}
						else if (enemies[i].tier == 1)
						{
							tierSpeedMax = 4;
						}
						else 
						{
							tierSpeedMax = 2;
						}
						
						enemies[i].speedY = (random.nextInt(tierSpeedMax) + 1) * 0.00055f * screenHeight;
						
						// Screen y grows downward, so up is -90°. An upward enemy re-rolls only
						// when its heading is outside -135..-45.
						if (Math.toDegrees(enemies[i].heading) < -135 || Math.toDegrees(enemies[i].heading) > -45)
						{
							enemies[i].movingUp = random.nextBoolean();
						}
						
						enemies[i].timerY = 0;
					}
				}
				else
				{
					enemies[i].y += enemies[i].speedY;
					
					enemies[i].timerY++;
					if (enemies[i].timerY >= 100)
					{
						int tierSpeedMax = 6;
						if (enemies[i].tier == 0)
						{
							tierSpeedMax = 6;
						}
						else if (enemies[i].tier == 1)
						{
							tierSpeedMax = 4;
						}
						else 
						{
							tierSpeedMax = 2;
						}
						
						enemies[i].speedY = (random.nextInt(tierSpeedMax) + 1) * 0.00055f * screenHeight;
						
						// Down is 90°, so a downward enemy re-rolls only when its heading is
						// outside 45..135.
						if (Math.toDegrees(enemies[i].heading) < 45 || Math.toDegrees(enemies[i].heading) > 135)
						{
							enemies[i].movingUp = random.nextBoolean();
						}
						
						enemies[i].timerY = 0;
					}
				}
				
				// At 1080 px tall, an enemy within 864 px of the player starts chasing on the next
				// frame.
				if (playing && distance(enemies[i].x, enemies[i].y, player.x, player.y) <= (screenHeight * 0.8f))
				{
					enemies[i].state = 0;
				}		
			}
			
			// Heading comes from this frame's actual displacement. It rotates the sprite and is
			// the direction enemyFire shoots, and atan2(0, 0) gives 0 for an enemy that did not
			// move.
			enemies[i].heading = Math.atan2(enemies[i].y - oldY, enemies[i].x - oldX);
				
			// Damage lands in checkShotsHitEnemies, which runs after this method, so a fatal hit
			// is acted on at the start of the next frame.
			if (enemies[i].hp <= 0)
			{
				// A kill starts the shake, the sound, a 240-step explosion and the score gain of
				// the enemy's starting hp, then counts towards the stage target.
				shakeAmount = 10;
				soundPool.play(explosionSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
				enemies[i].deathTimer = 240;
				MainActivity.gameData.score += enemies[i].maxHp;
				enemies[i].dead = true;
				killCount++;
				checkStageClear();
			}
		}
	}
	/**
	 * Moves every bullet slot on its angle and marks it removed once it has left the view around
	 * the player by more than one bullet image.
	 */
	public void updateEnemyShots()
	{
		int len = enemyShots.length;
		for (int i = 0; i < len; ++i)
		{
			int len2 = enemyShots[i].length;
			for (int n = 0; n < len2; ++n)
			{
				// Enemy bullets move 0.5% of the screen height per frame, about 5.4 px at 1080,
				// which is far slower than player shots.
				float shotSpeed = screenHeight * 0.005f;
				
				enemyShots[i][n].x += shotSpeed * Math.cos(enemyShots[i][n].angle);
				enemyShots[i][n].y += shotSpeed * Math.sin(enemyShots[i][n].angle);
				
				if (enemyShots[i][n].x < player.x - screenWidth / 2f - enemyBulletBitmap.getWidth() || enemyShots[i][n].x > player.x + screenWidth / 2f + enemyBulletBitmap.getWidth() || enemyShots[i][n].y < player.y - screenHeight / 2f - enemyBulletBitmap.getHeight() || enemyShots[i][n].y > player.y + screenHeight / 2f + enemyBulletBitmap.getHeight())
				{
					enemyShots[i][n].removed = true;
				}
			}
		}
	}
	
	/**
	 * Steers from the joystick, then moves the ship and clamps it to the world. When hp reaches 0,
	 * it ends play, which shows the menu again.
	 */
	public void updatePlayer()
	{
		// The knob must be at least 1% of the width from the anchor to change the heading. A
		// released knob sits 0.1 px away, below this, so the ship keeps its last direction.
		if (distance(getJoystickX(), getJoystickY(), knobX, knobY) >= (screenWidth * 0.01f))
		{
			player.angle = Math.atan2(knobY - getJoystickY(), knobX - getJoystickX());
		}

		float speed;
		
		// The ship never stops. A held joystick gives 0.7% of the width per frame, and otherwise
		// it drifts at 0.15%.
		if (joystickHeld)
		{
			speed = screenWidth * 0.007f;
		}
		else
		{
			speed = screenWidth * 0.0015f;
		}
								
		float newX = (float)(player.x + speed * Math.cos(player.angle));
		
		// Each axis is checked on its own, so a ship pushing into a wall keeps sliding along it.
		if (newX >= -fieldMarginX && newX <= fieldMarginX + screenWidth)
		{
			player.x = newX;
		}
		
		float newY = (float)(player.y + speed * Math.sin(player.angle));
		
		if (newY >= -fieldMarginY && newY <= fieldMarginY + screenHeight)
		{
			player.y = newY;
		}
		
		if (player.hp <= 0)
		{
			playing = false;
		}
	}
	
	/**
	 * Pulls each item whose timer is at or below zero towards the player once they are within one
	 * ship width plus one item width.
	 */
	public void updateItems()
	{
		int len = items.length;
		for (int i = 0; i < len; ++i)
		{
			// A collected item's timer is 240 while its level-up text plays, which keeps it out of
			// the pull.
			if (items[i].timer <= 0)
			{
				double angle = Math.atan2(player.y - items[i].y, player.x - items[i].x);
				
				float playerDist = distance(player.x, player.y, items[i].x, items[i].y);
				
				// Items close to the player drift towards it
				if (playerDist < shipBitmaps[0].getWidth() + itemBitmap.getWidth())
				{
					items[i].x += screenHeight * 0.008f * Math.cos(angle);
					items[i].y += screenHeight * 0.008f * Math.sin(angle);
				}
			}
		}
	}
	
	/**
	 * Draws one frame: a shaken, clipped world layer offset so the player sits at the screen
	 * centre, then the unshaken HUD and minimap, then the menu when no stage is running.
	 */
	public void drawScene(Canvas canvas)
	{	
		canvas.save();
		
		// After a hit the view shakes by up to ±shakeTimer px, ±30 at first, shrinking by one each
		// frame while the ship can't be hurt by contact.
		if (player.shakeTimer > 0)
		{
			canvas.translate((random.nextFloat() - 0.5f) * 2f * player.shakeTimer, (random.nextFloat() - 0.5f) * 2f * player.shakeTimer);
			player.shakeTimer--;
		}
		
		// The counter drops once per drawn frame, so a kill shake lasts 10 frames.
		if (shakeAmount > 0)
		{
			canvas.translate((random.nextFloat() - 0.5f) * 5f * shakeAmount, (random.nextFloat() - 0.5f) * 5f * shakeAmount);
			shakeAmount--;
		}
		
		// Keeps the shaken world layer from spilling past the view edges.
		canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.INTERSECT);
		
		// World coordinates minus these offsets give screen coordinates, which puts the player at
		// the screen centre.
		float xOffset = player.x - screenWidth / 2f;
		float yOffset = player.y - screenHeight / 2f;
		
		drawBackground(canvas, xOffset, yOffset);
		
		if (playing)
		{
			drawPlayerShots(canvas, xOffset, yOffset);
			drawEnemyShots(canvas, xOffset, yOffset);
			drawPlayer(canvas, xOffset, yOffset);
			drawItems(canvas, xOffset, yOffset);
			drawEnemies(canvas, xOffset, yOffset);	
			drawJoystick(canvas);
		}
		
		canvas.restore();
		
		// Drawn after restore, so the HUD and minimap stay still while the world shakes.
		drawHud(canvas);	
		drawMinimap(canvas);
		
		// After a clear, the menu waits until the banner countdown reaches 0.
		if (!playing && stageClearTimer == 0)
		{
			drawMenu(canvas);
		}
	}
	
	/**
	 * Called from the auto-fire thread, this reuses the oldest slot in the ring. At one shot per
	 * 100 ms, a slot is taken again after 3 s.
	 */
	public void fireShot()
	{
		soundPool.play(shotSoundIds[selectedMenu], 0.1f, 0.1f, 0, 0, 1.0f);
		
		playerShots[nextShotIndex].x = player.x;
		playerShots[nextShotIndex].y = player.y;
		playerShots[nextShotIndex].angle = player.angle;
		playerShots[nextShotIndex].removed = false;
		
		// Wraps 29 back to 0.
		nextShotIndex = (nextShotIndex + 1) % playerShots.length;
	}
	
	/**
	 * Only chasing enemies fire. The shot follows the enemy's heading, which while chasing points
	 * roughly at the player.
	 */
	public void enemyFire()
	{
		for (int i = 0; i < enemies.length; ++i)
		{
			if (enemies[i].dead) continue;
			
			// With 10 slots per enemy and one shot per 700 ms, a bullet still in flight is taken
			// over after 7 s.
			if (enemies[i].state == 0)
			{
				enemyShots[i][enemyShotIndex[i]].x = enemies[i].x;
				enemyShots[i][enemyShotIndex[i]].y = enemies[i].y;
				enemyShots[i][enemyShotIndex[i]].angle = enemies[i].heading;
				enemyShots[i][enemyShotIndex[i]].removed = false;
				enemyShotIndex[i] = (enemyShotIndex[i] + 1) % enemyShots[i].length;
			}
		}
	}
	
	/**
	 * Tests every live shot against every live enemy using an axis-aligned box the size of the
	 * enemy image, so sprite rotation is ignored.
	 */
	void checkShotsHitEnemies()
	{
		int len = playerShots.length;
		for (int i = 0; i < len; ++i)
		{
			int len2 = enemies.length;
			for (int n = 0; n < len2; ++n)
			{
				float hitWidth = enemyBitmap.getWidth() / 2f;
				float hitHeight = enemyBitmap.getHeight() / 2f;
				
				float left = enemies[n].x - hitWidth;
				float top = enemies[n].y - hitHeight;
				float right = enemies[n].x + hitWidth;
				float bottom = enemies[n].y + hitHeight;
				
				if (inRect(left, top, right, bottom, playerShots[i].x, playerShots[i].y) && !enemies[n].dead && !playerShots[i].removed)
				{
					playerShots[i].removed = true;
					
					// A shot is spent on its first hit, so one shot damages at most one enemy.
					if (enemies[n].hp > 0)
					{
						enemies[n].hitFlash = 10;
						// Damage is weaponLevel * worldNumber, so weapon level 3 in world 2 takes
						// 6 hp per hit.
						enemies[n].hp -= weaponLevel * worldNumber;
						
						// Clamped so the hp bar and label never show a negative value.
						enemies[n].hp = enemies[n].hp < 0 ? 0 : enemies[n].hp;
						soundPool.play(enemyShotSoundId, 0.1f, 0.1f, 0, 0, 1.0f);
					}
				}
			}
		}
	}
	
	/**
	 * Contact with a live enemy costs 1 hp and starts the 30-frame shake. During that shake,
	 * contact is ignored.
	 */
	void checkPlayerHitEnemies()
	{
		// The shake is checked once before the loop, so touching two enemies on the same frame
		// costs 2 hp.
		if (player.shakeTimer == 0)
		{
			int len = enemies.length;
			for (int n = 0; n < len; ++n)
			{	
				float hitWidth = enemyBitmap.getWidth() / 2f;
				float hitHeight = enemyBitmap.getHeight() / 2f;
				
				float left = enemies[n].x - hitWidth;
				float top = enemies[n].y - hitHeight;
				float right = enemies[n].x + hitWidth;
				float bottom = enemies[n].y + hitHeight;
				
				if (inRect(left, top, right, bottom, player.x, player.y) && !enemies[n].dead && player.hp > 0)
				{
					// Sets the shake that drawScene and drawBackground show and that blocks
					// contact damage for 30 frames.
					player.shakeTimer = 30;	
					player.hp--;
					
					player.hp = player.hp < 0 ? 0 : player.hp;
					
					soundPool.play(enemyShotSoundId, 0.1f, 0.1f, 0, 0, 1.0f);
				}
			}
		}
	}
	
	/**
	 * Tests every live enemy bullet against a box the size of the first ship image. Unlike
	 * contact, this ignores shakeTimer, and each bullet is removed as it hits.
	 */
	void checkEnemyShotsHitPlayer()
	{
		for (int i = 0; i < enemyShots.length; ++i)
		{
			for (int n = 0; n < enemyShots[i].length; ++n)
			{				
				float hitWidth = shipBitmaps[0].getWidth() / 2f;
				float hitHeight = shipBitmaps[0].getHeight() / 2f;
				
				float left = player.x - hitWidth;
				float top = player.y - hitHeight;
				float right = player.x + hitWidth;
				float bottom = player.y + hitHeight;
				
				// Removing the bullet first means it can hit only once, even after the player's hp
				// has run out.
				if (inRect(left, top, right, bottom, enemyShots[i][n].x, enemyShots[i][n].y) && !enemyShots[i][n].removed)
				{
					enemyShots[i][n].removed = true;
					
					if (player.hp > 0)
					{
						player.shakeTimer = 30;	
						player.hp--;
						player.hp = player.hp < 0 ? 0 : player.hp;
						
						soundPool.play(enemyShotSoundId, 0.1f, 0.1f, 0, 0, 1.0f);
					}
				}
			}
		}
	}
	
	/**
	 * Picks up at most one item per frame. The box reaches 1.5 item widths on every side, making
	 * it 3 widths square.
	 */
	void checkItemPickup()
	{
		float hitSize = itemBitmap.getWidth() * 1.5f;
		
		int len = items.length;
		for (int i = 0; i < len; ++i)
		{
			float left = items[i].x - hitSize;
			float top = items[i].y - hitSize;
			float right = items[i].x + hitSize;
			float bottom = items[i].y + hitSize;
			
			if (inRect(left, top, right, bottom, player.x, player.y) && !items[i].collected)
			{
				weaponLevel = weaponLevel + 1;
				// Moves to the matching image in this ship's block of five. Ship 1 at weapon level
				// 3 uses image 1 * 5 + 3 - 1 = 7.
				shotImageIndex = selectedMenu*5 + weaponLevel - 1;
				items[i].timer = 240;
				items[i].collected = true;
				soundPool.play(itemSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
				// Returning here also stops two items from raising the level on the same frame.
				return;
			}
		}
	}
	
	/**
	 * The fire button sits at 80% of the width and 70% of the height, and touches within three
	 * joystick radii of it count.
	 */
	float getFireButtonX() { return screenWidth * 0.8f; }
	float getFireButtonY() { return screenHeight * 0.7f; }
	

	
	/**
	 * Called on the render thread after each kill. It advances gameData.cleared when the stage
	 * target is met, works out the next stage from it and ends play so the banner and then the
	 * menu appear. The next stage's enemies come from a later startStage.
	 */
	public void checkStageClear()
	{
		if (bossStage)
		{
			// A boss stage holds one enemy, so its first kill clears it.
			if (killCount == 1)
			{
				stageClearTimer = 100;
				soundPool.play(clearSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
				MainActivity.gameData.cleared++;
				killCount = 0;
				// Maps cleared to world and level, five levels per world. Cleared 7 gives world 2
				// level 2, and cleared 10 gives world 2 level 5.
				worldNumber = (MainActivity.gameData.cleared % 5) == 0 ? (MainActivity.gameData.cleared / 5) : (MainActivity.gameData.cleared / 5) + 1;
				levelInWorld = (MainActivity.gameData.cleared % 5) == 0 ? 5 : (MainActivity.gameData.cleared % 5);
				bossStage = false;
				playing = false;
				// This runs on the render thread, so the listener is posted to the UI thread.
				if (IntroActivity.bossClearListener != null)
				{
					((Activity) appContext).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							IntroActivity.bossClearListener.onBossCleared();
						}
					});
				}
			}
		}		
		else
		{
			// A normal stage clears once the kills reach the spawned count, and cleared stops
			// advancing at 999.
			if (MainActivity.gameData.cleared < 999 && killCount >= (6 - levelInWorld) * spawnFactor)
			{
				stageClearTimer = 100;
				soundPool.play(clearSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
				MainActivity.gameData.cleared++;
				killCount = 0;
				worldNumber = (MainActivity.gameData.cleared % 5) == 0 ? (MainActivity.gameData.cleared / 5) : (MainActivity.gameData.cleared / 5) + 1;
				levelInWorld = (MainActivity.gameData.cleared % 5) == 0 ? 5 : (MainActivity.gameData.cleared % 5);
				// The fifth level of each world is the boss stage.
				if (levelInWorld == 5)
				{
					bossStage = true;
				}
				playing = false;
			}
		}
	}
	
	/**
	 * Tiles a square background whose side is the screen height around the player's tile: three
	 * columns and two rows. The world border and the hit flash are drawn over the tiles.
	 */
	void drawBackground(Canvas canvas, float xOffset, float yOffset)
	{
		// The cast truncates toward zero, so a negative position is moved one tile down to get the
		// floor. For example, x = -300 with a 1000 px tile becomes tile -1.
		int xpos = (int)(player.x / screenHeight);
		xpos = player.x < 0 ? xpos - 1 : xpos;
		int ypos = (int)(player.y / screenHeight);
		ypos = player.y < 0 ? ypos - 1 : ypos;
		
		// Only the tile row above or below is visible, depending on which half of the tile the player is in
		boolean topRowVisible = player.y >= 0 ? (player.y % screenHeight) < (screenHeight / 2f) : (player.y % screenHeight) < (-screenHeight / 2f);
		
		if (topRowVisible)
		{
			canvas.drawBitmap(backgroundBitmap, -xOffset + (xpos - 1) * screenHeight, -yOffset + (ypos - 1) * screenHeight, null);
			canvas.drawBitmap(backgroundBitmap, -xOffset + xpos * screenHeight, -yOffset + (ypos - 1) * screenHeight, null);
			canvas.drawBitmap(backgroundBitmap, -xOffset + (xpos + 1) * screenHeight, -yOffset + (ypos - 1) * screenHeight, null);
		}
		
		canvas.drawBitmap(backgroundBitmap, -xOffset + (xpos - 1) * screenHeight, -yOffset + ypos * screenHeight, null);
		canvas.drawBitmap(backgroundBitmap, -xOffset + xpos * screenHeight, -yOffset + ypos * screenHeight, null);
		canvas.drawBitmap(backgroundBitmap, -xOffset + (xpos + 1) * screenHeight, -yOffset + ypos * screenHeight, null);

		if (!topRowVisible)
		{
			canvas.drawBitmap(backgroundBitmap, -xOffset + (xpos - 1) * screenHeight, -yOffset + (ypos + 1) * screenHeight, null);
			canvas.drawBitmap(backgroundBitmap, -xOffset + xpos * screenHeight, -yOffset + (ypos + 1) * screenHeight, null);
			canvas.drawBitmap(backgroundBitmap, -xOffset + (xpos + 1) * screenHeight, -yOffset + (ypos + 1) * screenHeight, null);	
		}
		
		// The border is drawn twice: a wide, faint 60 px band and then a solid 10 px line. The
		// shared paint is reset before each pass.
		if (playing)
		{
			borderPaint.setStrokeWidth(60f);
			borderPaint.setAlpha(100);
			canvas.drawRect(-fieldMarginX - xOffset, -fieldMarginY - yOffset, screenWidth + fieldMarginX - xOffset, screenHeight + fieldMarginY - yOffset, borderPaint);

			borderPaint.setStrokeWidth(10f);
			borderPaint.setAlpha(255);
			canvas.drawRect(-fieldMarginX - xOffset, -fieldMarginY - yOffset, screenWidth + fieldMarginX - xOffset, screenHeight + fieldMarginY - yOffset, borderPaint);
		}
		
		// The flash is painted before the sprites, so they appear above the red wash.
		if (player.shakeTimer > 0)
		{
			canvas.drawPaint(flashPaint);
		}

	}
	
	/**
	 * Draws each live shot rotated about its own centre to face its travel angle.
	 */
	void drawPlayerShots(Canvas canvas, float xOffset, float yOffset)
	{
		int len = playerShots.length;
		for (int i = 0; i < len; ++i)
		{
			if (playerShots[i].removed) continue;
			
			// Converts radians to degrees in 0..360 for canvas.rotate.
			double angle = playerShots[i].angle < 0 ? 360 + Math.toDegrees(playerShots[i].angle) : Math.toDegrees(playerShots[i].angle);
			
			float sDrawX = playerShots[i].x - xOffset;
			float sDrawY = playerShots[i].y - yOffset;
			
			canvas.save();
			canvas.rotate((float)angle, sDrawX, sDrawY);
			canvas.drawBitmap(shotBitmaps[shotImageIndex], sDrawX - shotBitmaps[shotImageIndex].getWidth() / 2f, sDrawY - shotBitmaps[shotImageIndex].getHeight() / 2f, null);
			canvas.restore();
		}
	}
	
	/**
	 * Draws in two passes: live enemies with hp gauges, then the explosions and score text of dead
	 * enemies whose deathTimer is still running.
	 */
	void drawEnemies(Canvas canvas, float xOffset, float yOffset)
	{
		int len = enemies.length;
		for (int i = 0; i < len; ++i)
		{
			if (enemies[i].dead) continue;
			
			float degree = (float)Math.toDegrees(enemies[i].heading);
			degree = degree < 0 ? 360 + degree : degree;
			
			float drawX = enemies[i].x - xOffset;
			float drawY = enemies[i].y - yOffset;
			
			// hitFlash counts down from 10. It is white on 10 and 5 and red on the other frames,
			// and a white multiply leaves the image unchanged, so the sprite flickers red.
			if (enemies[i].hitFlash > 0)
			{
				enemyPaint.setColorFilter(enemies[i].hitFlash % 5 == 0 ? new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY) : new PorterDuffColorFilter(getResources().getColor(R.color.pomeGranate), PorterDuff.Mode.MULTIPLY));
			}
			else
			{
				enemyPaint.setColorFilter(null);
			}
			
			canvas.save();
			canvas.rotate(degree, drawX, drawY);
			canvas.drawBitmap(enemyBitmap, drawX - enemyBitmap.getWidth() / 2f, drawY - enemyBitmap.getHeight() / 2f, enemyPaint);
			canvas.restore();
			
			// A 10 px bar 3 px under the sprite, filled in proportion to hp / maxHp, with the hp
			// number drawn at the end of the fill.
			if (enemies[i].hp > 0)
			{
				canvas.drawRect(drawX - enemyBitmap.getWidth() / 2f, drawY + enemyBitmap.getHeight() / 2f + 3f, drawX + enemyBitmap.getWidth() / 2f, drawY + enemyBitmap.getHeight() / 2f + 13f, gaugeBackPaint);
				canvas.drawRect(drawX - enemyBitmap.getWidth() / 2f, drawY + enemyBitmap.getHeight() / 2f + 3f, drawX - enemyBitmap.getWidth() / 2f + enemyBitmap.getWidth() * (enemies[i].hp / enemies[i].maxHp), drawY + enemyBitmap.getHeight() / 2f + 13f, gaugeFillPaint);
				
				textStrokePaint.setColor(getResources().getColor(R.color.black));
				textFillPaint.setColor(getResources().getColor(R.color.white));
				textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
				textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
				textStrokePaint.setTextAlign(Paint.Align.CENTER);
				textFillPaint.setTextAlign(Paint.Align.CENTER);	
				
				textBuilder.setLength(0);
				textBuilder.append(enemies[i].hp);
				canvas.drawText(textBuilder.toString(), drawX - enemyBitmap.getWidth() / 2f + enemyBitmap.getWidth() * (enemies[i].hp / enemies[i].maxHp), drawY + enemyBitmap.getHeight() / 2f + 13f, textStrokePaint);
				canvas.drawText(textBuilder.toString(), drawX - enemyBitmap.getWidth() / 2f + enemyBitmap.getWidth() * (enemies[i].hp / enemies[i].maxHp), drawY + enemyBitmap.getHeight() / 2f + 13f, textFillPaint);
			}
		}
		
		// The explosion advances only when drawn. deathTimer falls from 240 by 4 per frame,
		// lasting 60 frames, and fades over the last 30.
		for (int i = 0; i < len; ++i)
		{
			
			if (enemies[i].dead && enemies[i].deathTimer > 0)
			{
				for (int n = 0; n < 60; ++n)
				{
					particlePaint.setColor(n % 2 == 0 ? getResources().getColor(R.color.carrot) : getResources().getColor(R.color.sunflower));
					
					if (enemies[i].deathTimer < 120)
					{
						particlePaint.setAlpha(enemies[i].deathTimer);
					}
					
					// Particle n sits on a ray at n * 6°, so the 60 rays cover a full circle.
					double angle = Math.toRadians(n * 6);
					// Distance grows with elapsed steps (240 - deathTimer). At 1080 px tall, a
					// radius of 10 after 120 steps is 0.054 * 10 * 120 ≈ 65 px out.
					float drawX = (float)(enemies[i].x + screenHeight * 0.00005f * enemies[i].firstRingRadii[n] * (240 - enemies[i].deathTimer) * Math.cos(angle)) - xOffset;
					float drawY = (float)(enemies[i].y + screenHeight * 0.00005f * enemies[i].firstRingRadii[n] * (240 - enemies[i].deathTimer) * Math.sin(angle)) - yOffset;
					canvas.drawRect(drawX, drawY, drawX + 10, drawY + 10, particlePaint);
					
					// The outer ring draws about half its particles each frame, chosen at random,
					// so it flickers.
					if (random.nextInt(2) == 0)
					{
						drawX = (float)(enemies[i].x + screenHeight * 0.00005f * enemies[i].secondRingRadii[n] * (240 - enemies[i].deathTimer) * Math.cos(angle)) - xOffset;
						drawY = (float)(enemies[i].y + screenHeight * 0.00005f * enemies[i].secondRingRadii[n] * (240 - enemies[i].deathTimer) * Math.sin(angle)) - yOffset;
						canvas.drawRect(drawX, drawY, drawX + 10, drawY + 10, particlePaint);
					}
				}
				
				
				textFillPaint.setColor(getResources().getColor(R.color.gold));
				textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
				textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
				textStrokePaint.setTextAlign(Paint.Align.CENTER);
				textFillPaint.setTextAlign(Paint.Align.CENTER);	
				
				if (enemies[i].deathTimer < 120)
				{
					textStrokePaint.setAlpha(enemies[i].deathTimer);
					textFillPaint.setAlpha(enemies[i].deathTimer);
				}
				
				textBuilder.setLength(0);
				textBuilder.append(appContext.getString(R.string.score)).append(" +").append((int)enemies[i].maxHp);
				canvas.drawText(textBuilder.toString(), enemies[i].x - xOffset, enemies[i].y - yOffset, textStrokePaint);
				canvas.drawText(textBuilder.toString(), enemies[i].x - xOffset, enemies[i].y - yOffset, textFillPaint);
				
				textStrokePaint.setAlpha(255);
				textFillPaint.setAlpha(255);
				
				// Counting down here ties the explosion's pace to the frame rate, not to game
				// updates.
				enemies[i].deathTimer -= 4;
			}
		}
	}

	/**
	 * Draws each live enemy bullet centred on its position, without rotation.
	 */
	void drawEnemyShots(Canvas canvas, float xOffset, float yOffset)
	{
		for (int i = 0; i < enemyShots.length; ++i)
		{
			for (int n = 0; n < enemyShots[i].length; ++n)
			{
				if (enemyShots[i][n].removed) continue;
				
				canvas.drawBitmap(enemyBulletBitmap, enemyShots[i][n].x - xOffset - enemyBulletBitmap.getWidth() / 2f, enemyShots[i][n].y - yOffset - enemyBulletBitmap.getHeight() / 2f, null);
			}
		}
	}
	
	/**
	 * Draws the chosen ship rotated to its heading, then its hp gauge and a weapon-level label.
	 */
	void drawPlayer(Canvas canvas, float xOffset, float yOffset)
	{
		double angle = Math.toDegrees(player.angle);
		angle = player.angle < 0 ? 360 + angle : angle;
		
		float drawX = player.x - xOffset;
		float drawY = player.y - yOffset;

		canvas.save();
		canvas.rotate((float)angle, drawX, drawY);
		canvas.drawBitmap(shipBitmaps[selectedMenu], drawX - shipBitmaps[selectedMenu].getWidth() / 2f, drawY - shipBitmaps[selectedMenu].getHeight() / 2f, shipPaint);
		canvas.restore();
		
		// The gauge uses ship image 0 for size and position whichever ship is drawn, and its fill
		// is hp / maxHp of the width.
		canvas.drawRect(drawX - shipBitmaps[0].getWidth() / 2f, drawY + shipBitmaps[0].getHeight() / 2f + 3f, drawX + shipBitmaps[0].getWidth() / 2f, drawY + shipBitmaps[0].getHeight() / 2f + 13f, gaugeBackPaint);
		canvas.drawRect(drawX - shipBitmaps[0].getWidth() / 2f, drawY + shipBitmaps[0].getHeight() / 2f + 3f, drawX - shipBitmaps[0].getWidth() / 2f + shipBitmaps[0].getWidth() * (player.hp / player.maxHp), drawY + shipBitmaps[0].getHeight() / 2f + 13f, gaugeFillPaint);
		
		textFillPaint.setColor(getResources().getColor(R.color.white));
		textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.4f);
		textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.4f);
		textStrokePaint.setTextAlign(Paint.Align.CENTER);
		textFillPaint.setTextAlign(Paint.Align.CENTER);	
		
		textBuilder.setLength(0);
		
		// Level 5 is the top level, shown as MAX in gold.
		if (weaponLevel == 5)
		{
			textFillPaint.setColor(getResources().getColor(R.color.gold));
			textBuilder.append("MAX");
		}
		else
		{
			textBuilder.append("LV.").append(" ").append(weaponLevel);
		}
		
		canvas.drawText(textBuilder.toString(), drawX, drawY - shipBitmaps[0].getHeight() / 2f, textStrokePaint);
		canvas.drawText(textBuilder.toString(), drawX, drawY - shipBitmaps[0].getHeight() / 2f, textFillPaint);
	}
	
	/**
	 * Draws the five ship buttons: index 0 at the centre, 1 right, 2 left, 3 below and 4 above.
	 * onTouchEvent tests the same rectangles, so a change here needs the same change there.
	 */
	public void drawMenu(Canvas canvas)
	{
		textStrokePaint.setColor(getResources().getColor(R.color.white));
		textFillPaint.setColor(getResources().getColor(R.color.black));
		textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
		textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
		textStrokePaint.setTextAlign(Paint.Align.CENTER);
		textFillPaint.setTextAlign(Paint.Align.CENTER);	
		
		canvas.drawBitmap(menuBitmaps[0], (screenWidth * 0.5f) - menuBitmaps[0].getWidth() / 2f, (screenHeight * 0.5f) - menuBitmaps[0].getHeight() / 2f, null);
		canvas.drawBitmap(menuBitmaps[1], (screenWidth * 0.65f) - menuBitmaps[1].getWidth() / 2f, (screenHeight * 0.5f) - menuBitmaps[1].getHeight() / 2f, null);
		canvas.drawBitmap(menuBitmaps[2], (screenWidth * 0.35f) - menuBitmaps[2].getWidth() / 2f, (screenHeight * 0.5f) - menuBitmaps[2].getHeight() / 2f, null);
		
		canvas.drawBitmap(menuBitmaps[3], (screenWidth * 0.5f) - menuBitmaps[3].getWidth() / 2f, (screenHeight * 0.8f) - menuBitmaps[3].getHeight() / 2f, null);
		
		canvas.drawBitmap(menuBitmaps[4], (screenWidth * 0.5f) - menuBitmaps[4].getWidth() / 2f, (screenHeight * 0.2f) - menuBitmaps[4].getHeight() / 2f, null);
	}
	
	/**
	 * Draws uncollected items first, then the rising level-up text for items collected within the
	 * last 60 frames.
	 */
	void drawItems(Canvas canvas, float xOffset, float yOffset)
	{
		int len = items.length;
		
		for (int i = 0; i < len; ++i)
		{
			if (items[i].collected) continue;
			
			float drawX = items[i].x - xOffset;
			float drawY = items[i].y - yOffset;
			
			canvas.drawBitmap(itemBitmap, drawX - itemBitmap.getWidth() / 2f, drawY - itemBitmap.getHeight() / 2f, null);
		}
		
		for (int i = 0; i < len; ++i)
		{
			if (!items[i].collected) continue;
			
			if (items[i].timer > 0)
			{
				textFillPaint.setColor(getResources().getColor(R.color.white));
				textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
				textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
				textStrokePaint.setTextAlign(Paint.Align.CENTER);
				textFillPaint.setTextAlign(Paint.Align.CENTER);	
				
				if (items[i].timer < 120)
				{
					textStrokePaint.setAlpha(items[i].timer);
					textFillPaint.setAlpha(items[i].timer);
				}
				
				textBuilder.setLength(0);
				textBuilder.append(appContext.getString(R.string.level_up));
				// The text starts at the item and rises 4 px per frame as the timer drops,
				// reaching 240 px above it when the timer runs out.
				canvas.drawText(textBuilder.toString(), items[i].x - xOffset, items[i].y - (240 - items[i].timer) - yOffset, textStrokePaint);
				canvas.drawText(textBuilder.toString(), items[i].x - xOffset, items[i].y - (240 - items[i].timer) - yOffset, textFillPaint);
				
				textStrokePaint.setAlpha(255);
				textFillPaint.setAlpha(255);
				
				// Counted down in the draw pass, so the text's life is tied to drawn frames.
				items[i].timer -= 4;
			}
		}
	}
	
	/**
	 * Draws the stick base (ring plus translucent fill), the knob, and the fire button, which
	 * grows while pulseTimer is counting down.
	 */
	void drawJoystick(Canvas canvas)
	{
		joystickPaint.setColor(getResources().getColor(R.color.blueLight));
		joystickPaint.setStrokeWidth(screenHeight * 0.01f);
		joystickPaint.setStyle(Paint.Style.STROKE);
		
		canvas.drawCircle(getJoystickX(), getJoystickY(), getJoystickRadius(), joystickPaint);
		
		joystickPaint.setARGB(50, 50, 50, 255);
		joystickPaint.setStyle(Paint.Style.FILL);

		canvas.drawCircle(getJoystickX(), getJoystickY(), getJoystickRadius(), joystickPaint);
		
		joystickPaint.setColor(getResources().getColor(R.color.blueLight));
		// The knob radius is 6% of the screen height.
		canvas.drawCircle(knobX, knobY, screenHeight * 0.06f, joystickPaint);

		joystickPaint.setColor(getResources().getColor(R.color.pomeGranate));
		joystickPaint.setStrokeWidth(screenHeight * 0.01f);
		joystickPaint.setStyle(Paint.Style.STROKE);

		// The drawn fire button is one joystick radius across, grown by the pulse, though touches
		// register up to three radii out.
		canvas.drawCircle(getFireButtonX(), getFireButtonY(),  getJoystickRadius() * ((pulseTimer * 0.02f) + 1), joystickPaint);
		
		joystickPaint.setARGB(50, 255, 50, 50);
		joystickPaint.setStyle(Paint.Style.FILL);

		canvas.drawCircle(getFireButtonX(), getFireButtonY(),  getJoystickRadius() * ((pulseTimer * 0.02f) + 1), joystickPaint);
		
		if (pulseTimer > 0)
		{
			pulseTimer--;
		}
	}
	
	float getJoystickX()
	{
		return joystickCenterX;
	}
	
	float getJoystickY()
	{
		return joystickCenterY;
	}
	
	/**
	 * 15% of the screen height, so 162 px at 1080.
	 */
	float getJoystickRadius()
	{
		return screenHeight * 0.15f;
	}
		
	/**
	 * Tracks at most two fingers: one for the joystick (left half) and one for the fire button
	 * (near it on the right). When no stage runs and the banner has finished, a tap on a menu
	 * button picks a ship and starts a stage.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int pointerCount = event.getPointerCount();
		
		// Only the first two pointers are read in the move and pointer loops.
		if (pointerCount > 2)
		{
			pointerCount = 2;
		}
		
		int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
		
		switch (maskedAction)
		{
		// The first finger down. On the left half it becomes a floating joystick anchored where it
		// lands, and on the right it fires only if it is near the fire button.
		case MotionEvent.ACTION_DOWN:
			if (playing)
			{
				if (event.getX() <= screenWidth / 2f)
				{
					joystickPointerId = event.getPointerId(0);
					joystickCenterX = event.getX();
					joystickCenterY = event.getY();
					knobX = joystickCenterX;
					knobY = joystickCenterY;
					joystickHeld = true;
				}
				else
				{
					if (distance(getFireButtonX(), getFireButtonY(), event.getX(), event.getY()) <= getJoystickRadius() * 3)
					{
						firePointerId = event.getPointerId(0);
						pulseTimer = 15;
						firing = true;
					}
				}
			}
			else if (stageClearTimer <= 0)
			{
				// Each test uses the same rectangle drawMenu draws that button in.
				if (inRect(screenWidth * 0.5f - menuBitmaps[0].getWidth() / 2f, screenHeight * 0.5f - menuBitmaps[0].getHeight() / 2f, (screenWidth * 0.5f) + menuBitmaps[0].getWidth() / 2f, screenHeight * 0.5f + menuBitmaps[0].getHeight() / 2f, event.getX(), event.getY()))
				{
					selectedMenu = 0;
					
				}
				else if (inRect(screenWidth * 0.65f - menuBitmaps[1].getWidth() / 2f, screenHeight * 0.5f - menuBitmaps[1].getHeight() / 2f, (screenWidth * 0.65f) + menuBitmaps[1].getWidth() / 2f, screenHeight * 0.5f + menuBitmaps[1].getHeight() / 2f, event.getX(), event.getY()))
				{
					selectedMenu = 1;
				}
				else if (inRect(screenWidth * 0.35f - menuBitmaps[2].getWidth() / 2f, screenHeight * 0.5f - menuBitmaps[2].getHeight() / 2f, (screenWidth * 0.35f) + menuBitmaps[2].getWidth() / 2f, screenHeight * 0.5f + menuBitmaps[2].getHeight() / 2f, event.getX(), event.getY()))
				{
					selectedMenu = 2;
				}
				else if (inRect((screenWidth * 0.5f) - menuBitmaps[3].getWidth() / 2f, (screenHeight * 0.8f) - menuBitmaps[3].getHeight() / 2f, (screenWidth * 0.5f) + menuBitmaps[3].getWidth() / 2f, (screenHeight * 0.8f) + menuBitmaps[3].getHeight() / 2f, event.getX(), event.getY()))
				{
					selectedMenu = 3;
				}
				else if (inRect((screenWidth * 0.5f) - menuBitmaps[4].getWidth() / 2f, (screenHeight * 0.2f) - menuBitmaps[4].getHeight() / 2f, (screenWidth * 0.5f) + menuBitmaps[4].getWidth() / 2f, (screenHeight * 0.2f) + menuBitmaps[4].getHeight() / 2f, event.getX(), event.getY()))
				{
					selectedMenu = 4;
				}
				else
				{
					// A tap that misses every button is consumed without starting a stage.
					return true;
				}
				
				// The render loop updates under the holder lock, so the stage is built between
				// its frames.
				synchronized (surfaceHolder)
				{
					startStage();
				}
			}
			break;
		// The last finger up. Lifting the joystick finger parks the stick back at its default
		// spot, and lifting the fire finger stops auto-fire.
		case MotionEvent.ACTION_UP:
			if (playing)
			{
				if (joystickPointerId == event.getPointerId(0))
				{
					joystickHeld = false;	
					joystickPointerId = -1;
					double dx = event.getX() - getJoystickX();
					double dy = event.getY() - getJoystickY();
					double angle = Math.atan2(dy, dx);
					
					// The anchor goes back to its default spot, matching onWindowFocusChanged and
					// surfaceChanged.
					joystickCenterX = screenWidth * 0.2f;
					joystickCenterY = screenHeight * 0.7f;
					
					// A knob 0.1 px from the anchor keeps the drag direction on screen but is
					// under updatePlayer's steering threshold, so the ship keeps its heading.
					knobX = (float) (getJoystickX() + 0.1f * Math.cos(angle));
					knobY = (float) (getJoystickY() + 0.1f * Math.sin(angle));
				}
				else
				{
					if (firePointerId == event.getPointerId(0))
					{
						firing = false;
					}
				}
			}						
			break;
		// The joystick finger drags the knob, which stays inside the base circle.
		case MotionEvent.ACTION_MOVE:
			for (int idx = 0; idx < pointerCount; ++idx)
			{
				if (playing)
				{
					if (joystickPointerId == event.getPointerId(idx))
					{
						joystickHeld = true;
						
						// Inside the radius the knob follows the finger directly.
						if (distance(getJoystickX(), getJoystickY(), event.getX(idx), event.getY(idx)) <= getJoystickRadius())
						{
							knobX = event.getX(idx);
							knobY = event.getY(idx);
						}
						else
						{
							// Outside it, the knob is placed on the rim along the finger's
							// direction. With a 162 px radius and a finger 300 px to the right,
							// the knob sits 162 px right of the anchor.
							double dx = event.getX(idx) - getJoystickX();
							double dy = event.getY(idx) - getJoystickY();
							double angle = Math.atan2(dy, dx);
							
							knobX = (float) (getJoystickX() + getJoystickRadius() * Math.cos(angle));
							knobY = (float) (getJoystickY() + getJoystickRadius() * Math.sin(angle));
						}
					}
				}
			}
			break;
		// A second finger down. Any pointer on the left half becomes the joystick pointer without
		// moving the anchor, and only the new pointer can start firing.
		case MotionEvent.ACTION_POINTER_DOWN:
			if (playing)
			{
				for (int i = 0; i < pointerCount; ++i)
				{
					if (event.getX(i) <= screenWidth / 2f)
					{
						joystickPointerId = event.getPointerId(i);
					}
					else
					{
						// getActionIndex is the pointer that just went down, so a finger already
						// held on the right can't start firing again here.
						if (event.getActionIndex() == i)
						{
							if (distance(getFireButtonX(), getFireButtonY(), event.getX(i), event.getY(i)) <= getJoystickRadius() * 3)
							{
								firePointerId = event.getPointerId(i);
								pulseTimer = 15;
								firing = true;
							}
						}
					}
				}
			}
			break;
		// A non-primary finger lifted.
		case MotionEvent.ACTION_POINTER_UP:
			if (playing)
			{
				int index = event.getActionIndex();
		
				for (int i = 0; i < pointerCount; ++i)
				{
					// The lifted pointer's id is matched; the matching branch releases the
					// joystick the same way as ACTION_UP, but without moving the anchor back to
					// its default spot.
					if (joystickPointerId == event.getPointerId(index))
					{
						joystickHeld = false;	
						joystickPointerId = -1;
						double dx = event.getX(index) - getJoystickX();
						double dy = event.getY(index) - getJoystickY();
						double angle = Math.atan2(dy, dx);
						
						knobX = (float) (getJoystickX() + 0.1f * Math.cos(angle));
						knobY = (float) (getJoystickY() + 0.1f * Math.sin(angle));
					}
					else
					{
						if (firePointerId == event.getPointerId(index))
						{
							firing = false;
						}
					}
				}
			}		
		}
		return true;
	}
	
	/**
	 * Takes the view size again and puts the joystick and knob at their default spot, 20% across
	 * and 70% down.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		joystickCenterX = screenWidth * 0.2f;
		joystickCenterY = screenHeight * 0.7f;
		
		knobX = getJoystickX();
		knobY = getJoystickY();
	}
	
	/**
	 * Straight-line distance, used for steering thresholds, chase range, item pull and button
	 * hits.
	 */
	float distance(float x1, float y1, float x2, float y2)
	{
		float x = x2 - x1;
		float y = y2 - y1;		
		return (float)Math.sqrt(x*x + y*y);
	}
	
	/**
	 * Scales the whole world into a panel 15% of the screen wide and four font sizes tall,
	 * starting 1.9 font sizes down. It marks live enemies red, uncollected items green and the
	 * player yellow.
	 */
	void drawMinimap(Canvas canvas)
	{
		if (playing)
		{
			canvas.drawRect(0, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.9f, screenWidth * 0.15f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 5.9f, minimapPanelPaint);
			
			for (int i = 0; i < enemies.length; ++i)
			{
				if (enemies[i].dead) continue;
				
				// A 9600 px world on a 1920 px screen maps to 288 px, a factor of 0.03. A player
				// at world x 960 lands at (960 + 3840) * 0.03 = 144 px, the panel's middle.
				float drawX = (enemies[i].x + fieldMarginX) * (screenWidth * 0.15f / (fieldMarginX * 2 + screenWidth));
				float drawY = (enemies[i].y + fieldMarginY) * (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 4.0f / (fieldMarginY * 2 + screenHeight)) + getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.9f;
				
				canvas.drawRect(drawX - getMarkerSize(), drawY - getMarkerSize(), drawX + getMarkerSize(), drawY + getMarkerSize(), enemyMarkerPaint);
			}
			
			for (int i = 0; i < items.length; ++i)
			{
				if (items[i].collected) continue;
				
				float drawX = (items[i].x + fieldMarginX) * (screenWidth * 0.15f / (fieldMarginX * 2 + screenWidth));
				float drawY = (items[i].y + fieldMarginY) * (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 4.0f / (fieldMarginY * 2 + screenHeight)) + getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.9f;
				
				canvas.drawRect(drawX - getMarkerSize(), drawY - getMarkerSize(), drawX + getMarkerSize(), drawY + getMarkerSize(), itemMarkerPaint);
			}
			
			
			float drawX = (player.x + fieldMarginX) * (screenWidth * 0.15f / (fieldMarginX * 2 + screenWidth));
			float drawY = (player.y + fieldMarginY) * (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 4.0f / (fieldMarginY * 2 + screenHeight)) + getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.9f;
			
			canvas.drawRect(drawX - getMarkerSize(), drawY - getMarkerSize(), drawX + getMarkerSize(), drawY + getMarkerSize(), playerMarkerPaint);
		}
	}
	
	/**
	 * 0.4% of the width, so 7 px on a 1920 px screen, which makes a marker 14 px square.
	 */
	public int getMarkerSize()
	{
		return (int)(0.004f * screenWidth);
	}
	
	/**
	 * Draws the stage label top left, the score top right, the kill bar on normal stages and the
	 * growing stage-clear banner. The banner's countdown is driven from here.
	 */
	void drawHud(Canvas canvas)
	{
		textStrokePaint.setColor(getResources().getColor(R.color.black));
		textFillPaint.setColor(getResources().getColor(R.color.white));
		textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.0f);
		textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.0f);
		textStrokePaint.setTextAlign(Paint.Align.LEFT);
		textFillPaint.setTextAlign(Paint.Align.LEFT);	
		
		textBuilder.setLength(0);
		textBuilder.append(appContext.getString(R.string.stage)).append(" ").append(worldNumber).append("-").append(levelInWorld);
		canvas.drawText(textBuilder.toString(), screenWidth * 0.05f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.0f, textStrokePaint);
		canvas.drawText(textBuilder.toString(), screenWidth * 0.05f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.0f, textFillPaint);
		
		textFillPaint.setColor(getResources().getColor(R.color.gold));
		textStrokePaint.setTextAlign(Paint.Align.RIGHT);
		textFillPaint.setTextAlign(Paint.Align.RIGHT);	
		
		textBuilder.setLength(0);
		textBuilder.append(MainActivity.gameData.score);
		canvas.drawText(textBuilder.toString(), screenWidth * 0.95f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.0f, textStrokePaint);
		canvas.drawText(textBuilder.toString(), screenWidth * 0.95f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.0f, textFillPaint);
		
		if (playing)
		{
			if (!bossStage)
			{
				panelPaint.setColor(getResources().getColor(R.color.cloud));
				panelPaint.setStyle(Paint.Style.FILL);
				panelPaint.setAlpha(200);
				
				canvas.drawRect(0, screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.2f, screenWidth, screenHeight, panelPaint);
				// The bar fills in proportion to kills over the target, so 4 of 10 fills 40% of
				// the width.
				canvas.drawRect(0, screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.2f, screenWidth * ((float)killCount / ((6 - levelInWorld) * spawnFactor)), screenHeight, killBarPaint);
				
				textFillPaint.setColor(getResources().getColor(R.color.black));
				textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8f);
				textFillPaint.setTextAlign(Paint.Align.CENTER);
				
				textBuilder.setLength(0);
				textBuilder.append(killCount).append(" / ").append((6 - levelInWorld) * spawnFactor);
				canvas.drawText(textBuilder.toString(), screenWidth / 2f, screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.3f, textFillPaint);
			}
		}
		
		
		// Text grows from about 1 to 2 font sizes as the timer falls: at 100 it is 1.0, and at 1
		// it is 1.99.
		if (stageClearTimer > 0)
		{
			textFillPaint.setColor(getResources().getColor(R.color.sunflower));
			textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * (((100 - stageClearTimer) * 0.01f) + 1));
			textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * (((100 - stageClearTimer) * 0.01f) + 1));
			textStrokePaint.setTextAlign(Paint.Align.CENTER);
			textFillPaint.setTextAlign(Paint.Align.CENTER);
			textBuilder.setLength(0);
			textBuilder.append(appContext.getString(R.string.stage_clear));
			canvas.drawText(textBuilder.toString(), screenWidth / 2f, screenHeight / 2f, textStrokePaint);
			canvas.drawText(textBuilder.toString(), screenWidth / 2f, screenHeight / 2f, textFillPaint);
			
			// Falls by one per drawn frame, and at 0 the menu becomes visible and tappable.
			stageClearTimer--;
			// Reached once per clear, the frame after checkStageClear has updated worldNumber, so
			// the image loaded here is for the next stage.
			if (stageClearTimer == 1)
			{
				// Load the enemy image for the next stage in the background
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						BitmapFactory.Options options = new BitmapFactory.Options();
			    		options.inSampleSize = 1;
			    		
			    		Bitmap sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), enemyIds[(worldNumber - 1) %  enemyIds.length], options);
			    		if (sourceBitmap != null)
			    		{
				    		// Normal enemies grow with the level: at 1080 px tall, level 3 is 108
				    		// + 48 = 156 px wide. A boss is 108 + 324 = 432 px wide.
				    		float enemySize = !bossStage ? ((screenHeight / 10) + (int)(screenHeight * 0.003f * (levelInWorld * 5))) : ((screenHeight / 10) + (int)(screenHeight * 0.003f * 100));
				    		float ratio = sourceBitmap.getWidth() / enemySize;
							int newHeight = (int)(sourceBitmap.getHeight() / ratio);
							enemyBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)enemySize, newHeight, true);
							
							// The source is recycled only when createScaledBitmap returned a new
							// bitmap.
							if (!sourceBitmap.isRecycled() && sourceBitmap != enemyBitmap)
							{
								sourceBitmap.recycle();
							}
							System.gc();
			    		}
					}
				}).start();
				
			}
		}
	}
	
	/**
	 * The render loop. It waits for ready and not paused, then locks the canvas and, holding the
	 * holder lock, updates, checks collisions and draws. It posts the canvas in finally and sleeps
	 * 1 ms between passes.
	 */
	@Override
	public void run() {
		
		while (MainActivity.running)
		{
			Canvas canvas = null;
			
			try {
				
				if (ready && !paused)
				{
					// lockHardwareCanvas exists from API 26, and older devices use the software
					// canvas.
					canvas = Build.VERSION.SDK_INT >= 26 ? surfaceHolder.lockHardwareCanvas() : surfaceHolder.lockCanvas();
					
					synchronized (surfaceHolder) {
						if (playing)
						{
							updatePlayer();
							updatePlayerShots();
							updateEnemyShots();
						}
						
						// Items and enemies update even between stages, and updateEnemies then
						// holds every enemy in the wander state.
						updateItems();
						updateEnemies();
						
						// Checks run after movement, so hits use this frame's positions, and enemy
						// deaths from them are handled by next frame's updateEnemies.
						if (playing)
						{
							checkItemPickup();
							checkPlayerHitEnemies();
							checkShotsHitEnemies();
							checkEnemyShotsHitPlayer();
						}
						
						if (canvas != null)
						{
							drawScene(canvas);
						}
					}
				}
			}
			catch (Exception e) {
				// Any exception ends only the current frame, and the loop goes on.
				e.printStackTrace();
			}
			finally
			{
				// A locked canvas must be posted back, even after an exception, or the surface
				// stays locked.
				if (canvas != null)
				{
					surfaceHolder.unlockCanvasAndPost(canvas);
				}				

				try {
					Thread.sleep(1);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds the background tile at the new height and resets the joystick. Other bitmaps keep
	 * the sizes from the first load.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// A zero size is ignored, because the tile and joystick positions are built from it.
		if (width > 0 && height > 0)
		{
			screenWidth = width;
			screenHeight = height;
			
			joystickCenterX = screenWidth * 0.2f;
			joystickCenterY = screenHeight * 0.7f;
			
			knobX = getJoystickX();
			knobY = getJoystickY();
			
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inSampleSize = 1;
    		
    		Bitmap sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.background, options);
    		if (sourceBitmap != null)
    		{
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, screenHeight, screenHeight, true);
				// RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
				backgroundBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true);
				sourceBitmap.recycle();
				System.gc();
    		}
		}
	}

	/**
	 * Reads the view size, puts the joystick at its default spot, starts loading assets and starts
	 * the render thread. That thread idles until onPostExecute sets ready.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		joystickCenterX = screenWidth * 0.2f;
		joystickCenterY = screenHeight * 0.7f;
		
		knobX = getJoystickX();
		knobY = getJoystickY();
		
		new LoadTask().execute();
		
		gameThread = new Thread(this);
		gameThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		
	}
	
	/**
	 * Creates all 30 shot objects and marks them removed, so none moves, draws or hits until
	 * fireShot reuses its slot.
	 */
	public void initPlayerShots()
	{
		int len = playerShots.length;
		
		for (int i = 0; i < len; ++i)
		{
			playerShots[i] = new Bullet();
			playerShots[i].removed = true;
		}
	}
	
	/**
	 * Loads the assets in three steps: onPreExecute sets up paints, ids and stage numbers on the
	 * UI thread, doInBackground decodes and scales the bitmaps, and onPostExecute builds the first
	 * stage and starts play.
	 */
	public class LoadTask extends AsyncTask<Void, Integer, Void>
	{
    	@Override
    	protected void onPreExecute() 
    	{
			// Set-up happens only on the first load and only while the game runs.
			if (!MainActivity.running || !firstLoad) return;
    		
    		initPaints();
    		
    		shipIds = ImageIds.ships;
    		menuIds = ImageIds.menus;
    		
    		shipBitmaps = new Bitmap[shipIds.length];
    		menuBitmaps = new Bitmap[menuIds.length];
    		
    		enemyIds = ImageIds.enemies;
    		shotIds = ImageIds.shots;
    		
    		shotBitmaps = new Bitmap[shotIds.length];
    		
    		// Cleared 12 gives world 3 level 2, and cleared 15 gives world 3 level 5, a boss
    		// stage.
    		worldNumber = MainActivity.gameData.cleared % 5 == 0 ? (MainActivity.gameData.cleared / 5) : (MainActivity.gameData.cleared / 5) + 1;
			levelInWorld = MainActivity.gameData.cleared % 5 == 0 ? 5 : (MainActivity.gameData.cleared % 5);
			bossStage = levelInWorld == 5;
    	}
    	/**
    	 * Every image is decoded at full size, scaled from the screen size read in surfaceCreated
    	 * and the source recycled, one at a time.
    	 */
    	@Override
    	protected Void doInBackground(Void... arg0) 
    	{	
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inSampleSize = 1;
    		
    		Bitmap sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.background, options);
    		if (sourceBitmap != null)
    		{
				// The background tile is a square with sides equal to the screen height.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, screenHeight, screenHeight, true);
				backgroundBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true);
				sourceBitmap.recycle();
				System.gc();
    		}
    		
    		
    		for (int i = 0; i < shipIds.length; ++i)
    		{
    			sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), shipIds[i], options);
        		if (sourceBitmap != null)
        		{
    	    		// Ships are one fifteenth of the screen height wide, with height scaled to
    	    		// match. A 300×240 source at 1080 px tall becomes 72×57.
    	    		float ratio = sourceBitmap.getWidth() / (screenHeight / 15f);
    				int newHeight = (int)(sourceBitmap.getHeight() / ratio);
					shipBitmaps[i] = Bitmap.createScaledBitmap(sourceBitmap, (int)(screenHeight / 15f), newHeight, true);
    				
    				// createScaledBitmap can return the source itself when the size already
    				// matches. Recycling it then would destroy the bitmap just stored.
    				if (!sourceBitmap.isRecycled() && sourceBitmap != shipBitmaps[i])
    				{
    					sourceBitmap.recycle();
    				}
    				System.gc();
        		}
    		}
    		
    		
    		// Uses the same size rule as the reload in drawHud, so the first stage and later ones
    		// match.
    		sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), enemyIds[(worldNumber - 1) %  enemyIds.length], options);
    		if (sourceBitmap != null)
    		{
	    		float enemySize = !bossStage ? ((screenHeight / 10) + (int)(screenHeight * 0.003f * (levelInWorld * 5))) : ((screenHeight / 10) + (int)(screenHeight * 0.003f * 100));
	    		float ratio = sourceBitmap.getWidth() / enemySize;
				int newHeight = (int)(sourceBitmap.getHeight() / ratio);
				enemyBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)enemySize, newHeight, true);
				
				if (!sourceBitmap.isRecycled() && sourceBitmap != enemyBitmap)
				{
					sourceBitmap.recycle();
				}
				System.gc();
    		}
    		
    		sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.item, options);
    		if (sourceBitmap != null)
    		{
	    		// Items are one thirteenth of the screen height wide.
	    		float ratio = sourceBitmap.getWidth() / (screenHeight / 13f);
			    int newHeight = (int)(sourceBitmap.getHeight() / ratio);
				itemBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(screenHeight / 13f), newHeight, true);
				
				if (!sourceBitmap.isRecycled() && sourceBitmap != itemBitmap)
				{
					sourceBitmap.recycle();
				}
				System.gc();
    		}
    		
    		for (int i = 0; i < shotIds.length; ++i)
    		{
    			sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), shotIds[i], options);
        		if (sourceBitmap != null)
        		{    		     		
    				// Shot images are squares one eighth of the screen height wide, with no aspect
    				// kept.
    				shotBitmaps[i] = Bitmap.createScaledBitmap(sourceBitmap, screenHeight / 8, screenHeight / 8, true);
    				
    				if (!sourceBitmap.isRecycled() && sourceBitmap != shotBitmaps[i])
    				{
    					sourceBitmap.recycle();
    				}
    				System.gc();
        		}
    		}
    		
    		
    		sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.enemy_bullet, options);
    		if (sourceBitmap != null)
    		{
	    		// Enemy bullets are one twentieth of the screen height wide.
	    		float ratio = sourceBitmap.getWidth() / (screenHeight / 20f);
				int newHeight = (int)(sourceBitmap.getHeight() / ratio);
				enemyBulletBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(screenHeight / 20f), newHeight, true);
				
				if (!sourceBitmap.isRecycled() && sourceBitmap != enemyBulletBitmap)
				{
					sourceBitmap.recycle();
				}
				System.gc();
    		}
    		
			sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.start_button, options);
    		if (sourceBitmap != null)
    		{
	    		float ratio = sourceBitmap.getWidth() / (screenHeight / 3f);
				int newHeight = (int)(sourceBitmap.getHeight() / ratio);
				startButtonBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(screenHeight / 3f), newHeight, true);
				
				if (!sourceBitmap.isRecycled() && sourceBitmap != startButtonBitmap)
				{
					sourceBitmap.recycle();
				}
				System.gc();
    		}
			
    		// Menu buttons are one seventh of the screen width wide.
    		for (int i = 0; i < menuIds.length; ++i)
    		{
    			sourceBitmap = BitmapFactory.decodeResource(appContext.getResources(), menuIds[i], options);
        		if (sourceBitmap != null)
        		{
    	    		float ratio = sourceBitmap.getWidth() / (screenWidth / 7f);
    				int newHeight = (int)(sourceBitmap.getHeight() / ratio);
					menuBitmaps[i] = Bitmap.createScaledBitmap(sourceBitmap, (int)(screenWidth / 7f), newHeight, true);
    				
    				if (!sourceBitmap.isRecycled() && sourceBitmap != menuBitmaps[i])
    				{
    					sourceBitmap.recycle();
    				}
    				System.gc();
        		}
    		}
    		return null;
    	}
    	
    	/**
    	 * Builds the first stage, shows the menu and starts both fire threads, all once, since
    	 * firstLoad is cleared here.
    	 */
    	@Override
    	protected void onPostExecute(Void result) {
    		if (MainActivity.running)
    		{
    			if (firstLoad)
    			{
    				// The first stage's margins are 10% of the screen times (6 - level). At level
    				// 1 that is half a screen on each side, much smaller than the 2-screen margins
    				// startStage sets.
    				fieldMarginX = (int)((screenWidth * 0.1f) * (6 - levelInWorld));
    				fieldMarginY = (int)((screenHeight * 0.1f) * (6 - levelInWorld));
    				
    				resetPlayer();
    				
    				spawnItems();
    				spawnEnemies();
    				
    				
    				initPlayerShots();
    				initEnemyShots();
    				
    				// Left false so the menu shows first, and a tap on a ship then calls
    				// startStage.
    				playing = false;
    				firstLoad = false;
    				ready = true;
    				
    				// Started only after the enemy and shot arrays exist, since both threads index
    				// them right away.
    				startEnemyFire();
    				startAutoFire();
    				
    				// Hides the loading view now that the render loop can draw.
    				MainActivity.loadingView.setVisibility(View.INVISIBLE);
    			}
    		}
    	}
	}
    
    /**
     * Fires one shot every 100 ms, 10 per second, while the fire button is held during play.
     */
    void startAutoFire()
    {
    	Thread autoFireThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (MainActivity.running)
				{
					if (!paused && playing && firing)
					{
						fireShot();
					}
					
					try {
						
						// Between shots it waits 100 ms, and when not firing it checks every 10 ms
						// so a new press is picked up quickly.
						Thread.sleep(firing ? 100 : 10);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    	
    	autoFireThread.start();
    }
}
