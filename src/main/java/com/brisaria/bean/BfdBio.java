package com.brisaria.bean;

/**
 * One finger sent for BFD: its position, quality values and ISO template.
 */
public class BfdBio {
	private int nfiq;
	private int na;
	private FingerPosition pos;
	private byte[] value;

	public int getNfiq() {
		return nfiq;
	}

	public void setNfiq(int nfiq) {
		this.nfiq = nfiq;
	}

	public int getNa() {
		return na;
	}

	public void setNa(int na) {
		this.na = na;
	}

	public FingerPosition getPos() {
		return pos;
	}

	public void setPos(FingerPosition pos) {
		this.pos = pos;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}
}
