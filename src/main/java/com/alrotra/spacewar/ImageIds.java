package com.alrotra.spacewar;

/**
 * The images the loader reads: one ship and one menu icon per ship, five shots per ship (one per
 * weapon level) and one enemy per world.
 */
public class ImageIds
{
	static int[] ships = {R.drawable.ship_0, R.drawable.ship_1, R.drawable.ship_2, R.drawable.ship_3, R.drawable.ship_4};
	
	static int[] menus = {R.drawable.menu_0, R.drawable.menu_1, R.drawable.menu_2, R.drawable.menu_3, R.drawable.menu_4};
	
	static int[] shots = {
		R.drawable.shot_0_1, R.drawable.shot_0_2, R.drawable.shot_0_3, R.drawable.shot_0_4, R.drawable.shot_0_5,
		R.drawable.shot_1_1, R.drawable.shot_1_2, R.drawable.shot_1_3, R.drawable.shot_1_4, R.drawable.shot_1_5,
		R.drawable.shot_2_1, R.drawable.shot_2_2, R.drawable.shot_2_3, R.drawable.shot_2_4, R.drawable.shot_2_5,
		R.drawable.shot_3_1, R.drawable.shot_3_2, R.drawable.shot_3_3, R.drawable.shot_3_4, R.drawable.shot_3_5,
		R.drawable.shot_4_1, R.drawable.shot_4_2, R.drawable.shot_4_3, R.drawable.shot_4_4, R.drawable.shot_4_5};
	
	static int[] enemies = {R.drawable.enemy_1, R.drawable.enemy_2, R.drawable.enemy_3, R.drawable.enemy_4, R.drawable.enemy_5};
}
