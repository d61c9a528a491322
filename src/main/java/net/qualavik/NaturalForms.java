/*
 * Loads the naturalForms native library on class initialisation and declares a native initialiser
 * that takes an AssetManager.
 */
package net.qualavik;

import android.content.res.AssetManager;

public class NaturalForms {
	static {
		System.loadLibrary("naturalForms");
	}
	public static native void initForm(AssetManager assetManager);
}
