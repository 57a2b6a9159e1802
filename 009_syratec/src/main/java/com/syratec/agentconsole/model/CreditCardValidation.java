package com.syratec.agentconsole.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreditCardValidation {

	private static final Logger LOGGER = LoggerFactory.getLogger(CreditCardValidation.class);

	private static final String VISA_PATTERN_STR = "^4[0-9]{12}(?:[0-9]{3})?$";
	private static final String MASTER_PATTERN_STR = "^5[1-5][0-9]{14}$";
	private static final String AMEX_PATTERN_STR = "^3[47][0-9]{13}$";

	private static final Pattern VISA_PATTERN = Pattern.compile(VISA_PATTERN_STR);
	private static final Pattern MASTER_PATTERN = Pattern.compile(MASTER_PATTERN_STR);
	private static final Pattern AMEX_PATTERN = Pattern.compile(AMEX_PATTERN_STR);

	private static final int TYPE_VISA = 1;
	private static final int TYPE_MC = 2;
	private static final int TYPE_AMEX = 3;

	private CreditCardValidation() {
	}

	public static String hideCreditCardOnConversation(String chat) {
		int lvType = 0;
		CreditCard lvCreditCard = new CreditCard();
		String conversation = chat;

		String cardNumber = getCardNumberFromString(conversation);
		if (cardNumber.isEmpty()) { // nothing to do, return the original string
			return chat;
		}
		if (cardNumber.matches(VISA_PATTERN_STR)) {
			lvType = TYPE_VISA;
			lvCreditCard.setType(lvType);
		}
		if (cardNumber.matches(MASTER_PATTERN_STR)) {
			lvType = TYPE_MC;
			lvCreditCard.setType(lvType);
		}
		if (cardNumber.matches(AMEX_PATTERN_STR)) {
			lvType = TYPE_AMEX;
			lvCreditCard.setType(lvType);
		}

		lvCreditCard.setCardNumber(cardNumber);

		try {
			// The cut runs from the first to the last digit of the card number as typed in the
			// chat, so separators typed inside the number are dropped
			// too. "card 4111-1111-1111-1111 ok" becomes "card  xxxx-xxxx-xxxx-1111  ok".
			Matcher matcher = Pattern.compile(String.join("[ .:;x-]*", cardNumber.split(""))).matcher(conversation);
			int init = -1;
			int end = -1;
			while (matcher.find()) {
				init = matcher.start();
				end = matcher.end();
			}
			String mask = maskCardNumber(lvCreditCard);
			return conversation.substring(0, init) + " " + mask + " " + conversation.substring(end);
		} catch (Exception e) {
			LOGGER.error("Error while masking credit card", e);
			return chat;
		}

	}

	/**
	 * Removing spaces, dashes, dots, colons, semicolons and lowercase x first joins "4111
	 * 1111-1111.1111" into one run. Only the last run longer than 12 digits is returned, or "" if
	 * there is none.
	 */
	private static String getCardNumberFromString(String chat) {
		try {
			// clean the chat of special characters and other stuff that is not
			// useful.
			chat = chat.replace(" ", "");
			chat = chat.replace("-", "");
			chat = chat.replace(".", "");
			chat = chat.replace(":", "");
			chat = chat.replace(";", "");
			chat = chat.replace("x", "");
			// Replace every non-digit with a separator
			String numberOnly = chat.replaceAll("[^0-9]", "<");
			String[] all = numberOnly.split("<"); // using '<' as separator
			String card = "";

			for (String element : all) {
				if (element != null && !element.isEmpty() && element.length() > 12) {
					card = element;
				}
			}
			return card;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String maskCardNumber(CreditCard pCreditCard) {

		String cardNumber = pCreditCard.getCardNumber();
		String mask = pCreditCard.getFormat();
		if (cardNumber == null || cardNumber.isEmpty()) {
			return "";
		}

		try {
			cardNumber = cardNumber.replace(" ", "");
			cardNumber = cardNumber.replace("-", "");
			cardNumber = cardNumber.replace(".", "");
		} catch (Exception e) {
			// skip
		}

		// Anything that does not parse as a number is returned as it is, without a mask.
		try { // verify if it is a valid credit card number, if not, do nothing.
			Double.parseDouble(cardNumber);
		} catch (Exception e) {
			return cardNumber;
		}

		if (cardNumber.length() < 12) {
			return cardNumber;
		}

		// so, apply the format on the card number
		int index = 0;
		StringBuilder maskedNumber = new StringBuilder();

		try {
			// With fewer than 16 digits the loop stops when the digits run out, and the partial
			// mask built so far is returned. For example, a 15-digit number shows only its last
			// three digits.
			for (int i = 0; i < mask.length(); i++) {
				char c = mask.charAt(i);
				if (c == '#') {
					maskedNumber.append(cardNumber.charAt(index));
					index++;
				} else if (c == 'x') {
					maskedNumber.append(c);
					index++;
				} else {
					maskedNumber.append(c);
				}
			}
		} catch (Exception e) {
			// skip
		}

		return maskedNumber.toString();
	}
}
