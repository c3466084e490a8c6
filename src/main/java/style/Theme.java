package style;

import android.graphics.Color;

/**
 * Text colours of the licence dialogs built in code (app.license.alert), chosen to read on the
 * app's light dialog background.
 */
public final class Theme {

	private Theme() {
	}

	/** Labels, descriptions and check boxes. */
	public static int getTextColor() {
		return Color.BLACK;
	}

	/** The purchase and support buttons. */
	public static int buttonTextColor() {
		return Color.BLACK;
	}
}
