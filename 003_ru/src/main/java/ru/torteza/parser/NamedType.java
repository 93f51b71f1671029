/*
 * Annotation for types that holds one string value and is kept at runtime, so it can be read
 * through reflection.
 */
package ru.torteza.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface NamedType {

    String value();

}
