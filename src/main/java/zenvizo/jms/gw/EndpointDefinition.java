/*
 * Serializable root type for gateway endpoints with no state of its own; clients cast it to the
 * subclass they expect, and a mismatch throws ClassCastException.
 */
package zenvizo.jms.gw;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * Point d'entr&#233;e ou de sortie d'une passerelle ; la sous-classe dit son type (file, FTP, SMB, mail).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class EndpointDefinition implements Serializable {
	private static final long serialVersionUID = 1L;
}
