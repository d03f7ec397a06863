/*
 * Holds update flags, two long times and several arrays as public fields with no methods, so
 * callers fill and read them directly.
 */
package unnamed;

public final class ConfigData {
	public boolean hasUpdate;
	public boolean isForced;
	public boolean isSilent;
	public boolean isDelta;
	public long timestamp;
	public long expireTime;
	public String[] names;
	public String[] values;
	public byte[][] rawData;
	public int[] offsets;
	public int[] sizes;
}
