package com.brisaria.bean;

/**
 * The rank that the BFD server gives one finger, 1 being the best.
 */
public class Rank {
	private FingerPosition pos;
	private Integer val;

	public FingerPosition getPos() {
		return pos;
	}

	public void setPos(FingerPosition pos) {
		this.pos = pos;
	}

	public Integer getVal() {
		return val;
	}

	public void setVal(Integer val) {
		this.val = val;
	}
}
