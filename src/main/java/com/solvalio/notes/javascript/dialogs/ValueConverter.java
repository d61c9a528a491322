/*
 * Converts between a field's text and script values: it parses numbers, formats Doubles for
 * display, joins arguments, and turns values into a Java Object array.
 */
package com.solvalio.notes.javascript.dialogs;

import java.text.NumberFormat;

import org.mozilla.javascript.NativeArray;

public class ValueConverter {
	
	/**
	 * Blank text gives "". "3.0" gives Integer 3, and "2.5" stays a Double. "1e10" also stays a
	 * Double because intValue saturates, and text that is not a number comes back as it was.
	 */
	public static Object parseValue( String strValue) {
		if( strValue == null || strValue.trim().equals("") )
			return "";
		
		try{
			Double dbl = new Double(strValue);
			
			if( dbl.equals(new Double(dbl.intValue())) )
				return new Integer(dbl.intValue());
			
			return dbl;
		} catch (NumberFormatException num) {}
		
		return strValue;
	}
	
	/**
	 * Doubles are printed with every fraction digit and no grouping, using the default locale's
	 * decimal mark.
	 */
	public static String toDisplayString( Object obj) {
		if( obj instanceof Double ) {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(Integer.MAX_VALUE);
			nf.setGroupingUsed(false);
			return nf.format(obj);
		}
		
		return obj.toString();
	}

	/**
	 * Needs at least one argument, because the first one starts the buffer.
	 */
	public static String joinArguments( Object [] args ){
		StringBuffer joinedArgs = new StringBuffer( args[0].toString() );	
		
		for( int i = 1; i < args.length; i++ )
			joinedArgs.append ( ", " + args[i].toString());

		return joinedArgs.toString();
	}
	
	/**
	 * A Java array comes back as it is, a Rhino NativeArray is converted, and any other value is
	 * wrapped in a one-element array.
	 */
	public static Object[] toObjectArray( Object obj ){
		
		if( obj instanceof Object[] )
			return (Object[]) obj;
		
		if( obj instanceof NativeArray ) {
			return ( (NativeArray) obj).toArray(); 
		}
		
		return new Object[]{obj};
	}
	

}
