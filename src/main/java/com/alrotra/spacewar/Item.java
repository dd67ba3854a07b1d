package com.alrotra.spacewar;

/**
 * A weapon item; timer runs the level-up text after it is collected.
 */
public class Item
{
	float x;
	float y;
	boolean collected;
	int timer;
}
