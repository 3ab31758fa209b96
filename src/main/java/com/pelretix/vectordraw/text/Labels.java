/*
 * Gives static access to UI text: words and messages are looked up in the single English source,
 * and words can be recased on the way out.
 */
package com.pelretix.vectordraw.text;

import java.util.Locale;

public class Labels {
	/**
	 * The only source in use; every lookup below goes through it.
	 */
	public static final TextSource english = new EnglishText();

	public enum Word {
		Cancel, Accept, Ok, Exit, Update, Load, Save, Edit, Select, Reset, New, Delete,
		Remove, Duplicate, Copy, Width, Height, Page, Next, Previous, Standard, Size, Resize,
		Confirm, Invalid, Error,
		Name,
		ColourRed, ColourGreen, ColourBlue, ColourAlpha,
		ColourSaturation, ColourValue, ColourHue,
		AnchorLeft, AnchorRight, AnchorTop, AnchorBottom,
		AnchorCentre, AnchorUnspecified, AnchorEdge, AnchorHEdge, AnchorVEdge,
		Share
	}

	public enum Message {
		MySizes, CopyToMySizes, PageSize, NameAlreadyExists, InvalidSize,
		ErrorSaving, RemovePermanently, InvalidName, InvalidWidth, InvalidHeight,
		ColourPicker, Pallete, Custom
	}

	public enum Capitalisation {
		Small, CapitalFirst, Capital
	}

	public static CharSequence word(Labels.Word word) {
		return wordWithCase(word, Capitalisation.CapitalFirst);
	}

	/**
	 * A null capitalisation returns the text as stored, like Small; CapitalFirst turns
	 * "saturation" into "Saturation" and needs a non-empty text for charAt(0).
	 */
	public static CharSequence wordWithCase(Labels.Word word, Capitalisation capital) {
		String wordText = english.wordText(word);
		if (capital != null) {
			switch (capital) {
				// A fixed UK locale keeps upper-casing independent of the device locale.
				case Capital: return wordText.toUpperCase(Locale.UK);
				case CapitalFirst: return Character.toUpperCase(wordText.charAt(0)) + wordText.substring(1);
				case Small: break;
			}
		}
		return wordText;
	}

	public static CharSequence message(Message message) {
		String text = english.messageText(message);
		return text == null ? "!missing text!" : text;
	}

	public static CharSequence plain(CharSequence text){
		return text;
	}

	public abstract static class TextSource {
		/**
		 * Both lookups are protected, reachable from Labels because they share a package.
		 */
		protected abstract String wordText(Labels.Word word);
		protected abstract String messageText(Message message);
	}
}
