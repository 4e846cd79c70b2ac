package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;

public class ToastHelper {
	
	/**
	 * Reused by the showOrUpdate methods; created on first use, or again whenever touching it
	 * throws.
	 */
	private static Toast sharedToast;
	
	public static void showLongToast(Context context, LayoutInflater inflater, int messageTokenId, int toastType) {
		//inflate layout and reference it
		View layout = inflater.inflate(R.layout.transaction_toast, null);
		LinearLayout toastContainer = (LinearLayout ) layout.findViewById(R.id.toast_container);
		
		//set its background depending on toastType id
		switch (toastType) {
		case 0:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_failed);
			break;
		case 1:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_success);
			break;
		case 2:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_neutral);
			break;
		}
		
		//show toast with inflated layout
		Toast toast = new Toast(context);
		
		TextView textView = (TextView) layout.findViewById(R.id.textView_transactionError);
		// Text is looked up by token id through AppContext, not taken as a resource id.
		textView.setText(AppContext.getInstance().getLocalizedText(messageTokenId));
		textView.setTypeface(FontManager.getInstance().getRegularTypeface());
		
		// Only the long toast is centred; the short ones keep the default position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	public static void showShortToast(Context context, LayoutInflater inflater, int messageTokenId, int toastType) {
		//inflate layout and reference it
		View layout = inflater.inflate(R.layout.transaction_toast, null);
		LinearLayout toastContainer = (LinearLayout ) layout.findViewById(R.id.toast_container);
		
		//set its background depending on toastType id
		switch (toastType) {
		case 0:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_failed);
			break;
		case 1:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_success);
			break;
		case 2:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_neutral);
			break;
		}
		
		//show toast with inflated layout
		TextView textView = (TextView) layout.findViewById(R.id.textView_transactionError);
		textView.setText(AppContext.getInstance().getLocalizedText(messageTokenId));
		textView.setTypeface(FontManager.getInstance().getRegularTypeface());
		
		// A new Toast on every call, so rapid calls queue toasts one after another.
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void showShortTextToast(Context context, LayoutInflater inflater, String message, int toastType) {
		//inflate layout and reference it
		View layout = inflater.inflate(R.layout.transaction_toast, null);
		LinearLayout toastContainer = (LinearLayout ) layout.findViewById(R.id.toast_container);
		
		//set its background depending on toastType id
		switch (toastType) {
		case 0:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_failed);
			break;
		case 1:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_success);
			break;
		case 2:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_neutral);
			break;
		}
		
		//show toast with inflated layout
		TextView textView = (TextView) layout.findViewById(R.id.textView_transactionError);
		textView.setText(message);
		textView.setTypeface(FontManager.getInstance().getRegularTypeface());
		
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Call this method to show or update text for the shared toast
	 * @param context - context used to create the toast if needed
	 * @param inflater - inflater used to inflate layout for toast
	 * @param message - message to show inside toast
	 * @param toastType - background type of the toast (0, 1 or 2)
	 */
	public static void showOrUpdateTextToast(Context context, LayoutInflater inflater, String message, int toastType) {
		//inflate layout and reference it
		View layout = inflater.inflate(R.layout.transaction_toast, null);
		LinearLayout toastContainer = (LinearLayout ) layout.findViewById(R.id.toast_container);
		
		//set its background depending on toastType id
		switch (toastType) {
		case 0:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_failed);
			break;
		case 1:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_success);
			break;
		case 2:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_neutral);
			break;
		}
		
		// The isShown() result is unused; the call throws when sharedToast or its view is null,
		// which sends control to the catch that creates a new toast.
		try {
			//shared toast exists
			sharedToast.getView().isShown();
			((TextView) layout.findViewById(R.id.textView_transactionError)).setText(message);
			((TextView) layout.findViewById(R.id.textView_transactionError)).setTypeface(FontManager
					.getInstance().getRegularTypeface());
			// The reused toast gets the new view but keeps its earlier duration.
			sharedToast.setView(layout);
		} catch (Exception e) {
			//shared toast is missing
			sharedToast = new Toast(context);
			
			((TextView) layout.findViewById(R.id.textView_transactionError)).setText(message);
			((TextView) layout.findViewById(R.id.textView_transactionError)).setTypeface(FontManager
					.getInstance().getRegularTypeface());
			sharedToast.setView(layout);
			// Duration is set only here, when the toast is created.
			sharedToast.setDuration(Toast.LENGTH_SHORT);
		}
		
		//show toast with inflated layout
		sharedToast.show();
	}
	
	/**
	 * Call this method to show or update text for the shared toast
	 * @param context - context used to create the toast if needed
	 * @param inflater - inflater used to inflate layout for toast
	 * @param messageTokenId - message token id to localize text inside toast
	 * @param toastType - background type of the toast (0, 1 or 2)
	 */
	public static void showOrUpdateToast(Context context, LayoutInflater inflater, int messageTokenId, int toastType) {
		//inflate layout and reference it
		View layout = inflater.inflate(R.layout.transaction_toast, null);
		LinearLayout toastContainer = (LinearLayout ) layout.findViewById(R.id.toast_container);
		
		//set its background depending on toastType id
		switch (toastType) {
		case 0:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_failed);
			break;
		case 1:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_success);
			break;
		case 2:
			toastContainer.setBackgroundResource(R.drawable.transaction_background_neutral);
			break;
		}
		
		// Same reuse rule as showOrUpdateTextToast, with the text looked up by token id.
		try {
			//shared toast exists
			sharedToast.getView().isShown();
			((TextView) layout.findViewById(R.id.textView_transactionError)).setText(AppContext.getInstance()
					.getLocalizedText(messageTokenId));
			((TextView) layout.findViewById(R.id.textView_transactionError)).setTypeface(FontManager
					.getInstance().getRegularTypeface());
			sharedToast.setView(layout);
		} catch (Exception e) {
			//shared toast is missing
			sharedToast = new Toast(context);
			
			((TextView) layout.findViewById(R.id.textView_transactionError)).setText(AppContext.getInstance()
					.getLocalizedText(messageTokenId));
			((TextView) layout.findViewById(R.id.textView_transactionError)).setTypeface(FontManager
					.getInstance().getRegularTypeface());
			sharedToast.setView(layout);
			sharedToast.setDuration(Toast.LENGTH_SHORT);
		}
		
		//show toast with inflated layout
		sharedToast.show();
	}
}
