/*
 * Supplies the English text for each Labels.Word and Labels.Message through two switch lookups.
 * Word texts are all lower case so Labels can recase them; message texts are stored already
 * capitalised and are returned as they are.
 */
package com.pelretix.vectordraw.text;

public class EnglishText extends Labels.TextSource {
	protected String wordText(Labels.Word word) {
		// Every Word constant currently has a case; a null word throws NullPointerException from
		// the switch.
		switch (word) {
			case Accept: return "accept";
			case Ok: return "ok";
			case Cancel: return "cancel";
			case Exit: return "exit";
			case Share: return "share";
			case Name: return "name";

			case ColourRed: return "red";
			case ColourGreen: return "green";
			case ColourBlue: return "blue";
			case ColourAlpha: return "alpha";
			case ColourHue: return "hue";
			case ColourSaturation: return "saturation";
			case ColourValue: return "value";

			case Save: return "save";
			case Load: return "load";
			case Page: return "page";
			case Next: return "next";
			case Previous: return "previous";
			case Standard: return "standard";
			case Resize: return "resize";
			case Size: return "size";
			case Width: return "width";
			case Height: return "height";
			case Edit: return "edit";
			case Delete: return "delete";
			case Remove: return "remove";
			case Select: return "select";
			case Duplicate: return "duplicate";
			case Copy: return "copy";
			case New: return "new";
			case Reset: return "reset";

			case Invalid: return "invalid";
			case Error: return "error";
			case Confirm: return "confirm";
			case Update: return "update";

			case AnchorUnspecified: return "unspecified";
			case AnchorCentre: return "centre";
			case AnchorLeft: return "left";
			case AnchorRight: return "right";
			case AnchorTop: return "top";
			case AnchorBottom: return "bottom";
			case AnchorEdge: return "edge";
			case AnchorHEdge: return "horizontal";
			case AnchorVEdge: return "vertical";
		}
		// Reached only by a Word with no case above; Labels would capitalise this text like any
		// other.
		return "!MissingText!";
	}

	public String messageText(Labels.Message message) {
		// Every Message constant has a case; the fallback here differs from the "!missing text!"
		// text that Labels.message uses for null.
		switch(message)
		{
			case Custom: return "Custom";
			case CopyToMySizes: return "Add to 'My Sizes'";
			case ErrorSaving: return "Error while Saving";
			case PageSize: return "Page Size";
			case MySizes: return "My Sizes";
			case InvalidSize: return "Invalid Size";
			case InvalidName: return "Invalid Name";
			case InvalidWidth: return "Invalid Width";
			case InvalidHeight: return "Invalid Height";
			case NameAlreadyExists: return "Name Already Exists";
			case RemovePermanently: return "Remove permanently?";
			case ColourPicker: return "Colour Picker";
			case Pallete: return "Pallete";
		}
		return "!MissingText!";
	}
}
