/*
 * Callback contract for the SMTP server. A logger is handed in through setLog4j, then either
 * mailSent or mailNotSent is called for each message.
 */
package zenvizo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Traitement appel&#233; par le serveur SMTP apr&#232;s chaque remise d'un mail (mailSent) ou &#233;chec
 * (mailNotSent). mailProperties holds "from", "to", "message-id" and "subject".
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DeliveryProcessor {
	void setLog4j(Logger log4j);

	void mailSent(Properties notificationParameters, Properties mailProperties, ArrayList<String> rcptSent, HashMap<String, String> refusedRcpt);

	/**
	 * Called instead of mailSent when delivery failed, so it receives no list of recipients the
	 * mail was sent to.
	 */
	void mailNotSent(Properties notificationParameters, Properties mailProperties, HashMap<String, String> refusedRcpt);
}
