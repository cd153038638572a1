package nitro.phonestats.key;

/**
 * Remote interface of the key package's service, bound by PremiumActivator through the
 * "nitro.phonestats.key.IDroidStatsKey" action.
 */
interface IDroidStatsKey {
	/**
	 * Where the key comes from; "invalid" marks a key that failed its check.
	 */
	String getKeySource();

	/**
	 * Version of the installed key.
	 */
	String getKeyVersion();
}
