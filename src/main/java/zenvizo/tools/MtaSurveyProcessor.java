/*
 * Records every accepted recipient of each sent mail as a row (timestamp, address, message id,
 * subject) in a database table, and runs a periodic timer that prunes rows older than a sliding
 * window and counts what is left. When that count exceeds maxSend, the timer builds an alert
 * naming the host and tries SMS through the overridable sendSms, then mail through a sender class
 * named in an options file, throttled by lastNotificationTime and notificationLimit. Bean setters
 * configure the instance. mailSent and startTimer both log through log4j, so setLog4j is expected
 * first. The table is created on first use, guarded by the static tableChecked flag.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import zenvizo.server.Manager;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.DeliveryProcessor;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.JBDailyRollingFileAppender;
import zenvizo.util.MailSender;
import zenvizo.util.StringUtility;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

@ClassVersion(date={"27/07/2021","20/04/2022"}, reason={"new","suppress mss package reference"})
public class MtaSurveyProcessor implements DeliveryProcessor {
	Logger log4j;
	// Formats only the time of day for the stats line, for example 14:05:09 prints as 14h05m09.
	SimpleDateFormat sdf=new SimpleDateFormat("HH'h'mm'm'ss");
	// Static, so once any instance has checked or created its table, no instance checks again,
	// whatever its tableName.
	static boolean tableChecked;
	// Column widths for messageid and subject match the truncation lengths used in mailSent.
	static final String tableDescr="cdate TIMESTAMP,mail varchar(256),messageid varchar(128),subject varchar(256)";
	// Null until the first alert mail succeeds, so the first alert is never throttled.
	protected Date lastNotificationTime;
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getJndiName() {
		return jndiName;
	}
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getDelay() {
		return delay;
	}
	public void setDelay(String delay) {
		this.delay = delay;
	}
	public int getMaxSend() {
		return maxSend;
	}
	public void setMaxSend(int maxSend) {
		this.maxSend = maxSend;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getNotificationLimit() {
		return notificationLimit;
	}
	public void setNotificationLimit(String notificationLimit) {
		this.notificationLimit = notificationLimit;
	}
	public String getLoggerName() {
		return loggerName;
	}
	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	// period is the window of rows kept and counted, delay is the timer interval; both are parsed
	// by DateUtil.getDuration.
	String tableName="ENVOIS_NOTIFICATIONS",jndiName="jdbc/work",period="1h",delay="5m";
	// The alert threshold; zero or a negative value disables the check.
	int maxSend=200;
	// email and mobile have no default, so without configuration an alert ends as a warning log
	// only.
	String email,mobile,notificationLimit="1h";
	String loggerName;
	boolean debug;
	@Override
	public void setLog4j(Logger log4j) {
		this.log4j=log4j;
	}
	@Override
	public void mailSent(Properties notificationParameters,Properties mailProperties,ArrayList<String> rcptSent, HashMap<String, String> refusedRcpt) {
		Connection conn=null;
		try {
			conn=Manager.getInstance().getConnection(jndiName);
			// The unlocked pre-check avoids taking the lock on every mail; checkTable checks the
			// flag again under the lock.
			if (!tableChecked) {
				checkTable(conn);
			}
			PreparedStatement ps=conn.prepareStatement("insert into "+tableName+" (cdate,mail,messageid,subject) values (?,?,?,?)");
			long now=System.currentTimeMillis();
			for (int i=0;i<rcptSent.size();i++) {
				ps.setTimestamp(1, new Timestamp(now));
				ps.setString(2, rcptSent.get(i));
				// Values are cut to the column widths, so a 300-character subject is stored as its
				// first 256 characters.
				ps.setString(3, StringUtility.truncate(mailProperties.getProperty("message-id"), 128));
				ps.setString(4, StringUtility.truncate(mailProperties.getProperty("subject"), 256));
				ps.executeUpdate();
			}
			ps.close();
		} catch (Exception e) {
			if (debug) log4j.error("mailSent for "+rcptSent, e);
		} finally {
			try {
				if (conn!=null) conn.close();
			} catch (Exception e2) {
			}
		}
	}

	@Override
	public void mailNotSent(Properties notificationParameters,Properties mailProperties,HashMap<String, String> refusedRcpt) {
		// ignore
	}

	// The table is created only when the metadata lookup returns no row. The commit makes the DDL
	// persist before inserts when auto-commit is off. The flag is set only after success, so an
	// exception leaves it false and the next mail retries.
	private synchronized void checkTable(Connection conn) throws SQLException {
		if (tableChecked) {
			return;
		}
		DatabaseMetaData dbmd=conn.getMetaData();
		ResultSet rs=dbmd.getTables(null,null,tableName,null);
		if (!rs.next()) {
			StringBuilder sb=new StringBuilder("create table if not exists ");
			sb.append(tableName).append(" (").append(tableDescr).append(");");
			Statement stmt=conn.createStatement();
			stmt.executeUpdate(sb.toString());
			stmt.close();
			if (!conn.getAutoCommit()) conn.commit();
		}
		rs.close();
		tableChecked=true;
	}

	public void startTimer() {
		// Without both durations nothing is scheduled.
		if (StringUtility.isEmpty(getDelay()) || StringUtility.isEmpty(getPeriod())) return;
		try {
			Timer timer=new Timer();
			TimerTask task=new TimerTask() {
				@Override
				public void run() {
					Connection conn=null;
					try {
						// Dynamic properties are read on every tick, so changes apply without a
						// restart.
						if ("true".equals(DynamicConfigProperties.getProperty("smtp.server.disable-delivery-processor"))) {
							return;
						}
						String period=getPeriod();
						if (DynamicConfigProperties.getProperty("smtp.server.delivery-processor-period")!=null) {
							period=DynamicConfigProperties.getProperty("smtp.server.delivery-processor-period");
						}
						boolean debug=isDebug();
						if (DynamicConfigProperties.getProperty("smtp.server.delivery-processor-debug")!=null) {
							debug= "true".equals(DynamicConfigProperties.getProperty("smtp.server.delivery-processor-debug"));
						}
						conn=Manager.getInstance().getConnection(jndiName);
						Calendar cal=Calendar.getInstance();
						// The cutoff is now minus the period in milliseconds; a period of 1h at
						// 14:00 gives 13:00.
						cal.add(Calendar.MILLISECOND, (int)DateUtil.getDuration(period)*-1);

						// Stats are logged before pruning, so the count and time range still
						// include rows about to be deleted.
						Logger l=getLoggerStat();
						if (l!=null) {
							PreparedStatement ps=conn.prepareStatement("select count(cdate) from "+tableName);
							ResultSet rs=ps.executeQuery();
							int nb=0;
							if (rs.next()) nb=rs.getInt(1);
							rs.close();
							if (nb>0) {
								String envoye="mail";
								String mail="envoyé";
								// Both words take a plural suffix when more than one row exists.
								if (nb>1) {
									mail+="s";
									envoye+="s";
								}
								String start="",end="";
								ps=conn.prepareStatement("select min(cdate) from "+tableName);
								rs=ps.executeQuery();
								if (rs.next()) {
									start=sdf.format(rs.getTimestamp(1));
								}
								rs.close();
								ps.close();
								ps=conn.prepareStatement("select max(cdate) from "+tableName);
								rs=ps.executeQuery();
								if (rs.next()) {
									end=sdf.format(rs.getTimestamp(1));
								}
								rs.close();
								ps.close();
								l.info(nb+" "+envoye+" "+mail+" entre "+start+" et "+end);
							}
						}

						// After this delete, the remaining count is the number of recipients
						// within the last period.
						PreparedStatement ps=conn.prepareStatement("delete from "+tableName+" where cdate<?");
						ps.setTimestamp(1, new Timestamp(cal.getTimeInMillis()));
						int ret=ps.executeUpdate();
						ps.close();

						if (debug && ret>0) log4j.debug("DBDeliveryProcessor: "+ret+" records deleted from "+tableName);

						ps=conn.prepareStatement("select count(cdate) from "+tableName);
						ResultSet rs=ps.executeQuery();
						int nb=0;
						if (rs.next()) {
							nb=rs.getInt(1);
						}
						rs.close();
						ps.close();
						if (debug && nb>0) {
							log4j.debug("DBDeliveryProcessor: "+nb+" records remaining in "+tableName);
						}

						// With maxSend 200, 250 remaining rows trigger the alert while exactly 200
						// do not.
						if (getMaxSend()>0 && nb>getMaxSend()) {
							// too much mail within time period : special notification
							log4j.warn("DBDeliveryProcessor: /!\\ "+nb+" sent / "+getMaxSend()+" max /!\\");
							boolean sent=false;
							String message="ATTENTION : "+nb+" mails ont été envoyés depuis "+period+"\n\nLe serveur MTA Zenvizo ";
							try {
								// Host name and address identify the server in the alert; a failed
								// lookup just leaves them out.
								String s=InetAddress.getLocalHost().getHostName();
								if (!StringUtility.isEmpty(s)) message+=s+" ";
								s=InetAddress.getLocalHost().getHostAddress();
								if (!StringUtility.isEmpty(s)) message+=s+" ";
							} catch (Exception e) {
								//ignore
							}
							message=message.trim();
							String mobile=getMobile();
							if (DynamicConfigProperties.getProperty("smtp.server.delivery-processor-sms")!=null) {
								mobile=DynamicConfigProperties.getProperty("smtp.server.delivery-processor-sms");
							}
							String email=getEmail();
							if (DynamicConfigProperties.getProperty("smtp.server.delivery-processor-email")!=null) {
								email=DynamicConfigProperties.getProperty("smtp.server.delivery-processor-email");
							}
							if (!"true".equals(DynamicConfigProperties.getProperty("smtp.server.disable-delivery-processor-notification"))) {
								// If the last alert plus notificationLimit is still in the future,
								// the tick ends here without the warning log; last alert at 13:10
								// with a 1h limit skips ticks until 14:10.
								if (lastNotificationTime!=null) {
									Date now=new Date();
									Calendar c=Calendar.getInstance();
									c.setTime(lastNotificationTime);
									c.add(Calendar.MILLISECOND, (int)DateUtil.getDuration(getNotificationLimit()));
									if (now.before(c.getTime())) {
										// dont send SMS and mail
										if (debug) log4j.debug("last notify was "+lastNotificationTime+" : cancel notification untill "+c.getTime());
										return;
									}
								}
								// SMS is tried first; the default sendSms returns false, so mail
								// is tried unless a subclass overrides it.
								if (!sent && !StringUtility.isEmpty(mobile)) {
									// 1. send SMS
									sent=sendSms(debug, log4j, mobile, message);
								}
								if (!sent && !StringUtility.isEmpty(email)) {
									try {
										// 2. if sms cant be sent - send mail
										File f=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}options.properties"));
										if (f.exists()) {
											Properties p=new Properties(); p.load(new FileReader(f));
											String otpSender=p.getProperty("otp.mail.provider");
											if (!StringUtility.isEmpty(otpSender)) {
												MailSender ms=(MailSender)BeanProperties.GetInitializedObject(otpSender);
												String resp=ms.sendMail(null, null, email, null, null, "Alerte : utilisation massive du MTA", message);
												// Only a successful mail starts the throttle window;
												// an SMS success does not set it.
												lastNotificationTime=new Date();
												sent=true;
												log4j.warn("DBDeliveryProcessor: mail sent to "+email+" - resp="+resp);
											}
										}
									} catch (Exception e) {
										if (debug) log4j.error("DBDeliveryProcessor send notification mail to "+email,e);
									}
								}
								// Reached when neither channel delivered the alert.
								if (!sent) {
									log4j.warn("DBDeliveryProcessor: notification disabled : message not sent : "+message.replace('\n', ' '));
								}
							} else {
								log4j.warn("DBDeliveryProcessor: notification disabled : message not sent : "+message.replace('\n', ' '));
							}
						}
					} catch (Exception e) {
						if (debug) log4j.error("DBDeliveryProcessor timer",e);
					} finally {
						try {
							if (conn!=null) conn.close();
						} catch (Exception e2) {
						}
					}
				}
			};
			// The first run comes 10 seconds after scheduling, then every delay; each call creates
			// its own Timer thread.
			timer.scheduleAtFixedRate(task, 10000, DateUtil.getDuration(getDelay()));
			log4j.info("TIMER DBDeliveryProcessor will be scheduled every "+getDelay());
		} catch (Exception e) {
			log4j.error("launching DBDeliveryProcessor timer",e);
		}
	}
	// Hook for subclasses to send the alert by SMS; returning true stops the mail attempt.
	protected boolean sendSms(boolean debug, Logger log4j, String mobile, String message) {
		// default : sms not send
		return false;
	}
	// Returns null when loggerName is empty. Otherwise the appender named after loggerName is
	// added only once, because later calls find it by name, and the log goes to logs/name/name.log
	// under the base directory.
	private Logger getLoggerStat() {
		if (StringUtility.isEmpty(getLoggerName())) return null;
		Logger logger = Logger.getLogger(getLoggerName());
		if (logger.getAppender(getLoggerName()) == null) {
			String loggerDir = "${zenvizo.base}${/}logs${/}" + getLoggerName() + "${/}";
			String logFilename = StringUtility.parseSystemProperty(loggerDir + getLoggerName() + ".log");
			File f = new File(logFilename);
			// Creates the per-logger directory so the appender can open the file.
			f.getParentFile().mkdirs();
			FileAppender o;
			try {
				// Windows uses JBDailyRollingFileAppender; any exception here, such as a missing
				// os.name, falls back to the standard appender.
				if (System.getProperty("os.name").toLowerCase().contains("windows")) {
					o = new JBDailyRollingFileAppender();
				} else {
					o = new DailyRollingFileAppender();
				}
			} catch (Exception e) {
				o = new DailyRollingFileAppender();
			}
			o.setName(getLoggerName());
			o.setFile(logFilename);
			o.setLayout(new PatternLayout("%d %-5p %m%n"));
			// Threshold and level at INFO let the stats info lines through.
			o.setThreshold(Level.INFO);
			o.setAppend(true);
			o.activateOptions();
			logger.addAppender(o);
			logger.setLevel(Level.INFO);
		}
		return logger;
	}
}
