/*
 * Maps a charset name to a Charset through a given CharsetProvider: it tries the name itself, then
 * the name with an "x-" prefix, and falls back to the JVM default charset. Every result, the
 * fallback included, is cached by name in a single instance that is created on first use.
 */
package com.valmeto.metadata.flatbyte.parse.utils;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.HashMap;
import java.util.Map;

public class CharsetResolver {


    private static CharsetResolver instance = null;

    public static CharsetResolver getInstance() {
        if (instance == null) {
            instance = new CharsetResolver();
        }

        return instance;
    }

    /**
     * Keyed only by the requested name, so a charset found through one provider is returned for
     * later calls that pass another provider.
     */
    private Map<String, Charset> pmI18nNameToCharsetMap = new HashMap<String,
            Charset>();

    public static Charset getDefaultCharSet() {
        return Charset.defaultCharset();
    }

    public Charset getCharset(CharsetProvider provider, String pmI18nName) {

        if (pmI18nNameToCharsetMap.containsKey(pmI18nName)) {
            return pmI18nNameToCharsetMap.get(pmI18nName);
        }

        Charset result = provider.charsetForName(pmI18nName);
        if (result != null) {
            pmI18nNameToCharsetMap.put(pmI18nName, result);
            return result;
        }

        result = provider.charsetForName("x-" + pmI18nName);

        if (result != null) {

            pmI18nNameToCharsetMap.put(pmI18nName, result);
            return result;
        }

        // The default is cached too, so a name that was not found is not looked up again.
        result = getDefaultCharSet();
        pmI18nNameToCharsetMap.put(pmI18nName, result);
        return result;
    }
}
