package com.alrotra.spacewar;

/**
 * One enemy: state 0 chases the player and state 1 wanders; firstRingRadii and secondRingRadii
 * are the particle radii of its two explosion rings.
 */
public class Enemy
{
	float x;
	float y;
	float speedX;
	float speedY;
	boolean movingLeft;
	boolean movingUp;
	boolean dead;
	int tier;
	int state;
	int timerX;
	int timerY;
	int hp;
	float maxHp;
	int deathTimer;
	int hitFlash;
	double heading;
	int[] firstRingRadii;
	int[] secondRingRadii;
}
