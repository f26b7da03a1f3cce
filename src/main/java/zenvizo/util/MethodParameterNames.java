/*
 * Runtime method annotation that gives the parameter names as one comma-separated string, read
 * back by reflection where parameter names are wanted.
 */
package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sur une m&#233;thode : les noms de ses param&#232;tres, s&#233;par&#233;s par des virgules (? pour un param&#232;tre sans nom).
 */
@ClassVersion(date="15/12/2026", reason="new")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodParameterNames {
	String value();
}
