/*
 * PrivilegedAction that turns off access checks on the wrapped method when run. It returns null
 * because only that side effect matters.
 */
package zenvizo.util;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;

/**
 * Rend une m&#233;thode accessible (pour AccessController.doPrivileged).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MethAccessible implements PrivilegedAction<Object> {
	Method method;

	public MethAccessible(Method method) {
		this.method = method;
	}

	@Override
	public Object run() {
		method.setAccessible(true);
		return null;
	}
}
