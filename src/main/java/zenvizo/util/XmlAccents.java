package zenvizo.util;

/**
* Replaces the &, < and > characters with their XML entities.
*
*/
@ClassVersion(
	date="04/04/2023",
	reason="Correction : le remplacement du caractere & doit etre fait en premier et non en dernier..."
)

public class XmlAccents implements FormatString {


	@Override
	public String format(String value) {
    if (value==null)
      return null;
    // & must be replaced first; otherwise the & of &lt; and &gt; would become &amp;lt; and
    // &amp;gt;.
    value=StringUtility.replace(value,"&","&amp;");
    value=StringUtility.replace(value,"<","&lt;");
    value=StringUtility.replace(value,">","&gt;");
    return value;
  }

}
