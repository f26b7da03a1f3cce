/*
 * Subclass of MailAccount that adds no fields or methods besides its own serialVersionUID; all
 * behaviour comes from MailAccount.
 */
package zenvizo.jms.gw;

import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;

/**
 * Compte mail HPRIM.net (B2 Noemie) : a MailAccount whose loader sets type "b2" and the B2 filter.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class HpnetAccount extends MailAccount {
	private static final long serialVersionUID = 1L;
}
