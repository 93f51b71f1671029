package ru.torteza.keeper.annotation.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Описание поля для документации конфигурации; у полей-словарей отдельно описаны ключ и
 * значение, у списков - обязательный атрибут элемента.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface FieldDoc {

    String value() default "";

    String key() default "";

    String required() default "";
}
