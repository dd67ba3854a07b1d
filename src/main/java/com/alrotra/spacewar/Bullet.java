package com.alrotra.spacewar;

/**
 * A shot of the player or an enemy; a removed shot is not drawn and hits nothing.
 */
public class Bullet
{
	float x;
	float y;
	double angle;
	boolean removed;
}
