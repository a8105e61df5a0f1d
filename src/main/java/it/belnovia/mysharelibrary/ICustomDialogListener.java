package it.belnovia.mysharelibrary;

/**
 * CustomDialog passes the string "okonly" as sender, not the dialog.
 */
public interface ICustomDialogListener {
    /**
     * Called when the dialog is closed
     */
    public void CustomDialogClosed(Object sender, CustomDialogEventArgs e);
}
