/*
 * Base class of the hub's agent threads; subclasses supply connect, disconnect, the sender name
 * and the connection check, and write their own run loop. Configuration arrives as bean
 * properties, first through setProperties and again through configure from propFile. Each time the
 * same values are also applied to the object returned by getClient. The loops rely on shared
 * helpers here for the active time window, file stability, charset conversion, dated file names
 * and control files. reportError marks the start of an error spell and forwards an AgentError to
 * the parent hub, while resetInError ends the spell after a success.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;

/**
 * Agent du hub : thread qui traite un r&#233;pertoire (dirname) tous les pollingTimeout ms, dans sa plage
 * horaire active (activeTimeRange "HH:mm-HH:mm", vide = toujours). Ses propri&#233;t&#233;s sont des propri&#233;t&#233;s
 * de bean, lues dans la configuration du hub ou dans propFile (et donn&#233;es aussi &#224; son client). Les erreurs et avertissements sont
 * remis au hub, qui les notifie au postmaster apr&#232;s errorDelay si l'agent est toujours en erreur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public abstract class AbstractAgent extends Thread {
	/**
	 * Shared transaction log for every agent: received and sent files, errors and warnings.
	 */
	protected static Logger logtx = Logger.getLogger("jeebox-hub");
	/**
	 * Captures the date format between the braces of %d{...}; the format itself cannot contain
	 * '}'.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("%d\\{([^}]*)\\}");

	protected JeeboxHub parent;
	protected boolean initialized;
	protected boolean disabled;
	/**
	 * volatile, so a change made from another thread is seen by the loop that tests it.
	 */
	protected volatile boolean running;
	protected boolean once;
	protected boolean test;
	protected boolean logInactivity;
	protected boolean debug;
	protected boolean verbose;
	protected String dirname;
	protected String fileExtractor;
	protected String controlFile;
	protected String propFile;
	protected File directory;
	/**
	 * Sleep between polling rounds, in ms (10 s by default).
	 */
	protected long pollingTimeout = 10000;
	protected Pattern[] patterns;
	protected ClassFilter[] classFilter;
	protected LinkExtractor linkExtractor;
	protected MessageProcessor[] messageToProcess;
	private String sortOrder;
	private String activeTimeRange;
	private String afterTransfert;
	private String fromCharset;
	private String toCharset;
	private int jamWarningPoint;
	/**
	 * Default 1 s of no modification before a file counts as complete; replaced by setStableDelay.
	 */
	private long stableDelay = 1000;
	/**
	 * Default 10 min; sent with every AgentError as its interval.
	 */
	private long errorDelay = 600000;
	/**
	 * Set by reportError and cleared by resetInError; timeError keeps the time of the first error
	 * of the current spell.
	 */
	private boolean inError;
	private long timeError;

	public abstract void connect() throws IOException;

	public abstract void disconnect();

	public abstract String getSenderName();

	public abstract String checkConnection();

	/**
	 * Relit propFile, s'il est d&#233;fini, dans les propri&#233;t&#233;s de l'agent.
	 */
	public void configure() {
		if (!StringUtility.isEmpty(propFile)) {
			// The propFile name is expanded with parseSystemProperty and then applied to the agent
			// and then to its client, so both get the same keys.
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
			if (getClient() != null) BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), getClient(), false);
		}
	}

	/**
	 * Client (Ftp, Http...) qui re&#231;oit aussi les propri&#233;t&#233;s de l'agent ; aucun par d&#233;faut.
	 */
	protected Object getClient() {
		// Agents that wrap a protocol client return it here, so the same configuration keys also
		// set the client's bean properties.
		return null;
	}

	public boolean initialize() {
		return true;
	}

	public void setProperties(Properties p) {
		BeanProperties.setProperties(p, this, false);
		if (getClient() != null) BeanProperties.setProperties(p, getClient(), false);
	}

	public void setParent(JeeboxHub parent) {
		this.parent = parent;
	}

	public void setPropFile(String propFile) {
		this.propFile = propFile;
	}

	public void setDirname(String dirname) {
		this.dirname = dirname;
	}

	public String getDirname() {
		return dirname;
	}

	/**
	 * Expressions r&#233;guli&#232;res des noms accept&#233;s, s&#233;par&#233;es par des virgules.
	 */
	public void setPatterns(String list) {
		// Each comma-separated item is trimmed and compiled; an empty list string gives one empty
		// pattern, which matches every name.
		String[] s = list.split(",");
		patterns = new Pattern[s.length];
		for (int i = 0; i < s.length; i++) patterns[i] = Pattern.compile(s[i].trim());
	}

	/**
	 * Classes ClassFilter, s&#233;par&#233;es par des virgules.
	 */
	public void setClassFilter(String list) throws Exception {
		classFilter = newInstances(list, ClassFilter.class).toArray(new ClassFilter[0]);
	}

	/**
	 * Classes MessageProcessor, s&#233;par&#233;es par des virgules.
	 */
	public void setMessageToProcess(String list) throws Exception {
		messageToProcess = newInstances(list, MessageProcessor.class).toArray(new MessageProcessor[0]);
	}

	/**
	 * Classe LinkExtractor des fichiers li&#233;s.
	 */
	public void setFileExtractor(String fileExtractor) throws Exception {
		this.fileExtractor = fileExtractor;
		// An empty value clears linkExtractor; otherwise only the first class named is built and
		// kept.
		linkExtractor = StringUtility.isEmpty(fileExtractor) ? null : newInstances(fileExtractor, LinkExtractor.class).get(0);
	}

	private static <T> ArrayList<T> newInstances(String list, Class<T> type) throws Exception {
		ArrayList<T> l = new ArrayList<T>();
		for (String name : list.split(",")) {
			// Items that StringUtility.isEmpty reports as empty are skipped; every other item is
			// trimmed, loaded, built through its no-argument constructor and cast to type. A class
			// that doesn't implement type fails the cast, and any failure reaches the setter's
			// caller.
			if (!StringUtility.isEmpty(name)) l.add(type.cast(Class.forName(name.trim()).getDeclaredConstructor().newInstance()));
		}
		return l;
	}

	public void setControlFile(String controlFile) {
		this.controlFile = controlFile;
	}

	public void setPollingTimeout(long pollingTimeout) {
		this.pollingTimeout = pollingTimeout;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getJamWarningPoint() {
		return jamWarningPoint;
	}

	public void setJamWarningPoint(int jamWarningPoint) {
		this.jamWarningPoint = jamWarningPoint;
	}

	public String getAfterTransfert() {
		return afterTransfert;
	}

	public void setAfterTransfert(String afterTransfert) {
		this.afterTransfert = afterTransfert;
	}

	public String getActiveTimeRange() {
		return activeTimeRange;
	}

	public void setActiveTimeRange(String activeTimeRange) {
		this.activeTimeRange = activeTimeRange;
	}

	public void setFromCharset(String fromCharset) {
		this.fromCharset = fromCharset;
	}

	public void setToCharset(String toCharset) {
		this.toCharset = toCharset;
	}

	/**
	 * Dur&#233;e ("60s", "10m"...) sans modification apr&#232;s laquelle un fichier est complet.
	 */
	public void setStableDelay(String delay) {
		// Kept in the units that DateUtil.getDuration returns and compared with millisecond
		// differences in isStable.
		this.stableDelay = DateUtil.getDuration(delay);
	}

	/**
	 * Dur&#233;e ("10m", "1h"...) d'erreur au-del&#224; de laquelle le postmaster est averti.
	 */
	public void setErrorDelay(String delay) {
		this.errorDelay = DateUtil.getDuration(delay);
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isOnce() {
		return once;
	}

	public void setOnce(boolean once) {
		this.once = once;
	}

	public boolean isTest() {
		return test;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void printDebug(String msg) {
		printDebug(msg, debug);
	}

	public void printDebug(String msg, boolean force) {
		// One line on standard error with a timestamp and the thread name; force prints it even
		// when debug is off.
		if (force || debug) System.err.println(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " [" + getName() + "] " + msg);
	}

	public void printDebug(String msg, Throwable t) {
		// Always printed whatever debug says, followed by the stack trace when a throwable is
		// given.
		printDebug(msg, true);
		if (t != null) t.printStackTrace();
	}

	/**
	 * Vrai hors plage horaire d&#233;finie, ou dans la plage "HH:mm-HH:mm" (qui peut passer minuit).
	 */
	public boolean isActive() {
		if (StringUtility.isEmpty(activeTimeRange)) return true;
		Calendar c = Calendar.getInstance();
		// Current time as minutes since midnight, the same scale as getRange.
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int[] r = getRange();
		// The start is inclusive and the end exclusive. "22:00-06:00" gives r = {1320, 360}; the
		// start is past the end, so the window wraps: 23:30 (1410) is active and 12:00 (720) is
		// not. Equal bounds such as "10:00-10:00" are never active.
		return r[0] <= r[1] ? (now >= r[0] && now < r[1]) : (now >= r[0] || now < r[1]);
	}

	private int[] getRange() {
		// Expects exactly two "HH:mm" parts; text in any other shape throws out of isActive or
		// getNextActiveTime.
		String[] s = activeTimeRange.trim().split("-");
		int[] r = new int[2];
		for (int i = 0; i < 2; i++) {
			String[] hm = s[i].trim().split(":");
			r[i] = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
		}
		return r;
	}

	public Date getNextActiveTime() {
		// With no range the agent is always active, so the next active time is now.
		if (StringUtility.isEmpty(activeTimeRange)) return new Date();
		int start = getRange()[0];
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, start / 60);
		c.set(Calendar.MINUTE, start % 60);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Once today's start has passed, the result moves to tomorrow, even while inside the
		// window: for "08:00-18:00" at 10:00 it gives tomorrow at 08:00.
		if (c.getTime().before(new Date())) c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	/**
	 * Un fichier est complet quand il n'a pas chang&#233; depuis stableDelay.
	 */
	public boolean isStable(File f) {
		// A file dated in the future gives a negative difference and stays unstable until its time
		// is reached.
		return System.currentTimeMillis() - f.lastModified() >= stableDelay;
	}

	/**
	 * R&#233;encode le fichier de fromCharset en toCharset, si les deux sont d&#233;finis.
	 */
	public void changeCharset(File f) throws IOException {
		if (StringUtility.isEmpty(fromCharset) || StringUtility.isEmpty(toCharset)) return;
		// The whole file is read into memory, decoded and re-encoded back in place; unless both
		// charsets are set, the file is left untouched.
		String s = new String(Files.readAllBytes(f.toPath()), Charset.forName(fromCharset));
		Files.write(f.toPath(), s.getBytes(Charset.forName(toCharset)));
	}

	/**
	 * Remplace les propri&#233;t&#233;s syst&#232;me ${name} et les dates %d{format} (SimpleDateFormat) du nom.
	 */
	public String computFileName(String name) {
		if (name == null) return null;
		// System properties are expanded first, then each %d{fmt} is replaced by the current time
		// formatted with fmt. quoteReplacement keeps any '$' or '\' in that text literal;
		// "out_%d{yyyyMMdd}.txt" gives out_ followed by the current year, month and day.
		Matcher m = DATE_PATTERN.matcher(StringUtility.parseSystemProperty(name));
		StringBuffer sb = new StringBuffer();
		while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(new SimpleDateFormat(m.group(1)).format(new Date())));
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Fichier de contr&#244;le qui accompagne f (nom sans extension + controlFile), s'il existe.
	 */
	public File getCtrlFile(File f) {
		if (StringUtility.isEmpty(controlFile)) return null;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// With controlFile ".ok", "data.txt" maps to "data.ok" in the same folder; a name such as
		// ".x" fails dot > 0 and keeps its whole name, giving ".x.ok".
		File ctrl = new File(f.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + controlFile);
		return ctrl.exists() ? ctrl : null;
	}

	public void logJdbc(String destination, String file) {
		if (parent != null) parent.logJdbc(destination, getName(), file);
	}

	public void reportError(String message, Throwable t) {
		logtx.warn(getSenderName() + " ERROR : " + message + (t != null ? " : " + t.getMessage() : ""));
		// Only the first error of a spell sets timeError, so repeated failures don't push its
		// start back.
		if (!inError) timeError = System.currentTimeMillis();
		inError = true;
		if (parent != null) parent.reportError(new AgentError(getName(), getSenderName(), message, t, errorDelay));
	}

	public void reportWarning(String message) {
		logtx.warn(getSenderName() + " WARNING : " + message);
		// Warnings go to the hub but leave inError and timeError unchanged.
		if (parent != null) parent.reportWarning(new AgentError(getName(), getSenderName(), message, null, errorDelay));
	}

	public void resetInError() {
		inError = false;
		// Clears the spell, so the next reportError starts a new one with a fresh timeError.
		timeError = 0;
	}

	public boolean isInError() {
		return inError;
	}

	public long getTimeError() {
		return timeError;
	}
}
