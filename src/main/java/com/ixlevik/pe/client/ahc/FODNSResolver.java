/*
 * Resolves host names for the HTTP connection pool and keeps a per-host cache of addresses so that
 * failing addresses can be dropped. resolve asks resolveAll for the active list and returns only
 * its first entry. removeAddr deletes an entry from that active list, so the next resolve moves on
 * to the following address. When a host's active list is empty or absent, resolveAll looks the
 * host up again, through the myDns names if the host is mapped there, and refills the caches.
 */
package com.ixlevik.pe.client.ahc;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.DnsResolver;

public class FODNSResolver implements DnsResolver{
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Optional map from a host name to the names looked up in its place; when null or lacking the
	 * host, the host is looked up by its own name.
	 */
	protected Map<String, List<String>> myDns = null;
	/**
	 * Addresses still in rotation per host; removeAddr shrinks these lists.
	 */
	Map<String, List<InetAddress>> activeServerAddr = new ConcurrentHashMap<String, List<InetAddress>>();
	/**
	 * Full address list per host from the last lookup, stored as a separate copy so removals from
	 * the active list don't reach it.
	 */
	Map<String, List<InetAddress>> serverAddr = new ConcurrentHashMap<String, List<InetAddress>>();
	
	public FODNSResolver(){
		
	}
	
	public FODNSResolver(Map<String, List<String>> myDns){
		this.myDns = myDns;
	}
	
	public synchronized InetAddress[] resolveAll(String hostname, boolean active) throws UnknownHostException{
		
		List<InetAddress> addrSet = (active?activeServerAddr:serverAddr).get(hostname);
		
		// A lookup happens only when the list is absent or empty, e.g. after removeAddr has
		// dropped every active address of the host.
		if(addrSet == null || addrSet.isEmpty()){
			List<String> names;
			//no IP found. make a DNS call and search for all the IPs.
			if(myDns != null && myDns.containsKey(hostname))
				names = myDns.get(hostname);
			else
				names = Arrays.asList(hostname);
			List<InetAddress> newSet = new ArrayList<InetAddress>();
			for(String name : names){
				// A name that fails to resolve throws UnknownHostException, which ends the whole
				// refresh before either cache is updated.
				InetAddress addrs[] = InetAddress.getAllByName(name);
				if(logger.isInfoEnabled())logger.info("Refresh IP list: "+Arrays.asList(addrs));
				if(addrs != null){
					for(InetAddress address : addrs)
						newSet.add(address);
				}
			}
			if(!newSet.isEmpty()){
				// With active false, the active cache is left as it was and only serverAddr is
				// refilled.
				if(active)
					activeServerAddr.put(hostname, newSet);
				serverAddr.put(hostname, new ArrayList<InetAddress>(newSet));
				addrSet = newSet;
			}
			
		}
		
		// Null when no list was cached and the lookup produced no addresses.
		return (addrSet == null)?null:addrSet.toArray(new InetAddress[0]);
	}

	@Override
	public InetAddress[] resolve(String hostname) throws UnknownHostException {
		
		
		InetAddress addrSet[] = resolveAll(hostname, true);
		
		if(addrSet != null && addrSet.length>0){
			InetAddress addr = null;
			
			// Always the first remaining active address, so after removeAddr drops it, the next
			// call returns the one after it.
			addr = addrSet[0];
			if(logger.isDebugEnabled())logger.debug("Resolving "+hostname+" to "+addr.getHostAddress());
			return new InetAddress[]{addr};
		}
		
		return null;
	}
	
	/**
	 * Returns true only when the socket address's IP is found in the host's active list and
	 * removed. With a null socket address, the first active entry is dropped instead and false is
	 * returned. A non-null address that matches nothing leaves the list unchanged.
	 */
	public synchronized boolean removeAddr(String hostname, InetSocketAddress inetSocketAddress){
		
		List<InetAddress> addrSet = activeServerAddr.get(hostname);
		if(addrSet != null && !addrSet.isEmpty()){
			InetAddress addr = null;
			
			if(inetSocketAddress!= null){
				for( Iterator<InetAddress> it = addrSet.iterator(); it.hasNext(); ){
					
					addr = it.next();
					if(addr.equals(inetSocketAddress.getAddress())){
						it.remove();
						return true;
					}
				}
			}
			
			if(addr == null){
				addr = addrSet.remove(0);
				logger.warn("Removed "+addr+". Addr was null before");
			}
			
		}else{
			logger.debug("AddrList is null/empty for "+hostname);
		}
		
		return false;
		
	}
	


}
