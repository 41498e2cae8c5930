package seed;

/**
 * Main calls setSeed, then update inside start(), and finally run() on the Seed thread.
 */
public interface MainStarter extends Runnable {

	/**
	 * define SeedLoader as main provider for environment
	 * @param pSeed
	 */
	public void setSeed(SeedLoader pSeed);
	public void update() throws Exception;

}
