package com.alrotra.spacewar;

/**
 * One enemy: state 0 chases the player and state 1 wanders; offsetsX and offsetsY are its
 * explosion particle radii.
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
	int[] offsetsX;
	int[] offsetsY;
}
