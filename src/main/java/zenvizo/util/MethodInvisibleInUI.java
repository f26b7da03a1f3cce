package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marque une m&#233;thode &#224; ne pas montrer dans l'interface.
 */
@ClassVersion(date="15/12/2026", reason="new")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodInvisibleInUI {
}
