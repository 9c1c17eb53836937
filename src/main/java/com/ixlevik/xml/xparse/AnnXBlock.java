package com.ixlevik.xml.xparse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Annotation to mark a class as an XML block
 * <br>The classes that have this annotation represent a block in the XML document and their fields are marked
 * with the annotation {@link AnnXField}.<br>
 * Every block must have a name or a list of names that identify it as a root element in the XML structure.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface AnnXBlock {
    /**
     * 
     * @return The class that will be used as a target of this block processing.
     * <br> Default is {@code Exception.class}.
     */
    Class<?> targetClass() default Exception.class;

    /**
     * 
     * @return The array of nodes that identifies this block. 
     */
    String[] root();

    /**
     * 
     * @return The simple name of the target
     */
    String target() default "";
}
