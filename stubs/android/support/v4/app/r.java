/*
 * Stands in for the support library's DialogFragment under its obfuscated name android.support.v4.app.r.
 * A fragment added without a container is shown by the platform DialogFragment as a dialog.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class r extends s {

	/** getShowsDialog */
	public boolean d() {
		return false;
	}

	/** show(FragmentManager, tag) */
	public void a(aa manager, String tag) {
		a(manager.a(), tag);
	}

	/** show(FragmentTransaction, tag) */
	public int a(ap transaction, String tag) {
		transaction.a(this, tag);
		return transaction.c();
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return c(savedInstanceState);
	}

	/** onCreateDialog */
	public Dialog c(Bundle savedInstanceState) {
		return new Dialog(host.getActivity(), host.getTheme());
	}

	public Dialog getDialog() {
		return host.getDialog();
	}

	/** getDialog */
	public Dialog b() {
		return getDialog();
	}

	public void dismiss() {
		host.dismiss();
	}

	public void onCancel(DialogInterface dialog) {
	}
}
