/*
 * Asks a REST endpoint whether a mail account exists. The setters configure host, context path,
 * credentials, a replacement domain and debug logging. exists then builds an Http client and posts
 * {"account": address} as JSON. It keeps the HTTP code, the raw response and the parsed info in
 * fields that getCode, getResponse and getInfo read back. With no host set, the host comes from
 * the SmtpServer given to setCaller, so that call must come first.
 */
package zenvizo.tools;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailUtility;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

@ClassVersion(date= {"01/02/2022","16/02/2022","21/02/2022","02/03/2022"}, 
  reason={"new","add info","fd","code + response"})
/**
 * Appel du REST checkaccount (POST) pour vérifier si une adresse mail(account) existe.
 * Nécessite la librairie eclipsesource minimal-json.
 */
public class HttpAccountPlugin {

  SmtpServer parent;
  boolean debug;
  Logger log4j;
  String context="checkaccount";
  String host;
  boolean aac;
  String user;
  String password;
  // Domain that replaces or completes the account's domain in exists.
  String fd;
  // code, response and info hold the outcome of the latest exists call.
  int code;
  String response;
  JsonObject info;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public boolean isAac() {
    return aac;
  }

  public void setAac(boolean aac) {
    this.aac = aac;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setLog4j(Logger log4j) {
    this.log4j = log4j;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getFd() {
    return fd;
  }
  
  public void setFd(String fd) {
    this.fd = fd;
  }
  
  // Returns true only when the POST answers 200. Any exception, including a non-numeric proxy
  // port, yields false, with code and response taken from the client.
  public boolean exists(String username) {
    if ( !StringUtility.isEmpty(getFd())) {
      int at=username.indexOf('@');
      if ( at > 0 ) {
        String s=username.substring(0,at)+"@"+getFd();
        if ( isDebug())
          System.err.println("");
        username=s;
      } else {
        String s=username+"@"+getFd();
        if ( isDebug())
          System.err.println("");
        username=s;
      }
    }
    
    // The client's own debug output is silenced unless this plugin is in debug mode.
    Http http=new Http() {
      @Override
      protected void printDebug(String msg, Throwable e) {
        if ( !HttpAccountPlugin.this.isDebug()) return;
        super.printDebug(msg, e);
      }
    };
    
    try {
      // Proxy settings are read from system properties only when they are present.
      if ( System.getProperty("jeebox.proxy.type")!= null )
        http.setProxyType(System.getProperty("jeebox.proxy.type"));
      if ( System.getProperty("jeebox.proxy.host")!= null )
        http.setProxyHost(System.getProperty("jeebox.proxy.host"));
      if ( System.getProperty("jeebox.proxy.port")!= null )
        http.setProxyPort(Integer.parseInt(System.getProperty("jeebox.proxy.port")));
      if ( System.getProperty("jeebox.proxy.user")!= null )
        http.setProxyUser(System.getProperty("jeebox.proxy.user")); 
      if ( System.getProperty("jeebox.proxy.pass")!= null )
        http.setProxyPassword(System.getProperty("jeebox.proxy.pass"));
      http.setVerbose(isDebug());
      http.setLog4j(log4j);
      http.setOutputFile("+");
      http.setConfirm(false);
      http.setQuiet(true);
      http.setRawData(true);
      
      String host=getHost();
      if ( StringUtility.isEmpty(host) && parent!=null)
        host=parent.getMtaAgent().getSmtpHost();
      // A host starting with localhost uses plain HTTP. Any other host uses HTTPS restricted to
      // TLSv1.2 and SmtpServer's cipher suites, with certificate checks turned off when aac is
      // set.
      if (host!=null && host.startsWith("localhost")) {
        http.setUrl("http://" + host + "/" + context + "/");
      } else  {
        http.setUrl("https://"+host+"/"+context+"/");
        http.setEnabledProtocols("TLSv1.2");
        http.setEnabledCipherSuites(SmtpServer.mssanteCipherSuitesSemicolonSeparated);
        if ( isAac() )
          http.setIgnoreBadCertificate(true);
      }
      if ( !StringUtility.isEmpty(getUser()))
        http.setUser(getUser());
      if ( !StringUtility.isEmpty(getPassword())) {
        // If decrypting with the fixed key gives text carrying that same two-character prefix, the
        // rest becomes the password. Otherwise the stored value is sent as it is, including when
        // decryption throws.
        String pass=getPassword();
        try {
          String s=Cipher.decrypt("WL", pass);
          if ( s.startsWith("WL"))
            pass=s.substring(2);
        } catch (Exception e) {}
        http.setPassword(pass); 
      }
      
      if ( isDebug() ) {
        if (log4j!=null)
          log4j.debug("checking account '"+username+"' using "+http.getUrl());
        else
          System.err.println("checking account '"+username+"' using "+http.getUrl());
      }
      
      //  checkaccount
      http.setContentType("application/json");
      JsonObject json=new JsonObject();
      // The account value is the address that MailUtility extracts from the possibly rewritten
      // username.
      json.add("account", MailUtility.getEmailAddress(username));
      http.setJsonRawData(true);
      http.setInputByteArray(json.toString().getBytes("UTF-8"));
      http.post();
      response=http.getResponse();
      try {
        // Keeps the reply's info member. A reply that is not JSON, or has no info, leaves info as
        // it was.
        JsonObject jret=Json.parse(response).asObject();
        info=jret.get("info").asObject();
      } catch (Exception e) {}
     
      if ( isDebug() ) {
        if (log4j!=null)
          log4j.debug("http code="+http.getCode()+" resp="+http.getResponse());
        else
          System.err.println("http code="+http.getCode()+" resp="+http.getResponse());
      }
      code=http.getCode();
      return code==200;
    } catch (Exception e) {
      code=http.getCode();
      response=http.getResponse();
      try {
        // On failure the whole parsed error body becomes info, not just its info member.
        info=Json.parse(response).asObject();
      } catch (Exception ex) {
      }
      if ( isDebug() ) {
        if (log4j!=null) {
          log4j.debug("error http : code="+http.getCode()+" resp="+http.getResponse());
          log4j.error("ERROR exists using "+http,e);
        } else {
          System.err.println("error http : code="+http.getCode()+" resp="+http.getResponse());
          System.err.println("ERROR exists using "+http);
          e.printStackTrace();
        }
      }
    }
    return false;
  }
  
  public int getCode() {
    return code;
  }
  
  public String getResponse() {
    return response;
  }
  
  public JsonObject getInfo() { return info; }
  
  // Accepts only an SmtpServer, and any other type fails the cast.
  public void setCaller(Object caller) {
    parent=(SmtpServer)caller;
  }
  
  // Command-line check: -h, -u, -p and -e set host, user, password and address, then the result
  // and raw response are printed.
  public static void main(String[] args) throws Exception {
    String email=null;
    HttpAccountPlugin test=new HttpAccountPlugin();
    test.setUser("mssante");
    test.setPassword("PASSWORD_PLACEHOLDER");
    for (int i=0; i<args.length; i++ ) {
      if ( "-h".equals(args[i]) && i<args.length-1)
        test.setHost(args[++i]);
      else if ( "-u".equals(args[i]) && i<args.length-1)
        test.setUser(args[++i]);
      else if ( "-p".equals(args[i]) && i<args.length-1)
        test.setPassword(args[++i]);
      else if ( "-e".equals(args[i]) && i<args.length-1)
        email=args[++i];
    }
    
    boolean b=test.exists(email);
    System.out.println("return="+b);
    System.out.println(test.getResponse());
  }
}
