package com.ixlevik.xml.xparse;

import com.ixlevik.xml.XMLLogger;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <code>XConverter</code> class converts strings to objects of simple types 
 * and back. To convert an object into a string invoke toString method with 
 * an object to convert as an argument. To convert a string to an object of a 
 * certain type invoke stringTo method with a string to convert and an actual 
 * class object of the type, to which the conversion needs to be performed. 
 * The conversion methods are looked up by name.
 */
public class XConverter implements Serializable {
	private static final long serialVersionUID = 350137553642763238L;
	public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
	
	/**
	 * Converts a string to an object.
	 * 
	 * @param strT - string from which the object has to be created.
	 * @param clsT - actual class of the object to be created.
	 * @return object of class clsT.
	 */
	public <T> T stringTo(String strT, Class<T> clsT) {
		// A null string or class gives null without any method lookup.
		if (strT == null || clsT == null) {
			return null;
		}
		// e.g. Integer gives "stringToInteger". The two-argument form (String, clsT) is tried
		// first because java.util.Date and java.sql.Date share the simple name "Date". The typed
		// second parameter picks stringToDate(String, java.sql.Date) for the latter; the null
		// passed for it only serves that selection.
		String methodName = "stringTo" + clsT.getSimpleName();
		Method method = ObjectUtilities.findMethod(getClass(), methodName, 
				XConverter.class, String.class, clsT);
		Object result = null;
		if (method == null) {
			method = ObjectUtilities.findMethod(getClass(), methodName,
					XConverter.class, String.class);
			result = ObjectUtilities.safeInvoke(method, this, strT);
		} else {
			result = ObjectUtilities.safeInvoke(method, this, strT, null);
		}
		// A method returning another type makes this cast throw ClassCastException.
		return clsT.cast(result);
	}
	
	/**
	 * Converts an object to a string.
	 * 
	 * @param t - object to be converted.
	 * @return string representing the object passed as an argument.
	 */
	public <T> String toString(T t) {
		if (t == null) {
			return null;
		}
		// The simple class name with its first letter lowercased selects the method, e.g. Long
		// gives "longToString". The parameter type is the argument's runtime class, which picks
		// between the two dateToString overloads.
		String className = t.getClass().getSimpleName();
		className = className.substring(0, 1).toLowerCase() + className.substring(1);
		String methodName = className + "ToString";
		
		Method method = ObjectUtilities.findMethod(getClass(), 
				methodName, 
				XConverter.class, t.getClass());
		return String.class.cast(ObjectUtilities.safeInvoke(method, this, t));
	}
	
	/**
	 * Checks that an object of class clsT can be created from strT and converted back to the same string.
	 * 
	 * @param strT - string indented to convert.
	 * @param clsT - actual class of the object to be created from string.
	 * @return <code>true</code> - if object of class clsT can be created from strT and 
	 * then converted back to it without differences.
	 */
	public <T> boolean validateConversion(String strT, Class<T> clsT) {
		// Fails whenever the text is not in canonical form. For example, "007" becomes 7 and then
		// "7", and "TRUE" comes back as "true".
		T t = stringTo(strT, clsT);
		String result = toString(t);
		return ObjectUtilities.equals(strT, result);
	}
	
	/**
	 * Returns the parameter passed.
	 * 
	 * @param  s converted string
	 * @return value of parameter passed
	 */	
	public String stringToString(String s) {
		return s;
	}
	
	/**
	 * Converts a Long number into its string representation. Returns <code>null</code>
	 * for a <code>null</code> argument.
	 * 
	 * @param l number to convert to string
	 * @return string representing the number passed as an argument.
	 */
	public String longToString(Long l) {
		return l == null? null : String.valueOf(l);
	}
	
	/**
	 * Converts a string into Long number. If the string doesn't contain valid number, <code>null</code>
	 * is returned.
	 * 
	 * @param strLong a string to convert to Long
	 * @return a Long number or <code>null</code>
	 */
	public Long stringToLong(String strLong) {
		// A null or out-of-range string also gives null, since parseLong throws
		// NumberFormatException for both, e.g. "9223372036854775808".
		try {
			return Long.parseLong(strLong);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Converts an Integer number into its string representation. Returns <code>null</code>
	 * for a <code>null</code> argument.
	 * 
	 * @param i number to convert to string
	 * @return string representing the number passed as an argument.
	 */
	public String integerToString(Integer i) {
		return i == null? null : String.valueOf(i);
	}
	
	/**
	 * Converts a string into Integer number. If the string doesn't contain valid number, <code>null</code>
	 * is returned.
	 * 
	 * @param strInteger a string to convert to Integer
	 * @return an Integer number or <code>null</code>
	 */
	public Integer stringToInteger(String strInteger) {
		// Same as for Long; "2147483648" is out of range and gives null.
		try {
			return Integer.parseInt(strInteger);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Converts a BigDecimal number into its string representation, without an exponent, so
	 * 12.50 stays 12.50. Returns <code>null</code> for a <code>null</code> argument.
	 * 
	 * @param d number to convert to string
	 * @return string representing the number passed as an argument.
	 */
	public String bigDecimalToString(BigDecimal d) {
		return d == null? null : d.toPlainString();
	}
	
	/**
	 * Converts a string into BigDecimal number. If the string doesn't contain valid number, <code>null</code>
	 * is returned.
	 * 
	 * @param strDecimal a string to convert to BigDecimal
	 * @return a BigDecimal number or <code>null</code>
	 */
	public BigDecimal stringToBigDecimal(String strDecimal) {
		try {
			return new BigDecimal(strDecimal);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Converts a BigInteger number into its string representation. Returns <code>null</code>
	 * for a <code>null</code> argument.
	 * 
	 * @param i number to convert to string
	 * @return string representing the number passed as an argument.
	 */
	public String bigIntegerToString(BigInteger i) {
		return i == null? null : i.toString();
	}
	
	/**
	 * Converts a string into BigInteger number. If the string doesn't contain valid number, <code>null</code>
	 * is returned.
	 * 
	 * @param strInteger a string to convert to BigInteger
	 * @return a BigInteger number or <code>null</code>
	 */
	public BigInteger stringToBigInteger(String strInteger) {
		try {
			return new BigInteger(strInteger);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Converts java.util.Date into a string representation.
	 * 
	 * @param date java.util.Date to convert
	 * @return string representation of java.util.Date
	 */
	public String dateToString(Date date) {
		if (date == null) {
			return null;
		}
		// A new SimpleDateFormat is made per call because that class is not thread-safe and must
		// not be shared.
		DateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
		return df.format(date);
	}
	
	/**
	 * Converts a string into java.util.Date. If string cannot be converted into a date, null is returned.
	 * 
	 * @param strDate a string to convert to a date
	 * @return java.util.Date object or <code>null</code>
	 */
	public Date stringToDate(String strDate) {
		if (ObjectUtilities.isNotEmpty(strDate)) {
			// SimpleDateFormat is lenient by default, so out-of-range day or month values roll
			// over instead of failing. Text after the date is ignored. Any failure is logged and
			// gives null, and the default time zone applies.
			DateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
			try {
				return new Date(df.parse(strDate).getTime());
			} catch (Exception pe) {
				XMLLogger.warn("Failed to parse date "+strDate, pe);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Converts java.sql.Date into a string representation.
	 * 
	 * @param date java.sql.Date to convert
	 * @return string representation of java.sql.Date
	 */
	public String dateToString(java.sql.Date date) {
		if (date == null) {
			return null;
		}
		DateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
		return df.format(date);
	}
	
	/**
	 * Converts a string into java.sql.Date. If string cannot be converted into a date, null is returned.
	 * 
	 * @param strDate a string to convert to a date
	 * @return java.sql.Date object or <code>null</code>
	 */
	public java.sql.Date stringToDate(String strDate, java.sql.Date dummyDate) {
		// The second parameter is never read. It only lets stringTo select this overload for
		// java.sql.Date.
		if (ObjectUtilities.isNotEmpty(strDate)) {
			DateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
			try {
				return new java.sql.Date(df.parse(strDate).getTime());
			} catch (Exception pe) {
				XMLLogger.warn("Failed to parse date "+strDate, pe);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Converts a Boolean object into its string representation. Returns "true", "false"
	 * or <code>null</code> for a <code>null</code> argument.
	 * 
	 * @param b object to convert to string representation
	 * @return string representation of boolean object
	 */
	public String booleanToString(Boolean b) {
		if (b == null) {
			return null;
		}
		return b.toString();
	}
	
	/**
	 * Converts a string to Boolean object. "true" in any case of characters gives <code>true</code>,
	 * any other non-empty value gives <code>false</code>. For an empty string or null, <code>null</code> is returned.
	 * 
	 * @param strBoolean string to convert to Boolean object
	 * @return boolean object
	 */
	public Boolean stringToBoolean(String strBoolean) {
		// Anything other than "true" in any case gives false, e.g. "yes" or "1".
		if (ObjectUtilities.isNotEmpty(strBoolean)) {
			return Boolean.parseBoolean(strBoolean);
		}
		return null;
	}
}
