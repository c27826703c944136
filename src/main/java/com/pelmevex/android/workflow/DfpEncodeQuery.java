/*
 * Key-value encoder that passes ";", ";" and "=" to EncodedKeyValues, and whose US-locale mapper
 * removes "/", "=" and ";", turns spaces into underscores, and lowercases.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

import java.util.Locale;

public class DfpEncodeQuery extends EncodedKeyValues {

    public DfpEncodeQuery() {
        super(";", ";", "=", new GenericLocaleReplaceCharacterMapper(Locale.US));
        mapper.add("/", "");
        mapper.add("=", "");
        mapper.add(";", "");
        mapper.add(" ", "_");
        mapper.add(CharacterMapper.MapOperation.ToLower);
    }
}
