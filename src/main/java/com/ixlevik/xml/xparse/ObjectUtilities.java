/*
 * Static reflection and string helpers that read and write bean properties and fields, read
 * annotation values, create instances and arrays, and test for emptiness. Member lookups walk the
 * class hierarchy and return null instead of throwing when nothing matches. The safe* methods make
 * a member accessible for the call, restore its flag afterwards, and rethrow as RuntimeException
 * only exceptions raised inside the invoked code or a wrong argument type. getFieldValue and
 * setFieldValue prefer accessor methods and fall back to the raw field.
 */
package com.ixlevik.xml.xparse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ObjectUtilities {

  protected ObjectUtilities() {
  }

  /**
   * Null-safe: two nulls are equal, and null never equals a non-null value.
   */
  public static <U> boolean equals(final U u1, final U u2) {
    return Objects.equals(u1, u2);
  }

  /**
   * Copies by serializing to bytes and reading them back, so every reachable object must be
   * Serializable; any failure yields null.
   */
  public static Serializable deepCopy(final Serializable obj) {
    if (obj == null)
      return null;
    Serializable ret = null;
    try {

      // Write the Object out to a byte array
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(obj);
      // Get a byte array of the object
      byte[] serializedImage = baos.toByteArray();

      // Make an input stream from the byte array and read
      // a copy of the object back in.
      ByteArrayInputStream bais = new ByteArrayInputStream(serializedImage);
      ObjectInputStream ois = new ObjectInputStream(bais);
      ret = (Serializable) ois.readObject();
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Finds only fields declared directly on cls; a missing or inaccessible field gives null.
   */
  public static Field getMember(final Class<?> cls, final String fieldName) {
    assert cls != null && fieldName != null;
    Field result = null;
    try {
      result = cls.getDeclaredField(fieldName);
    } catch (NoSuchFieldException | SecurityException e) {
    }

    return result;
  }

  /**
   * Walks from clazz up through its superclasses and stops at the first match or once a class is
   * no longer a subtype of superClass, which is Object when null. For example, with superClass
   * Base, a field declared only above Base is never found.
   */
  public static Field findMember(final Class<?> clazz, final String fieldName, final Class<?> superClass) {
    assert clazz != null && fieldName != null;

    Field field = null;
    Class<?> cls = clazz;
    final Class<?> lastCls = superClass != null ? superClass : Object.class;
    while (field == null && cls != null && lastCls.isAssignableFrom(cls)) {
      field = ObjectUtilities.getMember(cls, fieldName);
      if (field == null)
        cls = cls.getSuperclass();
    }
    return field;
  }

  /**
   * Tries getName(), then isName(), then the field itself. A getter that returns null also falls
   * through to the next step, so null means none of them produced a value.
   */
  public static Object getFieldValue(final Object obj, final String fieldName) {
    assert fieldName != null && obj != null;

    final Class<?> cls = obj.getClass();
    Method method = findMethod(cls, buildMethodName("get", fieldName), null);
    Object result = safeInvoke(method, obj);

    if (result == null) {
      method = findMethod(cls, buildMethodName("is", fieldName), null);
      result = safeInvoke(method, obj);
    }
    if (result == null) {
      final Field field = getMember(cls, fieldName);
      result = safeGet(field, obj);
    }

    return result;
  }

  // Sets the value of a field thru a field name and a field type
  public static void setFieldValue(final Object obj, final Object value, final String fieldName,
      final Class<?> fieldType) {
    assert fieldName != null && obj != null;
    final Class<?> cls = obj.getClass();
    // Looks for a setter taking exactly fieldType anywhere up the hierarchy. Without one, it
    // writes the field declared on the object's own class only and does nothing if that field is
    // absent.
    Method method = findMethod(cls, buildMethodName("set", fieldName), null, fieldType);
    if (method != null) {
      safeInvoke(method, obj, value);
    } else {
      final Field field = getMember(cls, fieldName);
      safeSet(field, obj, value);
    }
  }

  // Sets the value of a field through a Field
  public static void setFieldValue(final Object obj, final Object value, final Field field) {
    setFieldValue(obj, value, field.getName(), field.getType());
  }

  /**
   * Calls the annotation's element method named by key; an unknown key or any reflection failure
   * yields null, and the result is cast unchecked to the caller's type.
   */
  public static <U> U getAnnotationValue(final Annotation annotation, final String key) {
    assert annotation != null && key != null;
    Object result = null;
    try {
      final Class<? extends Annotation> annotationType = annotation.annotationType();
      final Method annotationMethod = annotationType.getMethod(key);
      result = annotationMethod.invoke(annotation);
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
        | InvocationTargetException e) {
    }
    return (U) result;
  }

  public static <T extends Annotation, U> U getAnnotationValue(final AnnotatedElement field,
      final Class<T> annotationClass, final String key) {
    assert annotationClass != null;
    U result = null;
    // Returns null when the element lacks the annotation.
    if (field.isAnnotationPresent(annotationClass)) {
      final T annotation = field.getAnnotation(annotationClass);
      result = getAnnotationValue(annotation, key);
    }
    return result;
  }

  public static Method getMethod(final Class<?> cls, final String methodName, final Class<?>... params) {
    assert cls != null && methodName != null;
    Method method = null;

    try {
      method = cls.getDeclaredMethod(methodName, params);
    } catch (NoSuchMethodException | SecurityException e) {
    }
    return method;
  }

  /**
   * Uses the same bounded hierarchy walk as findMember, matching exact parameter types.
   */
  public static Method findMethod(final Class<?> clazz, final String methodName, final Class<?> superClass,
      final Class<?>... params) {

    Class<?> cls = clazz;
    final Class<?> lastCls = superClass != null ? superClass : Object.class;
    Method method = null;

    while (method == null && cls != null && lastCls.isAssignableFrom(cls)) {
      method = getMethod(cls, methodName, params);
      if (method == null)
        cls = cls.getSuperclass();
    }

    return method;
  }

  public static boolean isEmpty(final String str) {
    return str == null || (str.isEmpty());
  }

  public static boolean isNotEmpty(final String str) {
    return !isEmpty(str);
  }

  // checks objects for null or empty - Strings, Collections, Arrays etc...
  public static boolean isEmpty(final Object field) {
    // Strings and collections are empty when they have no elements, and arrays when their length
    // is zero; every other non-null object counts as not empty.
    if (field == null)
      return true;
    if (field instanceof String)
      return isEmpty((String) field);
    if (field instanceof Collection)
      return ((Collection<?>) field).isEmpty();
    if (field.getClass().isArray())
      if (Array.getLength(field) == 0)
        return true;
      else
        return false;
    else
      return false;
  }

  public static boolean isNotEmpty(final Object field) {
    return !isEmpty(field);
  }

  /**
   * Any failure, including a null source or out-of-range indexes, returns an empty string.
   */
  public static String safeSubstring(final String source, final int beginIndex, final int endIndex) {
    try {
      return source.substring(beginIndex, endIndex);
    } catch (Exception e) {
      return "";
    }
  }

  public static String safeSubstring(final String source, final int beginIndex) {
    try {
      return source.substring(beginIndex);
    } catch (Exception e) {
      return "";
    }
  }

  public static String safeToString(final Object source) {
    if (source == null) {
      return "";
    }
    return source.toString();
  }

  /**
   * Returns null when the method or target is null, or when the call fails on arguments or access
   * after printing the stack trace. An exception thrown by the invoked method is rethrown wrapped
   * in RuntimeException.
   */
  public static Object safeInvoke(final Method method, final Object obj, final Object... args) {
    if (method == null || obj == null)
      return null;

    Object result = null;

    final boolean access = method.isAccessible();
    if (!access) {
      method.setAccessible(true);
    }

    try {
      result = method.invoke(obj, args);
    } catch (IllegalArgumentException iarge) {
      iarge.printStackTrace();
    } catch (IllegalAccessException iacce) {
      iacce.printStackTrace();
    } catch (InvocationTargetException ite) {
      throw new RuntimeException(ite.getTargetException());
    } finally {
      if (!access) {
        method.setAccessible(false);
      }
    }

    return result;
  }

  /**
   * Uses the no-argument constructor, private ones included, and gives null when there is none or
   * construction fails. An exception thrown by the constructor itself is rethrown wrapped.
   */
  public static <T> T safeNewInstance(final Class<T> cls) {
    if (cls == null)
      return null;

    Constructor<T> ctor = null;
    try {
      ctor = cls.getDeclaredConstructor();
    } catch (NoSuchMethodException e) {
      return null;
    }

    final boolean access = ctor.isAccessible();
    if (!access) {
      ctor.setAccessible(true);
    }
    T result = null;
    try {
      result = ctor.newInstance();
    } catch (InstantiationException ie) {
      ie.printStackTrace();
    } catch (IllegalAccessException iae) {
      iae.printStackTrace();
    } catch (IllegalArgumentException iarge) {
      iarge.printStackTrace();
    } catch (InvocationTargetException ite) {
      throw new RuntimeException(ite.getTargetException());
    } finally {
      if (!access) {
        ctor.setAccessible(access);
      }
    }
    return result;
  }

  /**
   * An access failure gives null; a target of the wrong type becomes a RuntimeException carrying
   * only the message.
   */
  public static Object safeGet(final Field field, final Object obj) {
    if (field == null || obj == null)
      return null;

    Object result = null;

    final boolean access = field.isAccessible();
    if (!access) {
      field.setAccessible(true);
    }
    try {
      result = field.get(obj);
    } catch (IllegalAccessException e) {
    } catch (IllegalArgumentException ia) {
      throw new RuntimeException(ia.getMessage());
    } finally {
      if (!access) {
        field.setAccessible(false);
      }
    }
    return result;
  }

  /**
   * An access failure is ignored; a wrong target or value type becomes a RuntimeException carrying
   * only the message.
   */
  public static void safeSet(final Field field, final Object obj, final Object value) {
    if (field == null || obj == null)
      return;

    final boolean access = field.isAccessible();
    if (!access) {
      field.setAccessible(true);
    }
    try {
      field.set(obj, value);
    } catch (IllegalAccessException e) {
    } catch (IllegalArgumentException ia) {
      throw new RuntimeException(ia.getMessage());
    } finally {
      if (!access) {
        field.setAccessible(false);
      }
    }
  }

  /**
   * Capitalises only the first letter, so ("get", "name") gives "getName"; an empty field name
   * fails the assertion or the substring.
   */
  public static String buildMethodName(final String prefix, final String fieldName) {
    assert prefix != null;
    assert fieldName != null && fieldName.length() >= 1;
    return new StringBuilder(String.valueOf(prefix)).append(fieldName.substring(0, 1).toUpperCase()).append(fieldName.substring(1))
        .toString();
  }

  /**
   * Returns null instead of throwing when obj is null or not an instance of type.
   */
  public static <T> T safeCast(final Object obj, final Class<T> type) {
    assert type != null;
    if (obj == null)
      return null;
    try {
      if (type.isInstance(obj))
        return (T) obj;
    } catch (Exception e) {
    }

    return null;
  }

  public static <T> T[] newArrayInstance(final Class<T> cls, final int length) {
    return (T[]) Array.newInstance(cls, length);
  }

  /**
   * True only for Iterable fields whose first type argument is a class assignable to cls. For
   * example, a List<String> field matches CharSequence, while a raw List or a List<?> does not.
   */
  public static <T> boolean isFieldCollectionOfType(final Field field, final Class<T> cls) {
    assert cls != null && field != null;

    Class<?> paramClass;
    final Class<?> fieldType = field.getType();
    if (Iterable.class.isAssignableFrom(fieldType)) {
      paramClass = getTypeArgument(field, 0);
      if (paramClass != null && cls.isAssignableFrom(paramClass))
        return true;
    }
    return false;
  }

  /**
   * Returns null for a non-parameterized field, an index out of range, or an argument that is a
   * wildcard, type variable or nested parameterized type.
   */
  public static Class<?> getTypeArgument(final Field field, final int index) {
    ParameterizedType ptype = null;
    Type type = null;
    try {
      ptype = (ParameterizedType) field.getGenericType();
      type = ptype.getActualTypeArguments()[index];
    } catch (Exception e) {
    }

    if (type != null && type instanceof Class<?>)
      return (Class<?>) type;
    else
      return null;
  }

  /**
   * Checks only fields declared on cls itself, not inherited ones.
   */
  public static <T extends Annotation> List<Field> getAnnotatedFields(final Class<?> cls, final Class<T> annClass) {
    assert cls != null && annClass != null;

    final Field[] declaredFields = cls.getDeclaredFields();
    if (declaredFields == null || declaredFields.length == 0)
      return Collections.emptyList();

    final ArrayList<Field> fields = new ArrayList<>(declaredFields.length);
    for (final Field field : declaredFields) {
      if (field.isAnnotationPresent(annClass)) {
        fields.add(field);
      }
    }
    return fields;
  }

  /**
   * Drops each character that is not valid in a Java identifier at its position. For example,
   * "1st-name" gives "stname"; when the first character is dropped, firstUpperCase has no effect
   * on the next one.
   */
  public static String toJavaIdentifier(final String str, final boolean firstUpperCase) {
    if (str == null) return null;
    final StringBuilder res = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      final char ch = str.charAt(i);

      if (i > 0) {
        if (Character.isJavaIdentifierPart(ch))
          res.append(ch);
      } else {
        if (Character.isJavaIdentifierStart(ch))
          res.append(firstUpperCase ? Character.toUpperCase(ch) : ch);
      }
    }
    return res.toString();
  }

  /**
   * A single character is lowercased, and a result with no lowercase letter, such as "URL", is
   * kept as it is. Otherwise only the first character is lowercased, so "UserName" gives
   * "userName". An input with no valid characters gives an empty string.
   */
  public static String toJavaVariable(final String str) {
    if (str == null) return null;
    final String result = toJavaIdentifier(str, false);
    if (result.length() == 1) return new StringBuilder().append(Character.toLowerCase(result.charAt(0))).toString();

    boolean allUppercase = true;
    for (int i = 0; i < result.length(); i++) {
      if (Character.isLowerCase(result.charAt(i))) {
        allUppercase = false;
        break;
      }
    }
    if (allUppercase)
      return result;
    else
      return new StringBuilder(String.valueOf(Character.toLowerCase(result.charAt(0)))).append(result.substring(1))
          .toString();
  }

}
