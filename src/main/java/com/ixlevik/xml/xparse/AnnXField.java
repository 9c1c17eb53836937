package com.ixlevik.xml.xparse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* This annotation is used to mark a field from the block that should be directly
* bound to a field or simple property.
*/
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface AnnXField {

  /** Marker value for an empty tag. */
  public static final String ANNV_EMPTY_TAG = "emptyTag";

  /**
   * @return The path of the XML node that contains the value of the field.
   */
  String[] path();

  /** @return attribute to take the value from. Default is empty when it should be taken directly as an element value.
   *
   */
  String attr() default "";

  /**
   * @return if the value should be mapped on particular field type.
   */
  String type() default "";

  /** Simple name or comma separated names for the block that this field belongs to.
   */
  String target() default "";

  /**
   * @return <code>true</code> if the value is required.
   */
  boolean mandatory() default false;

  /**
   * @return <code>true</code> if the value is allowed to be split in parts on several fields
   */
  boolean splittable() default false;

  /**
   * @return <code>true</code> if a counter is needed on the field.
   * The start value is defined via counterStartIndex.
   */
  boolean counter() default false;

  /**
   * Gives the start index for the field if marked as counter
   * <br>Default is 1
   */
  int counterStartIndex() default 1;

  /**
   * This is a list of flags that are used to identify every marked counter.
   */
  boolean[] counterIndicators() default {};

}
