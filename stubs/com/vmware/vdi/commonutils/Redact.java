// Replaces the product's common utilities: redaction of sensitive XML elements for logging.
package com.vmware.vdi.commonutils;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class Redact {

	private Redact() {
	}

	/**
	 * @return the XML with the text of each listed element replaced by "***".
	 */
	public static String renderFlatXml(final String xml, final List tags, final boolean flat) {
		String result = xml;
		for (final Iterator it = tags.iterator(); result != null && it.hasNext();) {
			final String tag = Pattern.quote((String)it.next());
			result = result.replaceAll("(<" + tag + "(\\s[^>]*)?>)[^<]*(</" + tag + ">)", "$1***$3");
		}
		return result;
	}
}
