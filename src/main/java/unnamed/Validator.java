package unnamed;

/**
 * Interface to something that can be validated.
 */
public interface Validator {
	
	/**
	 * Determines if this is valid or not.
	 * 
	 * @return if this is valid.
	 */
	public boolean isValid();
	
}
