package com.solvalio.android.pdfProcess.decoding;

import com.solvalio.android.pdf.support.GeometryUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilePathExpander {
	public static Vector filterPdfFiles(Vector fileList) {
		Vector processedList = expandFileList(fileList);
		if (processedList.size() > 0) {
			Pattern pattern = Pattern.compile(".*\\.pdf", Pattern.CASE_INSENSITIVE);

			for (int i = processedList.size() - 1; i >= 0; --i) {
				String fileName = GeometryUtils.toStringOrNull(processedList.get(i));

				// remove any non-PDF files from the list
				Matcher matcher = pattern.matcher(fileName);
				if (!matcher.matches()) {
					processedList.remove(i);
				}
			}
		}

		return processedList;
	}

	public static Vector expandFileList(Vector fileList) {
		String fileName;
		File[] subFiles;
		File fileObj = null, subFileObj = null;

		// create a TreeSet to sort the file list
		TreeSet fileSet = new TreeSet();

		try {
			// process all the filenames in the list
			for (int i = 0; i < fileList.size(); ++i) {
				fileName = GeometryUtils.toStringOrNull(fileList.get(i));

				// create a File object using the filename
				fileObj = new File(fileName);
				if (fileObj.exists()) {
					if (fileObj.isDirectory()) {
						// if it's a directory, add every file in it
						subFiles = fileObj.listFiles();

						for (int j = 0; subFiles != null && j < subFiles.length; ++j) {
							subFileObj = subFiles[j];
							if (!subFileObj.isDirectory()) {
								// add it to the file list
								fileSet.add(subFileObj.getCanonicalPath());
							}
						}
					} else {
						// otherwise it's a regular file

						// add it to the file list

						fileSet.add(fileObj.getCanonicalPath());
					}
				} else {
					// the file doesn't exist, check for wildcard patterns
					// get the last file separator '/' in the filename
					int index = fileName.lastIndexOf(File.separator);

					if (index >= 0) {
						// get everything up to and including the separator
						// and use it as the directory
						File dirObj = new File(fileName.substring(0, ++index));

						// get everything after the separator
						String wildcard = fileName.substring(index);

						// get an array of all the files in the dirObj
						// matching the wildcard expression
						File files[] = dirObj.listFiles(new WildcardFileFilter(wildcard));
						if (files != null) {
							for (int j = 0; j < files.length; ++j) {
								subFileObj = files[j];

								// add the file to the file list
								fileSet.add(subFileObj.getCanonicalPath());
							}
						}
					} else {
						// get the user directory
						File userDir = new File(System.getProperty("user.dir"));

						// get an array of all the files in the
						// default directory
						File files[] = userDir.listFiles(new WildcardFileFilter(fileName));
						if (files != null) {
							for (int j = 0; j < files.length; ++j) {
								subFileObj = files[j];

								// add the file to the file list
								fileSet.add(subFileObj.getCanonicalPath());
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new Vector(fileSet);
	}

	static private class WildcardFileFilter implements FileFilter {
		String wildcard = null;
		Pattern regex = null;

		WildcardFileFilter(String wc) {
			super();

			wildcard = wc;
			compilePattern();
		}

		/**
		 * Creates a regular expression from the wildcard string
		 */
		private void compilePattern() {
			if (wildcard != null) {
				String regexString;
				if ("*".equals(wildcard) || "*.*".equals(wildcard)) {
					regexString = ".*";
				} else {
					regexString = "\\Q" + wildcard.toLowerCase().replace("*", "\\E.*\\Q").replace("?", "\\E.{1}\\Q")
							+ "\\E";
				}
				regex = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
			}
		}

		@Override
		public boolean accept(File pathname) {
			boolean result = false;
			if (regex == null) {
				result = false;
			} else if (pathname.isDirectory()) {
				result = false;
			} else {
				Matcher matcher = regex.matcher(pathname.getName());
				result = matcher.matches();
			}

			return result;
		}
	}
}
