package unnamed;

/**
 * Implemented by classes that decide whether two given integer values are acceptable.
 */
public interface RangeCheck {
	public boolean isInRange(int min, int max);
}
