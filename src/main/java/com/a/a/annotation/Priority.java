/*
 * Attaches an integer priority to types, methods and constructors, kept in class files but hidden
 * from runtime reflection.
 */
package com.a.a.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.CLASS)
public @interface Priority
{
    int priority();
}
