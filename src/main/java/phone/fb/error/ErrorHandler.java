package phone.fb.error;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Tells the user about an error that stopped an operation.
 */
public class ErrorHandler {

	/**
	 * The dialog shows the exception's own message; OK only closes it.
	 */
	public static void showErrorDialog(Context context, Exception e) {
		new AlertDialog.Builder(context)
				.setTitle("エラー")
				.setMessage(e.getMessage())
				.setPositiveButton("OK", null)
				.show();
	}
}
