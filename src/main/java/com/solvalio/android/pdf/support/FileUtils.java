package com.solvalio.android.pdf.support;

import java.io.File;

/** File names as form data files (FDF, XFDF) refer to their document. */
public class FileUtils {
	/**
	 * The path of the source document relative to the folder of the saved file (as /F of an FDF
	 * names its PDF), with '/' between folders; the absolute path when they share no folder.
	 */
	public static String computeFileId(File saveFile, File sourceFile) {
		if (sourceFile == null)
			return null;
		File dir = saveFile.getAbsoluteFile().getParentFile();
		String src = sourceFile.getAbsolutePath();
		String up = "";
		for (File d = dir; d != null; d = d.getParentFile(), up += "../") {
			String prefix = d.getPath().endsWith(File.separator) ? d.getPath() : d.getPath() + File.separator;
			if (src.startsWith(prefix))
				return (up + src.substring(prefix.length())).replace(File.separatorChar, '/');
		}
		return src.replace(File.separatorChar, '/');
	}
}
