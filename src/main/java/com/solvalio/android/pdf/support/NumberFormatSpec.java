package com.solvalio.android.pdf.support;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.util.Vector;

public class NumberFormatSpec {

	/**
	 * Keys of a number format dictionary.
	 */
	public static final String CONVERSION_KEY = "C";
	public static final String DECIMALS_KEY = "D";
	public static final String FORMAT_KEY = "F";
	public static final String FRACTION_DISPLAY_KEY = "FD";
	public static final String UNIT_KEY = "U";
	public static final String PREFIX_KEY = "PS";
	public static final String SUFFIX_KEY = "SS";

	/*
	 * C: conversion factor, D: decimals, F: format type, FD: fraction display
	 * flag, U: unit label, PS: prefix string, SS: suffix string.
	 */

	private float conversion;
	private String unit;
	private int decimals = 100;
	private String format;
	private boolean fractionDisplay;
	private String prefix;
	private String suffix;

	private String type = "NumberFormat";
	private static final String TYPE_VALUE = "NumberFormat";

	private NumberFormatSpec() {
	}

	/**
	 * 
	 * @param unit
	 *            unit of the measurement, like inches
	 * @param conversion
	 *            conversion factor for the above unit
	 * @param format
	 *            number format type, one of D (Decimal), F (Fractional
	 *            Display), A (Architecture), E (Engineering), S
	 * @param decimals
	 *            -- number of decimal places
	 * @param prefix
	 *            prefix string
	 * @param suffix
	 *            suffix string
	 */
	public NumberFormatSpec(String unit, float conversion, String format,
			int decimals, String prefix, String suffix) {
		this.unit = unit;
		this.conversion = conversion;
		this.format = format;
		this.decimals = decimals;

		fractionDisplay = !GeometryUtils.equalObjects(unit, "\"");

		this.prefix = prefix;
		this.suffix = suffix;
	}

	/**
	 * Copy a Vector list of NumberFormatSpecs into a PdfArray of number format
	 * dictionaries. Dictionaries already at the same position in parent are
	 * updated, otherwise new dictionaries are appended. If parent is not an
	 * array then a new array is created.
	 * 
	 * @param specs
	 *            Vector of NumberFormatSpecs
	 * @param parent
	 *            Pdf object to copy the spec list into
	 * @return Pdf object containing the new spec list. In the case where parent
	 *         is not an array, a new array is created and returned containing
	 *         the new spec list.
	 */
	public static PdfObject writeSpecsTo(Vector specs, PdfObject parent)
			throws PDFException {
		if (parent == null || !(parent instanceof PdfArray)) {
			parent = new PdfArray();
		}

		for (int i = 0; i < specs.size(); ++i) {
			PdfDictionary dict = null;
			PdfObject dictParent = null;
			/*
			 * If we have a dictionary at this position then update its values.
			 */
			if (((PdfArray) parent).size() > i) {
				PdfObject obj = ((PdfArray) parent).resolveElement(i);
				if (obj instanceof PdfDictionary) {
					dict = (PdfDictionary) obj;
					dictParent = obj;
				} else
					/*
					 * The object at this position is not a dictionary. Create
					 * one.
					 */
					dict = new PdfDictionary();
			} else
				/*
				 * There is no item at this position. Make a new dictionary.
				 */
				dict = new PdfDictionary();

			/*
			 * Fill in the new values of the dictionary.
			 */
			NumberFormatSpec spec = (NumberFormatSpec) specs.get(i);

			dict.put("Type", new PdfName(TYPE_VALUE));

			if (spec.getUnit() != null)
				dict.put(UNIT_KEY, new PdfString(spec.getUnit()));

			dict.put(CONVERSION_KEY, new PDFNumber(spec.getConversion()));

			if (spec.getFormat() != null)
				dict.put(FORMAT_KEY, new PdfName(spec.getFormat()));

			dict.put(DECIMALS_KEY, new PdfInteger2(spec.getDecimals()));
			dict.put(FRACTION_DISPLAY_KEY,
					new PdfBoolean(spec.isFractionDisplay()));

			if (spec.getPrefix() != null)
				dict.put(PREFIX_KEY, new PdfString(spec.getPrefix()));
			if (spec.getSuffix() != null)
				dict.put(SUFFIX_KEY, new PdfString(spec.getSuffix()));

			/*
			 * Add this dictionary to the parent array if it was not already in
			 * the array, i.e. dictParent was null
			 */
			if (dictParent == null) {
				((PdfArray) parent).addElement(dict);
			}
		}

		return parent;
	}

	/**
	 * Read Vector list of NumberFormatSpec from an array.
	 * 
	 * @param array
	 *            array of number format dictionaries
	 * @return Vector of NumberFormatSpecs
	 */
	public static Vector readSpecs(PdfArray array) throws PDFException {
		Vector specs = new Vector();

		for (int i = 0; i < array.size(); ++i) {
			PdfObject entry = array.resolveElement(i);
			if (!(entry instanceof PdfDictionary))
				continue;
			PdfDictionary dict = (PdfDictionary) entry;
			NumberFormatSpec spec = new NumberFormatSpec();

			/*
			 * Check the type to ensure this is a number format dictionary. If
			 * the type check fails, move on to the next entry in the array.
			 */
			PdfObject typeObj = dict.getResolved("Type");
			if (typeObj == null || typeObj != null && typeObj.isKey(TYPE_VALUE)) {
				spec.type = TYPE_VALUE;
			} else {
				continue;
			}

			/*
			 * Get the U value
			 */
			PdfObject unitObj = dict.getResolved(UNIT_KEY);
			if (unitObj != null && unitObj instanceof PdfString)
				spec.unit = ((PdfString) unitObj).getString();

			/*
			 * Get the C value
			 */
			spec.conversion = GeometryUtils.toFloat(dict.getResolved(CONVERSION_KEY));

			/*
			 * Get the F value
			 */
			PdfObject formatObj = dict.getResolved(FORMAT_KEY);
			if (formatObj != null && formatObj instanceof PdfName)
				spec.format = ((PdfName) formatObj).toString();

			/*
			 * Get the D value
			 */
			PdfObject decimalObj = dict.getResolved(DECIMALS_KEY);
			if (decimalObj != null && decimalObj instanceof PdfInteger2)
				spec.decimals = GeometryUtils.toInt(decimalObj);

			/*
			 * Get the FD value
			 */
			PdfObject fdisplayObj = dict.getResolved(FRACTION_DISPLAY_KEY);
			if (fdisplayObj != null && fdisplayObj instanceof PdfBoolean)
				spec.fractionDisplay = GeometryUtils.toBooleanOrDefault(fdisplayObj, false);

			/*
			 * Get the PS and SS values
			 */
			PdfObject prefixObj = dict.getResolved(PREFIX_KEY);
			spec.prefix = prefixObj != null && prefixObj instanceof PdfString ? ((PdfString) prefixObj)
					.getString() : " ";

			PdfObject suffixObj = dict.getResolved(SUFFIX_KEY);
			spec.suffix = suffixObj != null && suffixObj instanceof PdfString ? ((PdfString) suffixObj)
					.getString() : " ";

			specs.add(spec);
		}

		return specs;
	}

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the decimals
	 */
	public int getDecimals() {
		return decimals;
	}

	/**
	 * @return the fractionDisplay
	 */
	public boolean isFractionDisplay() {
		return fractionDisplay;
	}

	/**
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @return the suffix
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * @return the conversion
	 */
	public float getConversion() {
		return conversion;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

}
