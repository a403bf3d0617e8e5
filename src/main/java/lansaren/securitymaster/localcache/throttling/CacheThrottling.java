/*
 * Contract for gating remote calls based on reported call outcomes.
 */
package lansaren.securitymaster.localcache.throttling;

public interface CacheThrottling {

	public boolean shouldCallRemote();
	
	public void reportError();
	
	public void reportSuccess();

}
