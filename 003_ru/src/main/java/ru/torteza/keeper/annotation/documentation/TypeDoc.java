/*
 * Runtime annotation holding the description text of a type for the configuration documentation;
 * unlike FieldDoc, its value has no default and must be given.
 */
package ru.torteza.keeper.annotation.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Описание типа для документации конфигурации.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeDoc {

    String value();
}
