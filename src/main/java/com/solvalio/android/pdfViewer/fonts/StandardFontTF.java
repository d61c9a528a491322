package com.solvalio.android.pdfViewer.fonts;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android typeface of one of the standard 14 PDF fonts. The host sets mAssetMgr to its
 * assets; the typeface is read from "fonts/&lt;base font name&gt;.ttf" there (metric-compatible
 * copies that the build puts in the assets). Without the asset the system's sans-serif, serif or
 * monospace face of the same style is used.
 */
public class StandardFontTF {
	public static AssetManager mAssetMgr;

	private static final Map<String, Typeface> LOADED = new HashMap<String, Typeface>();

	private final String fontName;
	private Typeface typeface;

	public StandardFontTF(String baseFontName) {
		fontName = baseFontName;
	}

	public String getFontName() {
		return fontName;
	}

	public synchronized Typeface getTypeface() {
		if (typeface == null)
			typeface = load(fontName);
		return typeface;
	}

	private static Typeface load(String name) {
		synchronized (LOADED) {
			Typeface t = LOADED.get(name);
			if (t != null)
				return t;
			String path = "fonts/" + name + ".ttf";
			AssetManager assets = mAssetMgr;
			if (assets != null && exists(assets, path))
				t = Typeface.createFromAsset(assets, path);
			if (t == null) {
				int style = (name.contains("Bold") ? Typeface.BOLD : 0)
						| (name.contains("Italic") || name.contains("Oblique") ? Typeface.ITALIC : 0);
				Typeface family = name.startsWith("Courier") ? Typeface.MONOSPACE
						: name.startsWith("Times") ? Typeface.SERIF : Typeface.SANS_SERIF;
				t = Typeface.create(family, style);
			}
			LOADED.put(name, t);
			return t;
		}
	}

	private static boolean exists(AssetManager assets, String path) {
		try {
			InputStream in = assets.open(path);
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
