/*
 * Runtime method annotation that names a method's return value, read by reflection alongside
 * MethodParameterNames.
 */
package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sur une m&#233;thode : le nom de sa valeur de retour.
 */
@ClassVersion(date="15/12/2026", reason="new")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodReturnName {
	String value();
}
