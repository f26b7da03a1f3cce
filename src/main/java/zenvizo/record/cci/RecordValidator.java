package zenvizo.record.cci;

import java.text.ParseException;
import java.util.Properties;

import zenvizo.util.ClassVersion;

/**
 * V&#233;rifie un enregistrement DOM apr&#232;s son extraction ; nomm&#233; par sa classe dans les m&#233;ta-donn&#233;es
 * (validator) et construit sans argument.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface RecordValidator {
	/** @throws ParseException si l'enregistrement est rejet&#233; */
	void validate(DomIndexedRecord record, Properties prop) throws ParseException;
}
