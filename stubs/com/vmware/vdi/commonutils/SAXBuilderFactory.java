// Replaces the product's common utilities: the factory of jdom XML parsers.
package com.vmware.vdi.commonutils;

import org.jdom.input.SAXBuilder;

public final class SAXBuilderFactory {

	private SAXBuilderFactory() {
	}

	public static SAXBuilder create() {
		return new SAXBuilder();
	}
}
