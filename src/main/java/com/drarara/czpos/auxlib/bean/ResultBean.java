package com.drarara.czpos.auxlib.bean;

/**
 * Outcome of one card command: whether it succeeded and, for a card search, the card kind
 * (0 M1, 1 CPU, 2 both, -1 unknown).
 */
public class ResultBean {
	private boolean success;
	private int card;

	public ResultBean(boolean success) {
		this.success = success;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public int getCard() {
		return card;
	}
	public void setCard(int card) {
		this.card = card;
	}
}
