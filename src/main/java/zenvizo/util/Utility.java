package zenvizo.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Fonctions utilitaires de r&#233;flexion.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Utility {

	/**
	 * Vrai pour public static void main(String[]).
	 */
	public static boolean isMainMethod(Method m) {
		return "main".equals(m.getName()) && Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class
				&& m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == String[].class;
	}
}
