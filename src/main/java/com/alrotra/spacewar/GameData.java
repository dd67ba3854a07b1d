package com.alrotra.spacewar;

/**
 * The saved progress: the score and the number of cleared stages, which picks the stage to play.
 */
public class GameData
{
	int score;
	int cleared;
}
