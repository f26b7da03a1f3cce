/*
 * Endpoint holding a single MailAccount, the mailbox a gateway reads from or writes to; MailClient
 * fetches it through getMailAccount.
 */
package zenvizo.jms.gw;

import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;

/**
 * Bo&#238;te aux lettres (POP3/IMAP) d'une passerelle.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MailEndpointDefinition extends EndpointDefinition {
	private static final long serialVersionUID = 1L;
	private MailAccount mailAccount;

	public MailAccount getMailAccount() {
		return mailAccount;
	}

	public void setMailAccount(MailAccount mailAccount) {
		this.mailAccount = mailAccount;
	}
}
