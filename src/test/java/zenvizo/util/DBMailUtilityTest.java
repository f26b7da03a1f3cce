/*
 * Tests the database mail-account readers against one shared in-memory H2 database, whose URL is
 * set as the jdbc/user.url system property. Each reader creates its table when missing. So every
 * test first calls getMailAccount on the empty table, then inserts rows. Only rows with ACTIVE 1
 * come back; ciphered passwords are deciphered and SECURE_CNX sets the SSL or TLS flags.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.HpnetAccount;

class DBMailUtilityTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table a
	 * reader creates is still there for the inserts.
	 */
	static final String URL = "jdbc:h2:mem:mailaccounts;DB_CLOSE_DELAY=-1";

	@BeforeAll
	static void db() {
		System.setProperty("jdbc/user.url", URL);
	}

	static void insert(String table, String values) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "", ""); Statement st = c.createStatement()) {
			st.executeUpdate("insert into " + table + " (UID,EMAIL,USER_NAME,PASSWD,HOST,PORT,PROTO,MBOX,ACTIVE,SECURE_CNX,TRACE_MODE) values " + values);
		}
	}

	@Test
	void readsActiveAccountsAndDecryptsPasswords() throws Exception {
		assertNull(new DBMailUtility().getMailAccount(), "created empty table");
		insert("ZENVIZO_MAIL_ACCOUNTS", "('1','a@x.org','alice','plain','pop.x.org',995,'pop3','INBOX','1','ssl','1')");
		// A null PORT is accepted, and the tau security value must set both TLS and secured
		// authentication on this account.
		insert("ZENVIZO_MAIL_ACCOUNTS", "('2','b@x.org','bob','" + Cipher.crypt("WL", "WLhidden") + "','imap.x.org',null,'imap','INBOX','1','tau','0')");
		insert("ZENVIZO_MAIL_ACCOUNTS", "('3','c@x.org','carol','p','h',1,'pop3','INBOX','0',null,'0')");
		// The third row has ACTIVE 0, so only two accounts come back, in insertion order.
		MailAccount[] ma = new DBMailUtility().getMailAccount();
		assertEquals(2, ma.length);
		assertEquals("alice", ma[0].getUser());
		assertEquals("plain", ma[0].getPassword());
		assertEquals(995, ma[0].getPort());
		assertTrue(ma[0].isSsl());
		assertEquals(1, ma[0].getDebugLevel());
		assertEquals("hidden", ma[1].getPassword());
		assertTrue(ma[1].isTls() && ma[1].isSecuredAuth());

		// Round trip: toXml(2, true) writes the account and XMLJava rebuilds it, which must give
		// an equal object, host included.
		MailAccount back = (MailAccount) new XMLJava().convert(ma[0].toXml(2, true), new MailAccount());
		assertEquals(ma[0], back);
		assertEquals("pop.x.org", back.getHost());
	}

	@Test
	void apicryptAndNoemieAccounts() throws Exception {
		new ApicryptDbAccounts().getMailAccount();
		insert("APICRYPT_ACCOUNTS", "('1','a@apicrypt.org','a','p','pop.x.org',110,'pop3','INBOX','1',null,'0')");
		ApicryptDbAccounts apicrypt = new ApicryptDbAccounts();
		apicrypt.setLeaveMessageOnServer(true);
		MailAccount ma = apicrypt.getMailAccount()[0];
		assertEquals("apicrypt", ma.getType());
		assertTrue(ma.isLeaveMessagesOnServer());
		MimeMessage msg = new MimeMessage(Session.getInstance(new java.util.Properties()));
		// An apicrypt account counts a message as useless until it carries an X-APICRYPT header.
		assertTrue(ma.isUseless(msg));
		msg.setHeader("X-APICRYPT", "1");
		assertFalse(ma.isUseless(msg));

		new DBNoemieMail().getMailAccount();
		insert("NOEMIE_MAIL_ACCOUNTS", "('1','n@x.org','n','p','pop.x.org',110,'pop3','INBOX','1',null,'0')");
		MailAccount b2 = new DBNoemieMail().getMailAccount()[0];
		// DBNoemieMail builds HpnetAccount objects of type b2 from its own table.
		assertTrue(b2 instanceof HpnetAccount);
		assertEquals("b2", b2.getType());
	}
}
