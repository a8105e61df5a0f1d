/*
 * Carries the result of a CustomDialog close to ICustomDialogListener: the caller tag, function
 * and outcome strings, and the chosen row position, which is -1 for the button.
 */
package it.belnovia.mysharelibrary;

public class CustomDialogEventArgs {
	private String mCaller;
	private String mFunction;
	public String mEsito;
	public int mPosition;

	public String getCaller() {
		return mCaller;
	}

	public String getFunction() {
		return mFunction;
	}	

	public CustomDialogEventArgs(String p_caller, String p_function, String p_esito, int position) {
		setCaller(p_caller);
		this.mFunction = p_function;
		this.mEsito = p_esito;
		this.mPosition = position;
	}


	public void setCaller(String mCaller) {
		this.mCaller = mCaller;
	}	
}
