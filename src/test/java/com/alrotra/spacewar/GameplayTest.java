/*
 * Drives the game view through its menu, movement, firing, enemies, damage, items, stage progress,
 * drawing and multi-touch input under Robolectric. Each test starts the game with GameHost.start()
 * and freezes its threads with GameHost.pause(), so only the test calls the update, collision and
 * draw methods. Positions come from screen fractions or from the player's own coordinates, and
 * tearDown ends the threads before the next test.
 */
package com.alrotra.spacewar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * One test for each part of the game's play, stepped by hand with the view paused.
 */
@RunWith(RobolectricTestRunner.class)
public class GameplayTest
{
	ActivityController<MainActivity> controller;
	MainSurfaceView view;
	
	@Before
	public void setUp() throws Exception
	{
		// Returns only after the view reports ready, so the stage and bitmaps exist before any
		// touch.
		controller = GameHost.start();
		// The frozen render loop and fire threads cannot move ships or bullets between the steps
		// below.
		view = GameHost.pause(controller);
	}
	
	@After
	public void tearDown() throws Exception
	{
		// Stops the threads so they do not run into the next test.
		GameHost.stop(controller);
	}
	
	void touch(int action, float x, float y)
	{
		// Coordinates are fractions of the screen, so 0.5f, 0.5f is the centre at any size.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, view.screenWidth * x, view.screenHeight * y, 0));
	}
	
	void place(Bullet shot, float x, float y)
	{
		shot.x = x;
		shot.y = y;
		// Clearing removed makes a spent pool bullet live again, so the collision checks see it.
		shot.removed = false;
	}
	
	@Test
	public void menuIconPicksItsShipAndStartsTheStage()
	{
		// A tap at 0.2 of the width on the menu starts nothing; the one at 0.35 picks icon 2.
		touch(MotionEvent.ACTION_DOWN, 0.2f, 0.5f);
		assertFalse(view.playing);
		
		touch(MotionEvent.ACTION_DOWN, 0.35f, 0.5f);
		assertTrue(view.playing);
		assertEquals(2, view.selectedMenu);
		// Ten enemies is the count for stage 1-1, the stage a fresh game opens on.
		assertEquals(10, view.enemies.length);
		for (Item item : view.items)
		{
			assertFalse(item.collected);
		}
		// Starting a stage resets the weapon to level 1 and leaves every item uncollected.
		assertEquals(1, MainSurfaceView.weaponLevel);
	}
	
	@Test
	public void joystickTurnsAndSpeedsTheShipThatCruisesAndSlidesAlongWalls()
	{
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		PlayerShip player = view.player;
		// Pressing at 0.7 of the height and moving up to 0.6 points straight up, so the angle is
		// -PI/2.
		touch(MotionEvent.ACTION_DOWN, 0.2f, 0.7f);
		touch(MotionEvent.ACTION_MOVE, 0.2f, 0.6f);
		float y = player.y;
		view.updatePlayer();
		assertEquals(-Math.PI / 2, player.angle, 1e-6);
		// While the joystick is held, one update moves the ship by 0.007 of the screen width along
		// its angle.
		assertEquals(y - view.screenWidth * 0.007f, player.y, 0.01f);
		
		touch(MotionEvent.ACTION_UP, 0.2f, 0.6f);
		y = player.y;
		view.updatePlayer();
		assertEquals(-Math.PI / 2, player.angle, 1e-6);
		// After release the ship keeps its heading and cruises at the slower 0.0015 of the width.
		assertEquals(y - view.screenWidth * 0.0015f, player.y, 0.01f);
		
		// Places the ship on the right wall of the field, which reaches fieldMarginX past the
		// screen.
		player.x = view.fieldMarginX + view.screenWidth;
		player.angle = Math.PI / 4;
		y = player.y;
		view.updatePlayer();
		assertEquals(view.fieldMarginX + view.screenWidth, player.x, 0f);
		// Heading down-right at PI/4, x stays clamped at the wall while y still grows, so the ship
		// slides along it.
		assertTrue(player.y > y);
	}
	
	@Test
	public void holdingFireSendsShotsThatFlyAndVanishPastTheView() throws Exception
	{
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(MotionEvent.ACTION_DOWN, 0.55f, 0.05f);
		// A press near the top centre is not the fire button, so firing stays off.
		assertFalse(view.firing);
		
		touch(MotionEvent.ACTION_DOWN, 0.8f, 0.7f);
		assertTrue(view.firing);
		// Unpauses only until the auto-fire thread has used its first shot slot, then freezes
		// again.
		view.paused = false;
		for (int i = 0; i < 100 && view.nextShotIndex == 0; ++i)
		{
			Thread.sleep(10);
		}
		GameHost.pause(controller);
		assertTrue(view.nextShotIndex > 0);
		
		view.fireShot();
		// Adding the pool length before the modulo finds the newest shot even when nextShotIndex
		// has wrapped to 0.
		Bullet shot = view.playerShots[(view.nextShotIndex + view.playerShots.length - 1) % view.playerShots.length];
		float x = shot.x;
		view.updatePlayerShots();
		// A shot moves 0.015 of the screen width per update along its angle.
		assertEquals(x + view.screenWidth * 0.015f * Math.cos(shot.angle), shot.x, 0.01f);
		for (int i = 0; i < 50; ++i)
		{
			view.updatePlayerShots();
		}
		// Fifty more updates carry the shot past the view, which marks it removed.
		assertTrue(shot.removed);
	}
	
	@Test
	public void enemiesSpawnOnTheEdgeChaseANearShipAndFireAlongTheirHeading()
	{
		view.worldNumber = 2;
		view.levelInWorld = 3;
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		// World 2, level 3 expects 6 enemies with 6 hp each, spawned on the outer edge of the
		// margined field.
		assertEquals(6, view.enemies.length);
		Enemy enemy = view.enemies[0];
		assertEquals(6, enemy.hp);
		assertTrue(enemy.x == -view.fieldMarginX || enemy.x == view.screenWidth + view.fieldMarginX || enemy.y == -view.fieldMarginY || enemy.y == view.screenHeight + view.fieldMarginY);
		
		// An enemy 100 pixels right of the ship is near enough to stay in the chase state 0.
		enemy.x = view.player.x + 100;
		enemy.y = view.player.y;
		view.updateEnemies();
		assertEquals(0, enemy.state);
		view.updateEnemies();
		// Chasing to the left gives a heading of PI or -PI, so the absolute value is checked.
		assertEquals(Math.PI, Math.abs(enemy.heading), 0.05);
		view.enemyFire();
		// enemyShots[0] is the first enemy's pool, and its first shot leaves along the enemy's
		// heading.
		assertFalse(view.enemyShots[0][0].removed);
		assertEquals(enemy.heading, view.enemyShots[0][0].angle, 0);
		
		view.levelInWorld = 5;
		view.bossStage = true;
		// Clearing playing lets the next tap start the boss stage: one enemy with 100 hp.
		view.playing = false;
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		assertEquals(1, view.enemies.length);
		assertEquals(100, view.enemies[0].hp);
	}
	
	@Test
	public void shotsCostWeaponLevelTimesWorldHpAndAKillScoresTheStartingHp()
	{
		view.worldNumber = 2;
		view.levelInWorld = 3;
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		// Each hit costs weaponLevel times world: 2 × 2 = 4, so 6 hp drops to 2 and the next hit
		// floors it at 0 rather than -2.
		MainSurfaceView.weaponLevel = 2;
		Enemy enemy = view.enemies[0];
		enemy.x = view.player.x + 200;
		enemy.y = view.player.y;
		
		place(view.playerShots[0], enemy.x, enemy.y);
		view.checkShotsHitEnemies();
		assertEquals(2, enemy.hp);
		assertTrue(view.playerShots[0].removed);
		
		place(view.playerShots[1], enemy.x, enemy.y);
		view.checkShotsHitEnemies();
		assertEquals(0, enemy.hp);
		// A hit alone does not kill; the next updateEnemies marks the enemy dead at 0 hp.
		assertFalse(enemy.dead);
		
		view.updateEnemies();
		assertTrue(enemy.dead);
		// The kill adds the enemy's starting hp, 6, to the score and counts once toward the stage
		// target.
		assertEquals(6, MainActivity.gameData.score);
		assertEquals(1, view.killCount);
	}
	
	@Test
	public void contactAndEnemyShotsCostHpAndAtZeroTheMenuReturns()
	{
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		PlayerShip player = view.player;
		view.enemies[0].x = player.x;
		view.enemies[0].y = player.y;
		view.checkPlayerHitEnemies();
		view.checkPlayerHitEnemies();
		// Two contact checks at the same spot leave 2 hp and start a 30-frame shake.
		assertEquals(2, player.hp);
		assertEquals(30, player.shakeTimer);
		
		place(view.enemyShots[1][0], player.x, player.y);
		place(view.enemyShots[1][1], player.x, player.y);
		// Two enemy shots placed on the ship bring hp to 0.
		view.checkEnemyShotsHitPlayer();
		assertEquals(0, player.hp);
		view.updatePlayer();
		// The ship's update at 0 hp ends the stage and shows the menu with no stage-clear timer.
		assertFalse(view.playing);
		assertEquals(0, view.stageClearTimer);
	}
	
	@Test
	public void nearItemsDriftToTheShipAndEachPickupRaisesTheWeapon()
	{
		touch(MotionEvent.ACTION_DOWN, 0.35f, 0.5f);
		Item item = view.items[0];
		// One ship width away is inside the pull range, so the update moves the item toward the
		// ship.
		item.x = view.player.x + view.shipBitmaps[0].getWidth();
		item.y = view.player.y;
		float x = item.x;
		view.updateItems();
		assertTrue(item.x < x);
		
		for (int i = 0; i < view.items.length; ++i)
		{
			view.items[i].x = view.player.x;
			view.items[i].y = view.player.y;
			view.checkItemPickup();
			assertEquals(i + 2, MainSurfaceView.weaponLevel);
			// The shot image is ship × 5 + weaponLevel − 1 in ImageIds.shots: ship 2, level 2
			// gives 11.
			assertEquals(2 * 5 + i + 1, view.shotImageIndex);
		}
	}
	
	@Test
	public void killTargetClearsTheStageAndBeatingTheBossAdvancesTheWorld()
	{
		MainActivity.gameData.cleared = 4;
		view.levelInWorld = 4;
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		// With 3 kills recorded, one more kill meets the target of this stage 1-4.
		view.killCount = 3;
		view.enemies[0].hp = 0;
		view.updateEnemies();
		assertEquals(100, view.stageClearTimer);
		assertFalse(view.playing);
		// Clearing 1-4 runs a 100-frame clear timer and moves to level 5, the boss stage.
		assertEquals(5, view.levelInWorld);
		assertTrue(view.bossStage);
		
		// A running clear timer blocks the start tap, so it is zeroed before tapping.
		view.stageClearTimer = 0;
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		view.enemies[0].hp = 0;
		view.updateEnemies();
		assertEquals(2, view.worldNumber);
		assertEquals(1, view.levelInWorld);
		assertFalse(view.bossStage);
		// Beating the boss opens world 2 at level 1 and shows the toast from IntroActivity's
		// listener.
		assertEquals("BOSS CLEARED", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void framesShowTheMenuWithNoStageAndTheMinimapMarkerWhilePlaying()
	{
		// Drawn with no stage started, the scene shows menu icon 2 centred at 0.35 of the width.
		Bitmap bitmap = Bitmap.createBitmap(view.screenWidth, view.screenHeight, Bitmap.Config.ARGB_8888);
		view.drawScene(new Canvas(bitmap));
		Bitmap icon = view.menuBitmaps[2];
		int left = (int) (view.screenWidth * 0.35f - icon.getWidth() / 2f);
		int top = (int) (view.screenHeight * 0.5f - icon.getHeight() / 2f);
		assertEquals(icon.getPixel(10, icon.getHeight() / 2), bitmap.getPixel(left + 10, top + icon.getHeight() / 2));
		
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		view.drawScene(new Canvas(bitmap));
		float font = view.getResources().getDimensionPixelSize(R.dimen.myFontSize);
		// The minimap scales the margined field's width to 0.15 of the screen and its height to 4
		// font sizes, starting 1.9 font sizes down.
		float x = (view.player.x + view.fieldMarginX) * (view.screenWidth * 0.15f / (view.fieldMarginX * 2 + view.screenWidth));
		float y = (view.player.y + view.fieldMarginY) * (font * 4.0f / (view.fieldMarginY * 2 + view.screenHeight)) + font * 1.9f;
		// The ship's yellow marker lands at its scaled position.
		assertEquals(Color.YELLOW, bitmap.getPixel((int) x, (int) y));
	}
	
	/**
	 * Sends one event of the given fingers; the finger with id joystickId is on the left half,
	 * every other one on the fire button.
	 */
	void fingers(int action, int index, int joystickId, int... ids)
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
		// The pointer index is shifted into the action so POINTER_DOWN and POINTER_UP name which
		// finger changed.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
	
	@Test
	public void liftedJoystickFingerIsMatchedByIdNotIndex()
	{
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		// Fire finger id 0, joystick finger id 1, a third finger id 2; the fire finger lifts, so
		// the joystick finger is at index 0 when it lifts.
		fingers(MotionEvent.ACTION_DOWN, 0, 1, 0);
		fingers(MotionEvent.ACTION_POINTER_DOWN, 1, 1, 0, 1);
		fingers(MotionEvent.ACTION_MOVE, 0, 1, 0, 1);
		fingers(MotionEvent.ACTION_POINTER_DOWN, 2, 1, 0, 1, 2);
		// The fire finger lifts from index 0; the joystick finger stays held though it now sits at
		// index 0.
		fingers(MotionEvent.ACTION_POINTER_UP, 0, 1, 0, 1, 2);
		assertTrue(view.joystickHeld);
		
		// Lifting id 1 from index 0 must release the joystick, as only ids tell the two fingers
		// apart.
		fingers(MotionEvent.ACTION_POINTER_UP, 0, 1, 1, 2);
		assertFalse(view.joystickHeld);
	}
	
	@Test
	public void liftedFireFingerIsMatchedByIdNotIndex()
	{
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		// Joystick finger id 0, fire finger id 1, a third finger id 2; the joystick finger lifts
		// first, so the fire finger is at index 0 when it lifts.
		fingers(MotionEvent.ACTION_DOWN, 0, 0, 0);
		fingers(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 0, 1);
		fingers(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 0, 1, 2);
		// The joystick finger lifts first, which leaves the fire finger, id 1, at index 0.
		fingers(MotionEvent.ACTION_POINTER_UP, 0, 0, 0, 1, 2);
		assertTrue(view.firing);
		
		// Its lift at index 0 must end firing.
		fingers(MotionEvent.ACTION_POINTER_UP, 0, 0, 1, 2);
		assertFalse(view.firing);
	}
}
