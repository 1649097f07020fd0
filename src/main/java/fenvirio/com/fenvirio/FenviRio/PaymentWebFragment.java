/*
 * Runs a card payment or card registration inside a JavaScript-enabled WebView. The page is loaded
 * directly from a token, or after LoadPaymentTask creates a charge on the server and returns its
 * reference. The WebViewClient watches every URL for the pagobancook.php and pagobancoko.php
 * result pages. With a CheckoutFragment callback, the result code goes to scheduleCardPayment and
 * the screen closes. Without one, the ok page starts CheckPaymentTask, which reloads payments and
 * shows a confirmation, and the ko page shows an error dialog that closes the screen. Confirming
 * the popup opens CardFragment for the card that is not in the list read when the view was
 * created.
 */
package fenvirio.com.fenvirio.FenviRio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import app.api.ApiResponse;
import app.booking.Charge;
import app.booking.Payment;
import app.net.ServerApi;
import app.screens.AppUtils;
import app.state.AppState;

public class PaymentWebFragment extends BaseFragment implements PopUpDialogFragment.DialogResultListener {

	private WebView webView;
	/**
	 * Set only by newInstanceWithPayment; its presence selects payment mode over add-card mode,
	 * including the title.
	 */
	private CheckoutFragment callback;
	private String paymentToken;
	
	/**
	 * Counts the one-second reposts made by retryPayment; CheckPaymentTask resets it to 0 before
	 * starting a chain.
	 */
	private int retryCount = 0;

	/**
	 * Zero unless set by newInstanceWithPayment; a positive value picks the charge type in
	 * LoadPaymentTask.
	 */
	private int cardId;
	private float amount;

	/**
	 * The user's payments list as read in onCreateView; onConfirm checks the current list against
	 * it to find the new card.
	 */
	private ArrayList cards;

	
	/**
	 * Shows the confirmation once the fragment is resumed, and until then reposts itself every
	 * second. The counter caps this at 30 reposts: with retryCount at 30 the call returns and
	 * nothing is shown.
	 */
	private void  retryPayment()
	{
		if (this.resumed) {
			this.showOkDialog(this.getString(R.string.cardAddedMessage));
		}
		else if (this.retryCount < 30) {
			this.retryCount++;
			postDelayed2(() -> {
                PaymentWebFragment.this.retryPayment();
            });
		}
	}
	
	private void showErrorDialog(String Msg) {
		
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
        dialog.setTitle("");
        dialog.setMessage(Msg);
        // Not cancelable, so OK, which calls the host's onBack, is the only way out.
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                PaymentWebFragment.this.listener.onBack();
            }
        });

        final AlertDialog alert = dialog.show();
        TextView messageText = alert.findViewById(android.R.id.message);
	    alert.show();
	    // The button and the message view exist only once the dialog is shown, so the tint and the
	    // centering come after show().
	    Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
	    button.setTextColor(AppUtils.getColorCompat(this.getActivity(), R.color.accent));
	    messageText.setGravity(Gravity.CENTER);
	}
	
	
	
	
	private void showOkDialog(String Msg) {
		
		boolean Cancel = false;
        String Bot1 = this.getString(R.string.okLabel);
        String Bot2 = "";
        PopUpDialogFragment pop = PopUpDialogFragment.newInstance(Cancel, Msg, Bot1, Bot2);
        // Registered as the listener so that onConfirm receives the "PopUpCardOK" tag.
        pop.setListener(this);
        pop.show(this.getActivity().getFragmentManager(), "PopUpCardOK");
	}
	
	public static PaymentWebFragment newInstance() {
		PaymentWebFragment fragment = new PaymentWebFragment();
		return fragment;
	}
	
	/**
	 * id and importe become cardId and amount; a null or empty token makes onCreateView fall back
	 * to LoadPaymentTask.
	 */
	public static PaymentWebFragment newInstanceWithPayment(int id, float importe, String token, CheckoutFragment callback) {
		PaymentWebFragment fragment = new PaymentWebFragment();
		fragment.cardId = id;
		fragment.amount = importe;
		fragment.callback = callback;
		fragment.paymentToken = token;
		return fragment;
	}

	public PaymentWebFragment() {
		
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_payment_web, container, false);

		// Makes the root clickable, so taps on it are consumed instead of reaching views behind
		// it.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {}
		});
		
		cards = AppState.getInstance().user.payments;
		
		this.webView = view.findViewById(R.id.webView);
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Hidden until the client below sees a page to show.
		this.webView.setVisibility(View.GONE);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				// Pages whose URL contains altapagobanco.php stay hidden and any other page is
				// shown; result pages are hidden again just below.
				if(url.contains("altapagobanco.php"))
		            webView.setVisibility(View.GONE);
				else
					webView.setVisibility(View.VISIBLE);
				
				if(url.contains("pagobancook.php") || url.contains("pagobancoko.php")) {
		            
		            webView.setVisibility(View.GONE);

					if (PaymentWebFragment.this.callback != null)
	            	{
						String result = null;
	            		// The code is the text after the last "resultado=" with ":blank" removed,
	            		// so "x?resultado=abc:blank" gives "abc". Without "resultado=",
	            		// scheduleCardPayment gets null.
	            		if (url.contains("resultado="))
                        {
                            String[] parts = url.split("resultado=");
                            result = parts[parts.length - 1];

                            if (result != null)
                                result = result.replace(":blank", "");
                        }

	            		PaymentWebFragment.this.callback.scheduleCardPayment(result);
	            		PaymentWebFragment.this.listener.onBack();
	            	}
		            else if(url.contains("pagobancook.php"))
		            {
	            		// Add-card mode: the ok page leads to CheckPaymentTask and its server
	            		// reload of payments.
	            		new CheckPaymentTask().execute();
		            }
		            else
		            {
		            	String msg;
		            	if (url.contains("resultado=")) {
		            		
		            		String[] parts = url.split("resultado=");
		            		String result = parts[parts.length - 1];
		            		
		            		// A code containing "101" returns with no dialog and the page left
		            		// hidden. A code containing "111" gives the rejection message, and any
		            		// other code, or none, gives the generic error. Example:
		            		// "resultado=111" shows paymentRejectedMessage.
		            		if(result.contains("101"))
		            			return;
		            		
		            		if(result.contains("111"))
			            		msg = PaymentWebFragment.this.getString(R.string.paymentRejectedMessage);
		            		else
			            		msg = PaymentWebFragment.this.getString(R.string.paymentErrorMessage);
		            	}
		            	else
		            		msg = PaymentWebFragment.this.getString(R.string.paymentErrorMessage);
		            	
		            	PaymentWebFragment.this.showErrorDialog(msg);
		            }

		        }
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
			          String description, String failingUrl) {
				
				// Any load error ends in the request-failed dialog, whose OK closes the screen.
				String msg = PaymentWebFragment.this.getString(R.string.requestFailedMessage);
				PaymentWebFragment.this.showErrorDialog(msg);
			}
			
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {

	        	// Same visibility and result handling as onPageStarted, applied to navigations the
	        	// WebView offers to the app.
	        	if(url.contains("altapagobanco.php"))
		            webView.setVisibility(View.GONE);
				else
					webView.setVisibility(View.VISIBLE);
	        	
	        	if(url.contains("pagobancook.php") || url.contains("pagobancoko.php")) {
		            
		            webView.setVisibility(View.GONE);

					if (PaymentWebFragment.this.callback != null)
	            	{
						String result = null;
	            		if (url.contains("resultado="))
                        {
                            String[] parts = url.split("resultado=");
		            		result = parts[parts.length - 1];

                            if (result != null)
                                result = result.replace(":blank", "");
                        }

	            		PaymentWebFragment.this.callback.scheduleCardPayment(result);
	            		PaymentWebFragment.this.listener.onBack();
	            	}
		            else if(url.contains("pagobancook.php"))
		            {
	            		new CheckPaymentTask().execute();
		            }
		            else
		            {
		            	String msg;
		            	if (url.contains("resultado=")) {
		            		
		            		String[] parts = url.split("resultado=");
		            		String result = parts[parts.length - 1];
		            		
		            		if(result.contains("101"))
		            			return true;
		            		
		            		if(result.contains("111"))
			            		msg = PaymentWebFragment.this.getString(R.string.paymentRejectedMessage);
		            		else
			            		msg = PaymentWebFragment.this.getString(R.string.paymentErrorMessage);
		            	}
		            	else
		            		msg = PaymentWebFragment.this.getString(R.string.paymentErrorMessage);
		            	
		            	PaymentWebFragment.this.showErrorDialog(msg);
		            }

		            // Returning true keeps the WebView from loading the result page itself; other
		            // URLs return false and load normally.
		            return true;
		        }
	        	
	            return false;
	        }

		});

		// A non-empty token loads the page at once. Otherwise a positive cardId sends a charge
		// with that id and amount, and anything else creates a default charge.
		if(this.paymentToken != null && !this.paymentToken.isEmpty()){
			String url = "https://app.laundry.example/altapagobanco.php?pago=" + this.paymentToken;
			this.webView.loadUrl(url);
		}
		else if(this.cardId > 0)
			new LoadPaymentTask(this.cardId, this.amount).execute();
		else
			new LoadPaymentTask().execute();
		
		return view;
	}
	


	/**
	 * Linear scan comparing paymentId with equals, so each listed item needs a non-null paymentId;
	 * the scan continues after a match.
	 */
	private static boolean containsCard(ArrayList<Payment> cards, Payment card)
	{
		boolean contains = false;

		for (Payment item : cards)
			if( item.paymentId.equals(card.paymentId))
				contains = true;

		return contains;
	}

	@Override
	public void onConfirm(String tag) {

		
		// Only the card-added popup is handled; other tags are ignored.
		if ("PopUpCardOK".equals(tag))
		{
	        if(this.listener!=null){
	        	this.listener.onBack();
			}
	        // Stays null if every current card was already in cards, and that null is passed to
	        // CardFragment.newInstance.
	        Payment cardNew = null;

	        // The new card is the one missing from the list taken when the screen was opened
	        for (Payment item : (ArrayList<Payment>) AppState.getInstance().user.payments) if (!containsCard(cards, item)) cardNew = item;
			CardFragment fragment = CardFragment.newInstance(cardNew, false);
			if(this.listener!=null && fragment!=null)
				this.listener.onSwitchFragment(fragment);
	        
			}
	}

	@Override
	public void onCancel(String tag) {

	}

	@Override
    public boolean shouldShowBackButton() {
        return true;
    }

    @Override
    public String getTitle(Resources res)
    {
        // Payment title when a checkout callback exists, add-card title otherwise.
        int titleId = this.callback != null? R.string.paymentTitle:R.string.addCardTitle;
        return res.getString(titleId);
    }
	
	/**
	 * Re-runs the result-page checks on the WebView's current URL, without the callback branch: ok
	 * starts CheckPaymentTask, and ko follows the same error-code rules.
	 */
	public void checkPaymentResult() {

		String url = this.webView.getUrl();

		if(url.contains("pagobancook.php") || url.contains("pagobancoko.php")) {

			this.webView.setVisibility(View.GONE);

			if(url.contains("pagobancook.php"))
				new CheckPaymentTask().execute();
			else
			{
				String msg;
				if (url.contains("resultado=")) {

					String[] parts = url.split("resultado=");
					String result = parts[parts.length - 1];

					if(result.contains("101"))
						return;

					if(result.contains("111"))
						msg = PaymentWebFragment.this.getString(R.string.paymentRejectedMessage);
					else
						msg = PaymentWebFragment.this.getString(R.string.paymentErrorMessage);
				}
				else
					msg = PaymentWebFragment.this.getString(R.string.paymentErrorMessage);

				PaymentWebFragment.this.showErrorDialog(msg);
			}
		}
	}
	
	/**
	 * Reloads payments from the server. On success while resumed it shows the confirmation, on
	 * success while paused it starts the retry chain, and on failure it shows the error dialog
	 * only if the fragment is still attached.
	 */
	private class CheckPaymentTask extends AsyncTask<Void, Void, Void> {

        ApiResponse apiResult;

        protected Void fetchPaymentStatus(Void... params) {

            this.apiResult = ServerApi.loadPayments();
            return null;
        }

        protected void onPaymentStatusFetched(Void result) {

            if (PaymentWebFragment.this.resumed && this.apiResult.isSuccess())
            {
            	String msg = PaymentWebFragment.this.getString(R.string.cardAddedMessage);
		    	PaymentWebFragment.this.showOkDialog(msg);
            } // Not resumed yet: keep retrying until the fragment is visible again
            else if (this.apiResult.isSuccess())
            {
            	// Reset so that each chain gets its full 30 reposts.
            	PaymentWebFragment.this.retryCount = 0;
            	PaymentWebFragment.this.retryPayment();
            }
            else if (PaymentWebFragment.this.listener != null)
            	PaymentWebFragment.this.showErrorDialog(PaymentWebFragment.this.getString(R.string.requestFailedMessage));
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            return fetchPaymentStatus(params);
        }

        @Override
        protected void onPostExecute(Void result) {

            onPaymentStatusFetched(result);
        }
    }
	
	/**
	 * Builds a charge on the UI thread in onPreExecute, creates it on the server in the
	 * background, then loads the page for the returned reference.
	 */
	private class LoadPaymentTask extends AsyncTask<Void, Void, Void> {

        ApiResponse apiResult;
        Charge charge;
        int cardId;
        float amount;
        
        private LoadPaymentTask(int cardId, float importe) {
        	this.cardId = cardId;
        	this.amount = importe;
		}
        
        private LoadPaymentTask() {
        	
		}

        protected Void loadPaymentRequest(Void... params) {

            // charge is already filled in by onPreExecute, which runs before this background step.
            this.apiResult = ServerApi.createPayment(this.charge);
            return null;
        }

        protected void onPaymentLoaded(Void result) {

            // Loaded even while paused: the page is there when the screen comes back.
            if (this.apiResult.isSuccess())
            {
            	// The server's Charge replaces the request charge, and its reference becomes the
            	// pago parameter.
            	this.charge = (Charge)this.apiResult.getData();
				String url = "https://app.laundry.example/altapagobanco.php?pago=" + this.charge.reference;
				PaymentWebFragment.this.webView.loadUrl(url);
            }
            else if (PaymentWebFragment.this.listener != null)
            	PaymentWebFragment.this.showErrorDialog(PaymentWebFragment.this.getString(R.string.requestFailedMessage));
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            
            // Default: TYPE_1 with amount 0, used when no card id was given.
            this.charge = new Charge();
            this.charge.type = Charge.ChargeType.TYPE_1;
            this.charge.amount = 0;
            
            // Example: cardId 2 with amount 12.5 sends TYPE_6 for 12.5. A positive id other than
            // 1, 2 or 3 keeps TYPE_1 but still sends the amount.
            if(this.cardId > 0){
            	if(this.cardId == 2) this.charge.type = Charge.ChargeType.TYPE_6;
            	if(this.cardId == 1) this.charge.type = Charge.ChargeType.TYPE_2;
            	if(this.cardId == 3) this.charge.type = Charge.ChargeType.TYPE_5;
            	this.charge.amount = this.amount;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            return loadPaymentRequest(params);
        }

        @Override
        protected void onPostExecute(Void result) {

            onPaymentLoaded(result);
        }
    }

	/**
	 * Each call makes a new main-looper Handler and runs the runnable on the main thread after
	 * 1000 ms.
	 */
	public void postDelayed2(Runnable runnable){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(runnable, 1000);
	}
}
