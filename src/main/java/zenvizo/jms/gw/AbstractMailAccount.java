/*
 * Abstract source of the mail accounts the mail gateway polls; subclasses return them and may
 * throw any exception while loading them.
 */
package zenvizo.jms.gw;

import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;

/**
 * Source des comptes mail relev&#233;s par la passerelle mail (plug-in) : la base de donn&#233;es, un
 * fichier...
 */
@ClassVersion(date="15/12/2026", reason="new")
public abstract class AbstractMailAccount {

	public abstract MailAccount[] getMailAccount() throws Exception;
}
