package com.brisaria.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The BFD server's answer: an error code, or the rank of each finger.
 */
public class BfdRes {
	private String err;
	private final ArrayList<Rank> ranks = new ArrayList<Rank>();

	public String getErr() {
		return err;
	}

	public void setErr(String err) {
		this.err = err;
	}

	public List<Rank> getRanks() {
		return ranks;
	}
}
