package com.alrotra.spacewar;

/**
 * The player's ship, in world coordinates. angle 0 points right.
 */
public class PlayerShip
{
	float x;
	float y;
	double angle;
	int hp;
	float maxHp;
	int shakeTimer;
}
