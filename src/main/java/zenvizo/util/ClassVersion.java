/*
 * Runtime-visible annotation on a type that lists its change dates and their reasons;
 * ClassVersionBean counts the dates as a version number.
 */
package zenvizo.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Historique des modifications d'une classe : dates et raisons, lisibles &#224; l'ex&#233;cution.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassVersion {
	/**
	 * One entry per change; the number of entries is the version.
	 */
	String[] date();
	String[] reason() default {};
}
