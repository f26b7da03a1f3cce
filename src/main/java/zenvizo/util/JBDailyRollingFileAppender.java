package zenvizo.util;

import org.apache.log4j.DailyRollingFileAppender;

/**
 * Appender journalier choisi sous Windows : log4j's DailyRollingFileAppender under the project's name.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class JBDailyRollingFileAppender extends DailyRollingFileAppender {
}
