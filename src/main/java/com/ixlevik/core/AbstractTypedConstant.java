package com.ixlevik.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Constants are identified by name alone: equality, hash code and key all derive from it, so two
 * instances of one subclass with equal names are interchangeable.
 */
public abstract class AbstractTypedConstant implements TypedConstant, Serializable {
	private static final long serialVersionUID = -2203045907107677142L;

	protected String name;

	protected AbstractTypedConstant(String constantValue) {
		this.name = constantValue;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public String getKey() {
		// For a subclass a.b.Color with name "RED" this gives "a.b.Color.RED.label".
		return getClass().getName() + "." + name + ".label";
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// self check
		if (this == obj)
			return true;
		// null check
		if (obj == null)
			return false;
		// type check and cast
		if (getClass() != obj.getClass())
			return false;
		AbstractTypedConstant theOther = (AbstractTypedConstant) obj;
		// The exact class check above keeps equal names in different subclasses unequal.
		return name.equals(theOther.getName());
	}

	public boolean isEquivalent(String received) {
		return getName().equals(received);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Looks for the right enumeration constant, based on it's name.
	 *
	 * @param aValue
	 * @param values
	 * @return the matching constant or null if none matches
	 */
	protected static final <U extends AbstractTypedConstant> U valueOf(String aValue, U[] values) {
		// Returns the first match, or null when nothing matches or values is empty.
		U result = null;
		for (U type : values) {
			if (type.getName().equals(aValue)) {
				result = type;
				break;
			}
		}
		return result;
	}

	public static <T extends AbstractTypedConstant> T valueOf(Class<T> atcType, String name) {
		try {
			// Needs a public static valueOf(String) on atcType; without one, the lookup failure
			// surfaces as IllegalArgumentException.
			Method method = atcType.getMethod("valueOf", String.class);
			@SuppressWarnings("unchecked")
			T o = (T) method.invoke(null, name);
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Failed to transform name " + name + " to constant " + atcType, e);
		}
	}

	/**
	 * Extracts the information about the fields whose type is the same with the
	 * class of the element, fields are collected in a Set object.
	 * 
	 * @param clazz
	 * @return
	 */
	protected static final <U> Set<U> getFields(Class<U> clazz) {
		Set<U> accumulatedFields = new LinkedHashSet<U>();
		Field[] fields = clazz.getDeclaredFields();
		if (fields != null) {
			for (Field field : fields) {
				// check that field type is the same with the class we have
				if (field.getType().equals(clazz)) {
					try {
						U element = null;
						// try  to extract the field value
						element = (U) field.get(null);
						accumulatedFields.add(element);

					} catch (IllegalArgumentException ex) {
						// ignore this element
					} catch (IllegalAccessException ex) {
						// ignore this element
					}
				}
			}
		}
		return accumulatedFields;
	}
}
