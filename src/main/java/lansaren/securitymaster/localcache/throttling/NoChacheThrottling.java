/*
 * Throttling that never blocks: every remote call is allowed and outcome reports are ignored.
 */
package lansaren.securitymaster.localcache.throttling;

public class NoChacheThrottling implements CacheThrottling {

	@Override
	public boolean shouldCallRemote() {
		return true;
	}

	@Override
	public void reportError() {

	}

	@Override
	public void reportSuccess() {

	}

}
