/*
 * Two-way namespace table usable as a javax.xml NamespaceContext. One map goes from prefix to URI,
 * and the other from URI to the list of prefixes bound to it. Every put method writes both maps,
 * and getPrefix returns the first prefix recorded for a URI. Entries are only added, never
 * removed, so rebinding a prefix changes the forward map while the old URI's list still holds that
 * prefix.
 */
package jeus.util.xmlrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class NamespaceMap implements NamespaceContext {
	
	/**
	 * Shared instance that starts with no bindings.
	 */
	public static final NamespaceMap EMPTY_MAP = new NamespaceMap();
	
	// key=prefix, value=uri
	private HashMap<String, String> prefixUriMap = new HashMap<>();
	//key=uri, value=list of prefix
	private HashMap<String, List<String>> uriPrefixMap = new HashMap<>();
	
	public NamespaceMap() {
	}
	
	public NamespaceMap(Map<String, String> prefixUriMap) {
		putPrefixUriMap(prefixUriMap);
	}
	
	public Map<String, String> getPrefixUriMap() {
		// Read-only view backed by the live map, so later puts show through it.
		return Collections.unmodifiableMap(prefixUriMap);
	}

    public Map<String, List<String>> getUriPrefixMap() {
        return Collections.unmodifiableMap(uriPrefixMap);
    }
	
	public String getUriByPrefix(String prefix) {		
		return prefixUriMap.get(prefix);
	}
	
	//returns list of prefix mapping
	public List<String> getPrefixByUri(String uri) {		
		// Returns null for an unknown URI; otherwise it returns the internal list object itself.
		return uriPrefixMap.get(uri);
	}
	
	public void putPrefixUri(String prefix, String uri) {
		prefixUriMap.put(prefix, uri);
		List<String> prefixList = uriPrefixMap.get(uri);
		
		if(prefixList == null) {
			prefixList = new ArrayList<>();
			uriPrefixMap.put(uri, prefixList);
		}
		
		// The prefix is appended even if already present, so putting the same pair twice lists it
		// twice.
		prefixList.add(prefix);
	}
	
	public void putPrefixUriMap(Map<String, String> prefixUriMap) {
		// The forward map takes all entries first; the loop then appends each key to the list for
		// its value.
		this.prefixUriMap.putAll(prefixUriMap);
		
		for(Map.Entry<String, String> entry : prefixUriMap.entrySet()) {
			List<String> prefixList = uriPrefixMap.get(entry.getValue());
			
			if(prefixList == null) {
				prefixList = new ArrayList<>();
				uriPrefixMap.put(entry.getValue(), prefixList);
			}
			
			prefixList.add(entry.getKey());
		}
	}
	
	/**
	 * The argument is keyed by URI with one prefix each, the reverse shape of putPrefixUriMap; for
	 * example, {u=p} records p under u and then maps p to u.
	 */
	public void putUriPrefixMap(Map<String, String> uriPrefixMap) {
		for(Map.Entry<String, String> entry : uriPrefixMap.entrySet()) {
			List<String> prefixList = this.uriPrefixMap.get(entry.getKey());
			
			if(prefixList == null) {
				prefixList = new ArrayList<>();
				this.uriPrefixMap.put(entry.getKey(), prefixList);
			}
			
			prefixList.add(entry.getValue());
		}
		
		// The forward map is filled in a second pass, so a prefix appearing under two URIs ends up
		// bound to whichever URI the iteration reaches last.
		for(Map.Entry<String, String> entry : uriPrefixMap.entrySet()) {			
			this.prefixUriMap.put(entry.getValue(), entry.getKey());			
		}
	}
	
	//==========================================================
	//implements NamespaceContext
	@Override
	public String getNamespaceURI(String prefix) {
		return prefixUriMap.get(prefix);
	}

	@Override
	public String getPrefix(String namespaceURI) {
		List<String> prefixList = uriPrefixMap.get(namespaceURI);
		
		// An empty list is treated like no mapping; otherwise the earliest added prefix wins.
		if(prefixList == null || prefixList.size() == 0) {
			return null;
		} else {
			return prefixList.get(0);
		}
	}

	@Override
	public Iterator getPrefixes(String namespaceURI) {
		List<String> prefixList = uriPrefixMap.get(namespaceURI);
		
		// Returns null rather than an empty iterator when the URI has no prefixes.
		if(prefixList == null || prefixList.size() == 0) {
			return null;
		} else {
			return prefixList.iterator();
		}
	}	
}
