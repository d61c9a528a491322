package com.solvalio.notes.settings;

/** How the form JavaScript behaves: whether its messages may pop up, and whether its errors are shown. */
public class JavaScriptSettings {
	private static boolean allowPopups = true;
	private static boolean silenceErrors = false;

	/** Whether app.alert shows a dialog; without, it logs the message and answers OK. */
	public static boolean isAllowPopups() {
		return allowPopups;
	}

	public static void setAllowPopups(boolean allow) {
		allowPopups = allow;
	}

	/** Whether the scripts' validation messages (e.g. a value a format refuses) are kept quiet. */
	public static boolean isSilenceErrors() {
		return silenceErrors;
	}

	public static void setSilenceErrors(boolean silence) {
		silenceErrors = silence;
	}
}
