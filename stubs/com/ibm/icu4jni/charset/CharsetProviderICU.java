/*
 * Stand-in for IBM's ICU4JNI charset provider, which Maven Central does not serve. It hands on to
 * ICU4J's charset provider (com.ibm.icu:icu4j-charset).
 */
package com.ibm.icu4jni.charset;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Iterator;

public class CharsetProviderICU extends CharsetProvider {
	private final CharsetProvider icu = new com.ibm.icu.charset.CharsetProviderICU();

	@Override
	public Charset charsetForName(String charsetName) {
		return icu.charsetForName(charsetName);
	}

	@Override
	public Iterator<Charset> charsets() {
		return icu.charsets();
	}
}
