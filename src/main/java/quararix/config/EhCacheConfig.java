/*
 * Builds an ehcache XML configuration from the fields and writes it to a stream or file.
 * generateConfigFile reads maxElements as properties text of cache-name=size overrides. It then
 * writes a defaultCache and five named caches with fixed default sizes and replication flags,
 * turns every remaining override into an extra cache, and finally appends peer discovery elements
 * through generatePeer. type drives both steps: only AUTO and MANUAL get replication listeners and
 * peer elements, and MANUAL also switches to the manual provider and listener factory classes.
 */
package quararix.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * EhCahce配置信息
 *
 */
public class EhCacheConfig {
	
	private String rmiAddress;
	private String type;
	private String multicastAddress;
	private int multicastPort;
	private String servers;
	private int listenPort;
	private int remoteObjectPort;
	private int portIncrement;
	private int smartbixMulticastPort;
	private String maxElements;
	
	private String autoProviderClass = "net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory";
	private String autoListenerClass = "quararix.metadata.cache.IndexRMICacheMgrPeerListenerFactory";
	private String manualProviderClass = "quararix.util.RMICacheManagerPeerProviderFactory";
	private String manualListenerClass = "quararix.metadata.cache.IndexRMICacheMgrPeerListenerFactory";
	
	/**
	 * Any type other than exactly "MANUAL", including null, selects the auto class;
	 * getListenerClass below follows the same rule.
	 */
	public String getProviderClass(){
		return "MANUAL".equals(type) ? manualProviderClass : autoProviderClass;
	}
	
	public String getListenerClass(){
		return "MANUAL".equals(type) ? manualListenerClass : autoListenerClass;
	}
	
	public void setAutoProviderClass(String autoProviderClass) {
		this.autoProviderClass = autoProviderClass;
	}

	public void setAutoListenerClass(String autoListenerClass) {
		this.autoListenerClass = autoListenerClass;
	}

	public void setManualProviderClass(String manualProviderClass) {
		this.manualProviderClass = manualProviderClass;
	}

	public void setManualListenerClass(String manualListenerClass) {
		this.manualListenerClass = manualListenerClass;
	}

	public int getSmartbixMulticastPort() {
		return smartbixMulticastPort;
	}

	public void setSmartbixMulticastPort(int smartbixMulticastPort) {
		this.smartbixMulticastPort = smartbixMulticastPort;
	}

	public int getPortIncrement() {
		return portIncrement;
	}

	public void setPortIncrement(int portIncrement) {
		this.portIncrement = portIncrement;
	}

	public String getRmiAddress() {
		return rmiAddress;
	}

	public void setRmiAddress(String rmiAddress) {
		this.rmiAddress = rmiAddress;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMulticastAddress() {
		return multicastAddress;
	}

	public void setMulticastAddress(String multicastAddress) {
		this.multicastAddress = multicastAddress;
	}

	public int getMulticastPort() {
		return multicastPort;
	}

	public void setMulticastPort(int multicastPort) {
		this.multicastPort = multicastPort;
	}

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public int getListenPort() {
		return listenPort;
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public int getRemoteObjectPort(){
		return remoteObjectPort;
	}
	
	public void setRemoteObjectPort(int remoteObjectPort){
		this.remoteObjectPort = remoteObjectPort;
	}
	public String getMaxElements() {
		return maxElements;
	}

	public void setMaxElements(String maxElements) {
		this.maxElements = maxElements;
	}

	/**
	 * Example: maxElements "POJO=20000\nmyCache=500" gives POJO 20000 instead of its default
	 * 50000, and adds a cache myCache of 500 with the default replication flags. An IOException
	 * while loading is ignored, so only what was loaded before it is used.
	 */
	public void generateConfigFile(OutputStream out) {
		Properties elementsProp = new Properties();
		if(!StringUtil.isNullOrEmpty(maxElements)){
			try {
				elementsProp.load(new StringReader(maxElements));
			} catch (IOException e) {
				//nothing todo
			}
		}
		Document doc = XmlUtility.newDocument();
		Element ehcache = doc.createElement("ehcache");
		ehcache.setAttribute("updateCheck", "false");
		doc.appendChild(ehcache);
		
		// 元数据的缓存策略
		generateCache(ehcache, null, getProperty(elementsProp, "default","10000"));
		generateCache(ehcache, "POJO", getProperty(elementsProp, "POJO","50000"));
		generateCache(ehcache, "org.hibernate.cache.UpdateTimestampsCache", getProperty(elementsProp, "org.hibernate.cache.UpdateTimestampsCache","1000"), null,
				"replicateAsynchronously=true,replicatePuts=true,replicateUpdates=true,replicateUpdatesViaCopy=true,replicateRemovals=false", false);
		generateCache(ehcache, "BOF_OBJECT_POOL_CACHE", getProperty(elementsProp, "BOF_OBJECT_POOL_CACHE","1000"), null,
				"replicateAsynchronously=true,replicatePuts=true,replicateUpdates=false,replicateUpdatesViaCopy=false,replicateRemovals=true", true);
		generateCache(ehcache, "Internal_Object_CACHE", getProperty(elementsProp, "Internal_Object_CACHE","1000"), null,
				"replicateAsynchronously=true,replicatePuts=true,replicateUpdates=true,replicateUpdatesViaCopy=true,replicateRemovals=false", false);
		generateCache(ehcache, "QUARARIX_INDEX_CACHE", getProperty(elementsProp, "QUARARIX_INDEX_CACHE","1000"), "quararix.metadata.cache.IndexRMICacheEventListenerFactory",
				"replicateAsynchronously=true,asynchronousReplicationIntervalMillis=1000,replicatePuts=true,replicateUpdates=false,replicateRemovals=false", false);

		// Drains the leftover overrides one by one; removing each key ensures the loop ends. Keys
		// starting with "x." or "X." are dropped without a cache. The extra caches follow the
		// table's enumeration order, not the input order.
		while (!elementsProp.isEmpty()){
			String key = (String)elementsProp.keys().nextElement();
			String value = (String)elementsProp.remove(key);
			if (key.startsWith("x.") || key.startsWith("X.")){
				continue;
			}
			generateCache(ehcache, key, value);
		}

		// Peer elements are appended only after every cache element.
		doc = generatePeer(doc, ehcache);
		// The stream is closed even when saving fails; an IOException from either the save or the
		// close becomes a QuararixException.
		try {
			try {
				XmlUtility.save(doc, out);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * The stream opened here is closed by the OutputStream overload, and here when generation fails
	 * before the save.
	 */
	public void generateConfigFile(File file) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			generateConfigFile(out);
		}
		catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
	
	/**
	 * For AUTO, discovery is multicast on multicastAddress:multicastPort with timeToLive=1, and
	 * hostName is added only when rmiAddress is set. For MANUAL, peers come from the servers list.
	 * For any other type the document is returned with no peer elements.
	 */
	public Document generatePeer(Document doc, Element ehcache){
		if ("AUTO".equals(type)){
			Element cacheManagerPeerProviderFactory = doc.createElement("cacheManagerPeerProviderFactory");
			cacheManagerPeerProviderFactory.setAttribute("class", getProviderClass());
			cacheManagerPeerProviderFactory.setAttribute("properties", "peerDiscovery=automatic, multicastGroupAddress=" + multicastAddress + ", multicastGroupPort=" + multicastPort + ",timeToLive=1" +
					(StringUtil.isNullOrEmpty(rmiAddress) ? "" : (",hostName=" + getHostName())));
			ehcache.appendChild(cacheManagerPeerProviderFactory);
			Element cacheManagerPeerListenerFactory = doc.createElement("cacheManagerPeerListenerFactory");
			cacheManagerPeerListenerFactory.setAttribute("class", getListenerClass());
			if (!StringUtil.isNullOrEmpty(rmiAddress)){
				cacheManagerPeerListenerFactory.setAttribute("properties", "hostName=" + getHostName());
			}
			ehcache.appendChild(cacheManagerPeerListenerFactory);
		}
		else if ("MANUAL".equals(type)){
			Element cacheManagerPeerProviderFactory = doc.createElement("cacheManagerPeerProviderFactory");
			cacheManagerPeerProviderFactory.setAttribute("class", getProviderClass());
			StringBuilder prop = new StringBuilder();
			prop.append("peerDiscovery=manual,rmiUrls=");
			String[] serverList = servers.split(",");
			for (String server: serverList){
				prop.append("//").append(server).append("/*|");
			}
			cacheManagerPeerProviderFactory.setAttribute("properties", prop.toString());
			ehcache.appendChild(cacheManagerPeerProviderFactory);
			Element cacheManagerPeerListenerFactory = doc.createElement("cacheManagerPeerListenerFactory");
			cacheManagerPeerListenerFactory.setAttribute("class", getListenerClass());
			cacheManagerPeerListenerFactory.setAttribute("properties", "hostName=" + getHostName() + ",port=" + listenPort + 
					(remoteObjectPort <= 0 ? "":(",remoteObjectPort=" + remoteObjectPort)) + ",socketTimeoutMillis=2000");
			ehcache.appendChild(cacheManagerPeerListenerFactory);
		}
		return doc;
	}
	
	private String getHostName() {
		if (StringUtil.isNullOrEmpty(rmiAddress)){
			return "0.0.0.0";
		}
		if (rmiAddress.contains("[") && rmiAddress.contains("]")){
			return rmiAddress;
		}
		int ch = ':';
		int p =rmiAddress.indexOf(ch);
		if (p == -1){
			return rmiAddress;
		}
		p = rmiAddress.indexOf(ch, p+1);
		if (p == -1){
			return rmiAddress;
		}
		return "[" + rmiAddress + "]";
	}

	private String getProperty(Properties prop, String key, String defaultValue){
		String v = prop.getProperty(key, defaultValue);
		prop.remove(key);
		return v;
	}

	/**
	 * Default replication sends updates and removals but not puts, and updates are not sent by
	 * copy.
	 */
	private void generateCache(Element parent, String name, String count) {
		generateCache(parent, name, count, null,
				"replicateAsynchronously=true,replicatePuts=false,replicateUpdates=true,replicateUpdatesViaCopy=false,replicateRemovals=true", false);
	}
	
	/**
	 * A null name writes defaultCache. The replication listener is added only for the types
	 * generatePeer gives peers to (AUTO, MANUAL). A null rmi uses the standard RMI replicator.
	 * setIdle lets entries live 3600 s after creation, and timeToIdleSeconds 0 means no idle
	 * limit.
	 */
	private void generateCache(Element parent, String name, String count, String rmi, String replicate, boolean setIdle) {
		Document doc = parent.getOwnerDocument();
		Element ehcache = doc.createElement(name == null ? "defaultCache" : "cache");
		parent.appendChild(ehcache);
		if (name != null) ehcache.setAttribute("name", name);
		
			// count is written as given, without checking that it is a number, and disk overflow
			// is always off.
			ehcache.setAttribute("maxElementsInMemory", count);
			ehcache.setAttribute("overflowToDisk", "false");
			if ("AUTO".equals(type) || "MANUAL".equals(type)){
				Element cacheEventListenerFactory = doc.createElement("cacheEventListenerFactory");
				ehcache.appendChild(cacheEventListenerFactory);
				cacheEventListenerFactory.setAttribute("class", rmi == null ? "net.sf.ehcache.distribution.RMICacheReplicatorFactory" : rmi);
				cacheEventListenerFactory.setAttribute("properties", replicate);
			}
			if (setIdle){
				ehcache.setAttribute("eternal", "false");
				ehcache.setAttribute("timeToIdleSeconds", "0");
				ehcache.setAttribute("timeToLiveSeconds", "3600");
			}else{
				ehcache.setAttribute("eternal", "true");
			}
	}
}
