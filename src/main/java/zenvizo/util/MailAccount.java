package zenvizo.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javax.mail.Message;
import javax.xml.bind.annotation.XmlRootElement;

import zenvizo.convert.JavaXML;

/**
 * MailAccount is an entity for storing mailAccount configuration
 */

@ClassVersion(date={"19/01/2010","30/10/2012","17/04/2013","28/09/2013","03/06/2015","07/08/2015","02/08/2018",
    "23/08/2018","10/01/2019","16/01/2019","06/09/2021","02/03/2022","10/08/2022", "28/11/2022", "26/01/2023"}
  ,reason={"manualPause",
  "proxy host+port + type",
  "disableListFile",
  "add postCommand + maildir URL",
  "toXml with no header",
  "startTls",
  "ignoreError",
  "setProto ignoreCase",
  "logDebug",
  "bug fixed : transient PrintWriter",
  "options",
  "maxMailToRead",
  "oauth2AccessToken + saslAuthorizationId",
  "usePlainAuth",
  "oauth2TenantId + oauth2ClientId + oauth2ClientSecret + authMecanism",
  })
@XmlRootElement(name = "MailAccount", namespace = "sw")
public class MailAccount implements Serializable {
  // Keep this value unchanged so previously serialized accounts can still be read.
  static final long serialVersionUID = -4132334319518737134L;
  
  String uid; //unique ID
  // This must stay one of pop3, imap or maildir in lowercase. setProto enforces that and toString
  // prints it as the URL scheme.
  String proto="pop3"; //limit to: pop3,imap,maildir (lowercase)
  String host; //IP / DNS / IPcidr ...
  // -1 means no explicit port, and the toString variants then omit the ":port" part.
  int port=-1;
  String user;
  String password; //non crypted
  String oauth2AccessToken;
  String saslAuthorizationId;
  
  String mbox="INBOX"; //IMAP only
  String email; //usually, email=user, but not always
  boolean enable;
  boolean delete; //true if delete mail after reading
  // This holds the last processing time of the account.
  long time; //Used to store last process Time of this account
  
  boolean leaveMessagesOnServer; //POP3
  boolean ssl; //ssl connexion
  boolean tls;
  boolean startTls;
  
  //IMAP only
  boolean  securedAuth; //IMAP only
  
  /** connection timeout */
  int timeout;
  
  /** use plain auth for IMAP protocol */
  boolean usePlainAuth;
  
  //javamail auth mecanism
  String authMecanism;
  
  //associated oauth2 credentials & tenant
  String oauth2TenantId;
  String oauth2ClientId;
  String oauth2ClientSecret;
    
  
  //debug level
  int debugLevel; 
  
  //account is paused ?
  boolean pause; 
  
  //associated sp4mwarsUser 
  String sp4mwarsUser; 
    
  //description ...
  String info; 
  
  //last error ...
  String lastError;
  
  //pollingTimeout
  long pollingTimeout;

  //WebmailMode
  boolean webmailMode; 

  //domain-id
  String domainId; 
  
  //Manual pause
  boolean manualPause;
  
  //Useless mail deletion
  boolean deleteUselessMail;
  
  //Special filter
  String specialFilter;
  
  //Use JB POP client instead of JavaMail client
  boolean useJBPopClient;
  
  //Proxy settings
  String proxyHost;
  // This is compared in equals, with 0 as the default when no proxy port is set.
  int proxyPort;
  
  //Type of proxy
  String type;
  
  //disable mail lists
  boolean disableListFile;
  
  //specific SSL Socket factory (if needed)
  String sslSocketFactory;
  
  //command run after a mail is processed
  String postCommand;
  
  //URL for maildir
  String maildirUrl;
  
  //mail debug (imap,imaps,pop3,pop3s)
  boolean enableMailDebug;
  
  //customer domain
  String customerDomain;
  
  //sshDomainProxy
  String sshDomainProxy;
  
  //ignore error (eg. SSL error, else...)
  boolean ignoreError;
  
  //deleteOnErrorIgnored
  boolean deleteOnErrorIgnored;
  
  //options
  String options;
  
  //maxMailToRead
  int maxMailToRead;
  
  
  //debug output writer
  transient PrintWriter debugWriter;
  
  //enables logDebug output
  boolean debug;
  
  /**
   * setDebugWriter
   * @param debugWriter PrintWriter
   */
  public void setDebugWriter(PrintWriter debugWriter) { this.debugWriter=debugWriter; }
  
  
  /**
   * setDebug
   * @param debug boolean
   */
  public void setDebug(boolean debug) { this.debug=debug; }
  
  
  //--------------------------------------------------------------------------------------------
  
 
  /** default constructor */
  public MailAccount() {
  }
    
  public String getUid() { return uid; }
  public void setUid(String value) { uid=value; }
  
  public String getUser() { return user; }
  public void setUser(String value) { user=value; }
  
  public String getPassword() { return password; }
  public void setPassword(String value) { password=value; }

  public String getOauth2AccessToken() { return oauth2AccessToken; }
  public void setOauth2AccessToken(String oauth2AccessToken) { this.oauth2AccessToken=oauth2AccessToken; }
  
  public String getSaslAuthorizationId() { return saslAuthorizationId; }
  public void setSaslAuthorizationId(String saslAuthorizationId) { this.saslAuthorizationId=saslAuthorizationId; }
  
  public String getHost() { return host; }
  public void setHost(String value) { host=value; }
  
  public String getEmail() { return email; }
  public void setEmail(String value) { email=value; }
  
  public int getPort() { return port; }
  public void setPort(int value) { port=value; }
  
  public boolean getEnable() { return enable; }
  public void setEnable(boolean value) { enable=value; }

  public boolean getDelete() { return delete; }
  public void setDelete(boolean value) { delete=value; }
  
  public long getTime() { return time; }
  public void setTime(long value) { time=value; }

  // Only pop3, imap and maildir are accepted, in any letter case, and they are stored lowercase.
  // Null or any other value is silently ignored, so proto keeps its previous value, "pop3" by
  // default.
  public void setProto(String value) { if ("pop3".equalsIgnoreCase(value)||"imap".equalsIgnoreCase(value)||"maildir".equalsIgnoreCase(value)) { proto=value.toLowerCase(); } }
  public String getProto() { return proto; }
  
  public String getMbox() { return mbox; }
  // Null or empty values are ignored, so mbox is never null or empty through this setter and keeps
  // "INBOX" by default.
  public void setMbox(String value) { if (value!=null && value.length()>0) { mbox=value; } }
  
  public boolean isUsePlainAuth() { return usePlainAuth; }
  public void setUsePlainAuth(boolean usePlainAuth) { this.usePlainAuth=usePlainAuth; }

  //debug level
  public int getDebugLevel() { return debugLevel; }
  public void setDebugLevel(int value) { debugLevel=value; }
  
  //isPause
  public boolean isPause() { return pause; }
  public void setPause(boolean value) { pause=value; }
  
  //associated sp4mwarsUser
  public String getSp4mwarsUser() { return sp4mwarsUser; }
  public void setSp4mwarsUser(String value) { sp4mwarsUser=value; }
  

  //leaveMessageOnServer
  public boolean isLeaveMessagesOnServer() { return leaveMessagesOnServer; }
  public void setLeaveMessagesOnServer(boolean value) { leaveMessagesOnServer=value; }
  
  public boolean isSsl() { return ssl; }
  public void setSsl(boolean value) { ssl=value; }
  
  public boolean isSecuredAuth() { return securedAuth; }
  public void setSecuredAuth(boolean value) { securedAuth=value; }
  
  public boolean isTls() { return tls; }
  public void setTls(boolean value) { tls=value; }
  
  //description 
  public String getInfo() { return info; }
  public void setInfo(String value) { info=value; }
  
  //last error
  public String getLastError() { return lastError; }
  public void setLastError(String value) { lastError=value; }
  
  //pollingTimeout
  public long getPollingTimeout() { return pollingTimeout; }
  public void setPollingTimeout(long value) { pollingTimeout=value; }
  
  public int getTimeout() { return timeout; }
  public void setTimeout(int timeout) { this.timeout=timeout; }
  
  public boolean isIgnoreError() { return ignoreError; }
  public void setIgnoreError(boolean value) { ignoreError=value; }
  
  public boolean isDeleteOnErrorIgnored() { return deleteOnErrorIgnored; }
  public void setDeleteOnErrorIgnored(boolean value) { deleteOnErrorIgnored=value; }
  
  public int getMaxMailToRead() { return maxMailToRead; }
  public void setMaxMailToRead(int maxMailToRead) { this.maxMailToRead=maxMailToRead; }
  
  //--------------------------------------------------------------------------------------------
  
  
  /**
   * toString
   * @return String
   */
  public String toString() { 
  	StringBuilder sb=new StringBuilder();
    
  	if (email!=null) { sb.append(email).append(" : "); }
  	if (!StringUtility.isEmpty(maildirUrl)) { sb.append(maildirUrl); }
  	else {
      sb.append(proto);
      if (ssl) { sb.append("s"); }
      sb.append("://").append(user);
      if (securedAuth) { sb.append("(s)"); }
      if (tls) { sb.append("(tls)"); }
      // The password is masked with hidePassword, so this form can go into logs. toStringClear is
      // the variant that prints it as stored.
      if (password!=null) { sb.append(":").append(StringUtility.hidePassword(password)); }
      sb.append("@").append(host);
      if (port!=-1) { sb.append(":").append(port); }
  	}
  	// The mailbox is shown only when it differs from the default, e.g. "/Archive". Nothing is
  	// added for INBOX.
  	if (!"INBOX".equals(mbox)) { sb.append("/").append(mbox); }
    return sb.toString();
  }
  
  
  /**
   * toStringClear
   * @return String
   */
  public String toStringClear() { 
  	StringBuilder sb=new StringBuilder();
   
  	// Unlike toString(), maildirUrl is ignored here and startTls is shown.
  	if (email!=null) { sb.append(email).append(" : "); }
  	sb.append(proto);
  	if (ssl) { sb.append("s"); }
  	sb.append("://").append(user);
  	if (securedAuth) { sb.append("(s)"); }
  	if (tls) { sb.append("(tls)"); }
  	if (startTls) { sb.append("(startTls)"); }
  	
  	// The password is printed exactly as stored here, unlike toString().
  	if (password!=null) { sb.append(":").append(password); }
  	sb.append("@").append(host);
  	if (port!=-1) { sb.append(":").append(port); }
  	if (!"INBOX".equals(mbox)) { sb.append("/").append(mbox); }

    return sb.toString();
  }
  
  /**
   * toStringShort
   * @return String
   */
  public String toStringShort() { 
  	// Only proto, the ssl "s", user and host are printed, with no port, mailbox or credentials.
  	StringBuilder sb=new StringBuilder();
  	sb.append(proto);
  	if (ssl) { sb.append("s"); }
  	sb.append("://").append(user);
  	sb.append("@").append(host);
  	
    return sb.toString();
  }
  
  /**
   * toString
   * @param full boolean
   * @return String
   */
  public String toString(boolean full) { 
  	StringBuilder sb=new StringBuilder();
  	
  	if (full) {
  	  sb.append("uid=").append(uid); 
  	  sb.append(" debug=").append(debugLevel);
  	  sb.append(" pause=").append(pause);
  	  sb.append(" swu=").append(sp4mwarsUser);
  	  sb.append(" info=").append(info);
  	  sb.append(" lmos=").append(leaveMessagesOnServer);
  	  sb.append(" wmm=").append(webmailMode);
  	  sb.append(" lastError=").append(lastError);
  	  
  	  sb.append(" pto=").append(pollingTimeout);
  	  sb.append(" to=").append(timeout);
  	  sb.append(" dum=").append(deleteUselessMail);
  	  
  	  sb.append(" ssl=").append(ssl);
  	  sb.append(" startTls=").append(startTls);
  	  
  	  sb.append(" ignoreError=").append(ignoreError);
  	  sb.append(" maxMailToRead=").append(maxMailToRead);
  	  sb.append(" usePlainAuth=").append(usePlainAuth);
  	  sb.append(" deleteOnErrorIgnored=").append(deleteOnErrorIgnored);
  	  
  	  if (sslSocketFactory!=null) { sb.append(" sslSocketFactory=").append(sslSocketFactory); }
  	  if (domainId!=null) {  sb.append(" domain-id=").append(domainId); }
  	  if (postCommand!=null) {  sb.append(" postCommand=").append(postCommand); }
  	  if (customerDomain!=null) {  sb.append(" customerDomain=").append(customerDomain); }
  	  if (sshDomainProxy!=null) {  sb.append(" sshDomainProxy=").append(sshDomainProxy); }
  	  if (options!=null) {  sb.append(" options=").append(options); }
  	  
  	  // The token is masked like the password, so the full form can be logged.
  	  if (oauth2AccessToken!=null) { sb.append(" oauth2AccessToken=").append(StringUtility.hidePassword(oauth2AccessToken)); }
  	  if (saslAuthorizationId!=null) { sb.append(" saslAuthorizationId=").append(saslAuthorizationId); }
  	  if (authMecanism!=null) { sb.append(" authMecanism=").append(authMecanism); }
  	  if (oauth2TenantId!=null) { sb.append(" oauth2TenantId=").append(oauth2TenantId); }
  	  if (oauth2ClientId!=null) { sb.append(" oauth2ClientId=").append(oauth2ClientId); }
  	  // The client secret is masked the same way.
  	  if (oauth2ClientSecret!=null) { sb.append(" oauth2ClientSecret=").append(StringUtility.hidePassword(oauth2ClientSecret)); }
  	  
  	  // This separates the key=value list from the toString() text appended below.
  	  sb.append(" ");
  	}  	  	
  	
  	
    // Both forms end with the plain toString() text, so the full form only adds a prefix.
    sb.append(toString());
    return sb.toString();
  }  
  
  //---------------------------------------------------------------------------------------

  /**
   * toXml
   * @return String
   */
  public String toXml() {
    // Uses the converter's default format, unlike toXml(int, boolean), which sets indentation and
    // header options.
    return (String) new JavaXML().convert(this);
  }
  
  /**
   * toXml
   * @param indent int
   * @return String
   */
  public String toXml(int indent) { return toXml(indent, true); }
  
  /**
   * toXml
   * @param indent int
   * @param header boolean
   * @return String
   */
  public String toXml(int indent, boolean header) { 
    JavaXML xmlConv=new JavaXML(); 
    xmlConv.setFormat("allow-java-encodings=false");
    xmlConv.setFormat("class-comments=false");
    // The XML header is written unless it is explicitly disabled here. toXml(int) always keeps it.
    if (!header) { xmlConv.setFormat("xml-header=false"); }
    // The same value is used for the first-level offset and for each nesting step.
    xmlConv.setFormat("initial-indent="+indent);
    xmlConv.setFormat("indent="+indent);
    String s=(String) xmlConv.convert((Object)this); 
    
    // trim() drops the leading initial indent and any trailing newline, so callers can embed the
    // result directly.
    return s.trim();
  }
  
  // Only the host, port, credential, proxy type/port, command, domain, option and oauth2 settings
  // below decide equality. uid, proto, mbox, email, proxyHost and the boolean flags do not.
  public boolean equals(Object o) {
  	// Also returns false for null, because instanceof is false for null.
  	if (!(o instanceof MailAccount)) { return false; } 
    MailAccount ma=(MailAccount) o;
    
    //compare settings ...
    if (!isEqual(getHost(),ma.getHost())) { return false; }
    if (getPort()!=ma.getPort()) { return false; }
    if (!isEqual(getUser(),ma.getUser())) { return false; }
    if (!isEqual(getPassword(),ma.getPassword())) { return false; }

    if (!isEqual(getPassword(),ma.getPassword())) { return false; }
    if (!isEqual(getOauth2AccessToken(),ma.getOauth2AccessToken())) { return false; }
    if (!isEqual(getSaslAuthorizationId(),ma.getSaslAuthorizationId())) { return false; }
    
    if (getProxyPort()!=ma.getProxyPort()) { return false; }
    if (!isEqual(getType(),ma.getType())) { return false; }
    
    if (!isEqual(getPostCommand(),ma.getPostCommand())) { return false; }
    if (!isEqual(getCustomerDomain(),ma.getCustomerDomain())) { return false; }
    if (!isEqual(getSshDomainProxy(),ma.getSshDomainProxy())) { return false; }
    if (!isEqual(getOptions(),ma.getOptions())) { return false; }
    if (getMaxMailToRead()!=ma.getMaxMailToRead()) { return false; }
    
    if (!isEqual(getOauth2TenantId(),ma.getOauth2TenantId())) { return false; }
    if (!isEqual(getOauth2ClientId(),ma.getOauth2ClientId())) { return false; }
    if (!isEqual(getOauth2ClientSecret(),ma.getOauth2ClientSecret())) { return false; }
    if (!isEqual(getAuthMecanism(),ma.getAuthMecanism())) { return false; }
    
    return true;
  }

  // Built only from settings that equals compares, so equal accounts share a hash.
  public int hashCode() {
    return Objects.hash(host, port, user);
  }

  /** isEqual
   * @param first String 
   * @param second String 
   * @return boolean
   */
  private boolean isEqual(String first, String second) {
    // Two null strings count as equal, and null never equals a non-null string.
    if (first==null) { return second==null; }
    return first.equals(second);
  }


  //---------------------------------------------------------------
  
  /**
   * isWebmailMode
   * @return boolean
   */
  public boolean isWebmailMode() { return webmailMode; }
  
  /**
   * setWebmailMode
   * @param value boolean
   */
  public void setWebmailMode(boolean value) { webmailMode=value; }
  
  //--------------------------------------------------------------
  
  /** getDomainId
   * @return String
   */
  public String getDomainId() {
    return domainId;
  }


  /**
   * setDomainId
   * @param domainId String
   */
  public void setDomainId(String domainId) {
    this.domainId=domainId;
  }


  /**
   * isManualPause
   * @return boolean
   */
  public boolean isManualPause() {
    return manualPause;
  }


  /**
   * setManualPause
   * @param manualPause boolean
   */
  public void setManualPause(boolean manualPause) {
    this.manualPause=manualPause;
  }
  
  
  //--------------------------------------------------------------
  // deleteUseless

  
  /**
   * isDeleteUselessMail
   * @return boolean
   */
  public boolean isDeleteUselessMail() {
    return deleteUselessMail;
  }

  /**
   * setDeleteUselessMail
   * @param deleteUselessMail boolean
   */
  public void setDeleteUselessMail(boolean deleteUselessMail) {
    this.deleteUselessMail=deleteUselessMail;
  }
  
  
  //--------------------------------------------
  
  /**
   * getSpecialFilter
   * @return String
   */
  public String getSpecialFilter() {
    return specialFilter;
  }
  
  /**
   * setSpecialFilter
   * @param specialFilter String
   */
  public void setSpecialFilter(String specialFilter) {
    this.specialFilter=specialFilter;
  }
  
  
  //-----------------------------------------------
  //Javamail or JBPop Client ...
  
  /**
   * isUseJBPopClient
   * @return boolean
   */
  public boolean isUseJBPopClient() {
    return useJBPopClient;
  }
  
  /**
   * setUseJBPopClient
   * @param useJBPopClient boolean
   */
  public void setUseJBPopClient(boolean useJBPopClient) {
    this.useJBPopClient=useJBPopClient;
  }
  
  
  //----------------------------------------------
  /**
   * isUseless - always false
   * @param msg Message
   * @return boolean
   */
  public boolean isUseless(Message msg) {
  	// This always returns false, whatever the message, including null.
  	return false;
  }

  
  //---------------------------------------------------------------------
  
  /**
   * getProxyHost
   * @return String
   */
  public String getProxyHost() {
    return proxyHost;
  }
  
  /**
   * setProxyHost
   * @param proxyHost String
   */
  public void setProxyHost(String proxyHost) {
    this.proxyHost=proxyHost;
  }
  
  /**
   * getProxyPort
   * @return int
   */
  public int getProxyPort() {
    return proxyPort;
  }
  
  /**
   * setProxyPort
   * @param proxyPort int
   */
  public void setProxyPort(int proxyPort) {
    this.proxyPort=proxyPort;
  }
  
  /**
   * getType
   * @return String
   */
  public String getType() {
    return type;
  }
  
  /**
   * setType
   * @param type String
   */
  public void setType(String type) {
    this.type=type;
  }
  
  
  //---------------------------------------------------------------------

  /**
   * isDisableListFile
   * @return boolean
   */
  public boolean isDisableListFile() {
    return disableListFile;
  }
  
  /**
   * setDisableListFile
   * @param disableListFile boolean
   */
  public void setDisableListFile(boolean disableListFile) {
    this.disableListFile=disableListFile;
  }
  
  //---------------------------------------------------------------------

  /**
   * getSslSocketFactory
   * @return String
   */
  public String getSslSocketFactory() {
    return sslSocketFactory;
  }
  
  /**
   * setSslSocketFactory
   * @param sslSocketFactory String
   */
  public void setSslSocketFactory(String sslSocketFactory) {
    this.sslSocketFactory=sslSocketFactory;
  }
  
  
  //---------------------------------------------------------------------

  /**
   * setPostCommand
   * @param value String
   */
  public void setPostCommand(String value) { postCommand=value; }
  
  /**
   * getPostCommand
   * @return String
   */
  public String getPostCommand() { return postCommand; }
  
  //---------------------------------------------------------------------

  /**
   * getMaildirUrl
   * @return String
   */
  public String getMaildirUrl() {
    return maildirUrl;
  }

  /**
   * setMaildirUrl
   * @param maildirUrl String
   */
  public void setMaildirUrl(String maildirUrl) {
    this.maildirUrl=maildirUrl;
  }
  
  
  //----------------------------------------------------------------------
  
  
  /**
   * Getter inclass enableMailDebug.
   * @return the enableMailDebug
   */
  public boolean isEnableMailDebug() {
    return enableMailDebug;
  }


  /**
   * Setter inclass enableMailDebug.
   * @param enableMailDebug the enableMailDebug to set
   */
  public void setEnableMailDebug(boolean enableMailDebug) {
    this.enableMailDebug=enableMailDebug;
  }
  
  
  
  //---------------------------------------------------------------------
  
  /** getCustomerDomain
   * @return String
   */
  public String getCustomerDomain() {
    return customerDomain;
  }


  /**
   * setCustomerDomain
   * @param customerDomain String
   */
  public void setCustomerDomain(String customerDomain) {
    this.customerDomain=customerDomain;
  }
  

  //---------------------------------------------------------------------
  
  /**
   * Getter inclass sshDomainProxy.
   * @return the sshDomainProxy
   */
  public String getSshDomainProxy() {
    return sshDomainProxy;
  }


  
  /**
   * Setter inclass sshDomainProxy.
   * @param sshDomainProxy the sshDomainProxy to set
   */
  public void setSshDomainProxy(String sshDomainProxy) {
    this.sshDomainProxy=sshDomainProxy;
  }


  //---------------------
  
  /**
   * isStartTls
   * @return boolean
   */
  public boolean isStartTls() {
    return startTls;
  }


  
  /** setStartTls
   * @param startTls boolean
   */
  public void setStartTls(boolean startTls) {
    this.startTls=startTls;
  }


  
  /**
   * Getter inclass options.
   * @return the options
   */
  public String getOptions() {
    return options;
  }


  
  /**
   * Setter inclass options.
   * @param options the options to set
   */
  public void setOptions(String options) {
    this.options=options;
  }




  /** 
   * getAuthMecanism
   * @return String
   */
  public String getAuthMecanism() {
    return authMecanism;
  }




  /**
   * setAuthMecanism
   * @param authMecanism String
   */
  public void setAuthMecanism(String authMecanism) {
    this.authMecanism=authMecanism;
  }
  
  
  //oauth2TenantId + oauth2ClientId + oauth2ClientSecret
  
  /**
   * @return the oauth2TenantId
   */
  public String getOauth2TenantId() {
    return oauth2TenantId;
  }




  /**
   * @param oauth2TenantId the oauth2TenantId to set
   */
  public void setOauth2TenantId(String oauth2TenantId) {
    this.oauth2TenantId=oauth2TenantId;
  }




  /**
   * @return the oauth2ClientId
   */
  public String getOauth2ClientId() {
    return oauth2ClientId;
  }




  /**
   * @param oauth2ClientId the oauth2ClientId to set
   */
  public void setOauth2ClientId(String oauth2ClientId) {
    this.oauth2ClientId=oauth2ClientId;
  }




  /**
   * @return the oauth2ClientSecret
   */
  public String getOauth2ClientSecret() {
    return oauth2ClientSecret;
  }




  /**
   * @param oauth2ClientSecret the oauth2ClientSecret to set
   */
  public void setOauth2ClientSecret(String oauth2ClientSecret) {
    this.oauth2ClientSecret=oauth2ClientSecret;
  }
  

  //---------------------------------------------------------------------------
  
  /** logDebug
   * @param msg String
   */
  protected void logDebug(String msg) { logDebug(msg,null); }
  

  static SimpleDateFormat dbgsdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  
  /**
   * logDebug
   * @param msg String
   * @param t Throwable
   */
  protected void logDebug(String msg, Throwable t) {
    // Returns before any stack trace is built, so logging costs almost nothing while debug is
    // false.
    if (!debug) { return; }
    // debugWriter is transient, so it is null after deserialization or before any setDebugWriter
    // call. It is then created here on System.err with autoflush on, and later calls reuse it.
    if (debugWriter==null) { debugWriter=new PrintWriter(System.err, true); }  
    
    //Call trace
    String line="";
    // Only the exact value "true" turns off the call-site capture. If the property is absent or
    // has any other value, the file:line prefix is built from a fresh stack trace on every call.
    if (!"true".equals(System.getProperty("IGNORE_MAILGW_DEBUG_LINE"))) {
	    try {
	      Exception stack= new Exception();
	      StackTraceElement[] se=stack.getStackTrace();
	      // Frame 0 is this method and frame 1 is its direct caller. When t is null the call
	      // usually comes through the one-argument overload, so frame 2 is taken to skip that
	      // extra frame and report the real caller. With a Throwable, frame 1 is used.
	      if (t==null && se.length>2) { line=" - ("+se[2].getFileName()+":"+se[2].getLineNumber()+") - "; }
	      else if (se.length>1) { line=" - ("+se[1].getFileName()+":"+se[1].getLineNumber()+") - "; }
	    }
	    catch(Exception e) { }
    }
   
    //connector standalone : no datetime
    if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))) {
      // Unless the standalone property is exactly "true", each line starts with a timestamp and
      // the thread name. In standalone mode the line starts with "=> " instead.
      debugWriter.print(dbgsdf.format(new Date())+" - ["+Thread.currentThread().getName()+"] "+line);
	  }
    else { debugWriter.print("=> "+line); }
	  
	  debugWriter.println(msg);
	  
	  // The stack trace goes to the same writer, right after the message line.
	  if (t!=null) { t.printStackTrace(debugWriter); }
  }
  

}
