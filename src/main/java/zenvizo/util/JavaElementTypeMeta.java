/*
 * Runtime annotation on a method that gives, as text, the class name of a collection's elements
 * for code that reads it by reflection.
 */
package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sur le setter d'une collection : le nom de la classe de ses &#233;l&#233;ments.
 */
@ClassVersion(date="15/12/2026", reason="new")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavaElementTypeMeta {
	String value();
}
