/*
 * Collects key/value pairs and renders them, after an optional base URL, into one string using the
 * three delimiters given at construction. Each value first goes through the CharacterMapper and,
 * unless marked otherwise, is then URL-encoded. renderOrder keeps keys in first-insertion order,
 * so setting a key again replaces only its value. toURI and toURL parse the rendered string.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.workflow.CharacterMapper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class EncodedKeyValues
{  
    private static final Comparator<String> smartClipComparer = new SmartClipComparer();
    /**
     * Values as stored, already mapped and usually encoded, keyed by their raw names.
     */
    protected Map<String, String> items;
    protected String url;
    ArrayList<String> fieldReplaceChars = new ArrayList<String>();
    /**
     * Each key appears once, at the position of its first set; toString walks this list.
     */
    ArrayList<String> renderOrder = new ArrayList<String>();
    /**
     * Written between url and the first pair, and only when both exist.
     */
    final String queryDelimiter;
    protected final String fieldDelimiter;
    protected final String valueDelimiter;
    protected final CharacterMapper mapper;
    
    protected EncodedKeyValues(String queryDelimiter, String fieldDelimiter, String valueDelimiter, CharacterMapper mapper)
    {
    	items = new HashMap<String, String>();
    	this.queryDelimiter = queryDelimiter;
    	this.fieldDelimiter = fieldDelimiter;
    	this.valueDelimiter = valueDelimiter;
        this.mapper = mapper;
    }
    
    public String getItem(String key)
    {
        return items.get(key);
    }
    
    public String getUrl()
    {
        return url;
    }
    
    public void parseItems(String data)
    {
    	if(data == null) return;
        // Both delimiters are treated as regular expressions here. Given "a=1&b&c=2=3" with '&'
        // and '=', this stores a=1 and c=2 and skips b. Parsed values are encoded again, so "%20"
        // becomes "%2520".
        String[] nvps = data.split(fieldDelimiter);
        for (String nvp : nvps)
        {
            String[] tuple = nvp.split(valueDelimiter);
            if (tuple.length < 2) continue;
            setItem(tuple[0], tuple[1], true);
        }
    }
    
    public void setItem(String key, long val) {
    	setItem(key, String.valueOf(val), true);
    }
    
    public void setItem(String key, long val, boolean isReplaceable){
    	setItem(key, String.valueOf(val), isReplaceable);

    }
    
    public void setItem(String key, String val)
    {
        setItem(key, val, true);
    }
    
    /**
     * With isReplaceable false the mapped value is stored unencoded. Any exception is swallowed
     * and nothing is reported to the caller.
     */
    public void setItem(String key, String val, boolean isReplaceable)
    {
    	try {
    		val = mapper.replace(val);
    		if (!items.containsKey(key)) {
    			renderOrder.add(key);
    		}
    		items.put(key, (isReplaceable)?URLEncoder.encode(val,"UTF-8"):val);    		
    	} catch (Exception ex) {
    	
    	}    	
    }
    public void setItems(Map<String, String> items)
    {
        setItems(items, true);
    }
    
    public void setItems(Map<String, String> items, boolean isReplaceable)
    {
        if (items == null) return;
        for (Map.Entry<String, String> item : items.entrySet())
        {
            setItem(item.getKey(), item.getValue(), isReplaceable);
        }
    }
    
    public void setUrl(String url)
    {
        this.url = url;
    }
    
    @Override
    public String toString() {
    	// Sorting changes renderOrder itself, so the smartclip order stays in place for later
    	// calls.
    	if (url != null && url.indexOf("smartclip") >= 0)
    		Collections.sort(renderOrder,smartClipComparer);
		StringBuffer sb = new StringBuffer();
    	if (url != null) {
    		sb.append(url);
    		if(renderOrder.size()>0)
    			sb.append(queryDelimiter);
    	}
    	if(renderOrder.size()>0)
    	{
    		// Every pair but the last is followed by fieldDelimiter, so the string never ends in
    		// one. With url "U", pairs a=1 and b=2, and delimiters "?", "&", "=", the result is
    		// "U?a=1&b=2".
    		for (int i=0;i<renderOrder.size()-1;i++) {
    			String key = renderOrder.get(i);
    			sb.append(key);
    			sb.append(valueDelimiter);
    			sb.append(this.items.get(key));
    			sb.append(fieldDelimiter);
    		}
    		String key = renderOrder.get(renderOrder.size()-1);
    		sb.append(key);
			sb.append(valueDelimiter);
			sb.append(this.items.get(key));
    	}
    	return sb.toString();
    }
    
    public URI toURI() throws URISyntaxException
    {
        return new URI(this.toString());
    }
    
    public URL toURL() throws MalformedURLException {
        return new URL(this.toString());
    }
    
    /**
     * Puts t, p, pl, sz and rnd first, in that sequence, and orders all other keys as strings.
     */
    static class SmartClipComparer implements java.util.Comparator<String>{

        @Override
        public int compare(String lval, String rval) {
            String[] sequence = new String[]{"t","p","pl","sz","rnd"};
            // The earliest listed name found on either side decides the order. compare("sz","t")
            // finds "t" on the right at index 0 and returns 1, so "t" sorts first.
            for(int index=0;index < sequence.length;index++){
                if(lval.equals(sequence[index])){
                    return -1;
                }
                if(lval.equals(sequence[index])&&rval.equals(sequence[index])){
                    return 0;
                }
                if(rval.equals(sequence[index])){
                    return 1;
                }
         
            }
            return lval.compareTo(rval);
         
        }
        
    }
}
