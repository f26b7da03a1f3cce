/*
 * Resolves the mail account for one side of a gateway once, in the constructor, by casting that
 * endpoint to MailEndpointDefinition; any other endpoint type throws ClassCastException.
 */
package zenvizo.jms.gw;

import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;

/**
 * Client mail d'une passerelle : le compte POP3/IMAP du point MailEndpointDefinition de lecture
 * (mode 1) ou d'&#233;criture (mode 2).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MailClient {
	private final MailAccount mailAccount;

	public MailClient(GatewayDefinition gw, int mode) {
		mailAccount = ((MailEndpointDefinition) gw.getEndpoint(mode)).getMailAccount();
	}

	public MailAccount getMailAccount() {
		return mailAccount;
	}
}
