/*
 * Abstract serializable base with a fixed serialVersionUID; it adds no state or behaviour, so
 * subclasses define all their fields.
 */
package zenvizo.im.pojo;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * Base des pojos. XMLJava la cherche par son nom : pour un bean qui n'en h&#233;rite pas, une collection
 * est remplie dans celle que rend son getter.
 */
@ClassVersion(date="15/12/2026", reason="new")
public abstract class PojoBase implements Serializable {
	private static final long serialVersionUID = 1L;
}
