package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marque une m&#233;thode &#224; ne pas d&#233;crire (ObjectUtil.getPortDescription).
 */
@ClassVersion(date="15/12/2026", reason="new")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodInvisible {
}
