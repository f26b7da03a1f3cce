/*
 * Stores mail accounts in the APICRYPT_ACCOUNTS table through the DBMailUtility machinery and
 * tailors the accounts the parent loads for this kind of mailbox. getMailAccount takes each
 * account from the parent, tags it with type "apicrypt" and a special filter on the X-APICRYPT
 * header, and can force messages to stay on the server. Accounts built through createMailAccount
 * treat any message without that header as useless.
 */
package zenvizo.util;

import javax.mail.Message;

@ClassVersion(date="21/03/2023",reason="new")
public class ApicryptDbAccounts extends DBMailUtility {
	
	/**
	 * Applied in getMailAccount only when true; false leaves each account's own setting untouched.
	 */
	boolean leaveMessageOnServer;

	public ApicryptDbAccounts() {
		super();
	}
	
	
	public boolean isLeaveMessageOnServer() {
		return leaveMessageOnServer;
	}


	public void setLeaveMessageOnServer(boolean leaveMessageOnServer) {
		this.leaveMessageOnServer = leaveMessageOnServer;
	}


	/* (non-Javadoc)
	 * @see zenvizo.util.DBMailUtility#getTableName()
	 */
	@Override
	protected String getTableName() {
		return "APICRYPT_ACCOUNTS";
	}
	
	/* (non-Javadoc)
	 * @see zenvizo.util.DBMailUtility#getTableDescription()
	 */
	@Override
	protected String getTableDescription() {
		// Builds the table name followed by its column list, e.g. "APICRYPT_ACCOUNTS (UID
		// VARCHAR(16) PRIMARY KEY,...)".
		return new StringBuilder(
			getTableName()).append(" ").append(
			"(UID VARCHAR(16) PRIMARY KEY,EMAIL VARCHAR(256),USER_NAME VARCHAR(64),PASSWD VARCHAR(64)," +
			"HOST VARCHAR(128),PORT NUMERIC(5),PROTO VARCHAR(4),MBOX VARCHAR(20),ACTIVE CHAR(1),SECURE_CNX CHAR(3),TRACE_MODE CHAR(1))"
		).toString();
	}
	
	/**
	 * returns the accounts of the parent, marked as apicrypt accounts filtered on the X-APICRYPT header
	 * @return the mail accounts
	 * @throws Exception
	 */
	@Override
	public MailAccount [] getMailAccount() throws Exception{
		MailAccount[] ma = super.getMailAccount();
		// A null array from the parent is returned as is.
		if (ma != null){
			for (int i = 0; i < ma.length; i++){
				if (isLeaveMessageOnServer())
					ma[i].setLeaveMessagesOnServer(true);
				ma[i].setType("apicrypt");
				ma[i].setSpecialFilter("header\tnot-null=X-APICRYPT");
			}
		}
		return ma;
	}
	
	
	@Override
	protected MailAccount createMailAccount() {
		return new MailAccount(){
			/* a message without X-APICRYPT header is useless */
			@Override
			public boolean isUseless(Message msg){				
				
				try{
					// A null or zero-length header array both mean the header is absent; an
					// exception from getHeader is swallowed and the message is kept as useful.
					String [] headers = msg.getHeader("X-APICRYPT");
					if (headers == null || headers.length == 0){
						return true;
					}
				}
				catch(Exception x){}
		
				return false;
			}
		};		
	}
}
