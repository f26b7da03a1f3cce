/*
 * Parses text as an ISO 8601 instant by trying progressively less precise forms. It returns a
 * java.util.Date, or null when no form fits, for example for 06/07/2018.
 */
package zenvizo.convert;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

import zenvizo.util.ClassVersion;

/**
 * Lit une date ISO 8601 : 2018-07-06T10:15:30.123+02:00, 2018-07-06T10:15:30 (heure locale) ou
 * 2018-07-06.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ISOTime {

	/** @return la Date, ou null si le texte n'est pas une date ISO */
	public Object convert(String val) {
		if (val == null)
			return null;
		val = val.trim();
		// The order matters. An offset form such as 2018-07-06T10:15:30Z is taken as it is, a
		// date-time without an offset falls back to the system zone, and a bare date becomes
		// midnight in that zone.
		try {
			return Date.from(OffsetDateTime.parse(val).toInstant());
		} catch (DateTimeParseException e) {
		}
		try {
			return Date.from(LocalDateTime.parse(val).atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
		}
		try {
			return Date.from(LocalDate.parse(val).atStartOfDay(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
		}
		return null;
	}
}
