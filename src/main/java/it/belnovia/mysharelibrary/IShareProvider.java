package it.belnovia.mysharelibrary;

/**
 * Callback methods for the outcome of a share operation.
 */
public interface IShareProvider {
	/**
	 * Called when the operation returns correctly
	 * @param result
	 * @param p_message
	 */
	public void onSuccess(int result, String p_message);
	
	/**
	 * Called when the operation does not return correctly
	 * @param result
	 * @param p_message
	 */
	public void onError(int result, String p_message);

	/**
	 * Called when the operation is canceled
	 * @param result
	 * @param p_message
	 */
	public void onCancel(int result, String p_message);
}
