/*
 * Holds a card number, a numeric type and a display format for masking. CreditCardValidation fills
 * it and reads the format, where '#' copies a digit and 'x' stands in for one.
 */
package com.syratec.agentconsole.model;

public class CreditCard {
	int type = 0;
	String cardNumber = "";
	String init = "";
	String end = "";
	String format = "xxxx-xxxx-xxxx-####";

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getInit() {
		if (cardNumber.isEmpty()) {
			return "";
		}
		// Needs at least two characters, and the result is also stored in init.
		init = cardNumber.substring(0, 2);
		return init;
	}

	public String getEnd() {
		if (cardNumber.isEmpty()) {
			return "";
		}
		int length = cardNumber.length();
		end = cardNumber.substring((length - 2));
		return end;
	}
}
