/*
 * Rewrites a string in two passes. First, every literal search/replace pair runs in the order it
 * was added. Then each MapOperation runs with the stored locale, so operations see text that is
 * already replaced.
 */
package com.pelmevex.android.workflow;

import java.util.ArrayList;
import java.util.Locale;

public class GenericLocaleReplaceCharacterMapper implements CharacterMapper {
	final ArrayList<KeyValue> replaceChars = new ArrayList<KeyValue>();
	final ArrayList<MapOperation> operations = new ArrayList<MapOperation>();
	final Locale locale;
	
	public GenericLocaleReplaceCharacterMapper(Locale locale) {
		this.locale = locale;
		
	}

	@Override
	public void add(MapOperation transformOperation) {
		operations.add(transformOperation);
	}
	
	@Override
	public void add(String searchString, String replaceString) {
		replaceChars.add(new KeyValue(searchString, replaceString));
	}

	@Override
	public String replace(String value) {
		for ( KeyValue keyValue : replaceChars ) {
			// The pairs run in sequence, so a later pair sees earlier output; ("a","b") then
			// ("b","c") turn "a" into "c".
			value = value.replace(keyValue.key, keyValue.value);
		}
		
		for (MapOperation operation : operations) {
			value = operation.invoke(value, locale);
		}
		
		return value;
	}


}
