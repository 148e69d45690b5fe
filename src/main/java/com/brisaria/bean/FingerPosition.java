package com.brisaria.bean;

/**
 * The ten finger positions that can be captured and ranked.
 */
public enum FingerPosition {
	LEFT_THUMB, LEFT_INDEX, LEFT_MIDDLE, LEFT_RING, LEFT_LITTLE,
	RIGHT_THUMB, RIGHT_INDEX, RIGHT_MIDDLE, RIGHT_RING, RIGHT_LITTLE
}
