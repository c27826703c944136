/*
 * Query-string builder that writes pairs as ?k=v&k2=v2 and maps characters through a US-locale
 * mapper.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

import java.util.Locale;

public class UrlEncodeQuery extends EncodedKeyValues{
	public UrlEncodeQuery() {
		super("?", "&","=", new GenericLocaleReplaceCharacterMapper(Locale.US));
	}
}
