/*
 * Asks the user through a ConfirmScreen whether to update, with this handler receiving the answer.
 * Declining, or a successful start of the store app, reports the result code to the callback. When
 * no app can open the market URI, a hint dialog is shown instead.
 */
package de.talnolor.framework;

import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageManager;

import de.talnolor.main.FlagChangeListener;
import de.talnolor.main.PageListener;

public class MarketUpdateHandler implements FlagChangeListener {
	
	public static String marketId = "IN10";
	
	private AppContext context;
	
	private PageListener callback;
	
	private int resultCode;
	
	public MarketUpdateHandler(AppContext ctx,PageListener callback,int resultCode) {
		this.context = ctx;
		this.callback = callback;
		this.resultCode = resultCode;
	}
	
	public static void askForUpdate(AppContext ctx,PageListener callback,int resultCode) {
		ConfirmScreen sc = new ConfirmScreen(
				ctx,
				new MarketUpdateHandler(ctx,callback,resultCode),
				Texts.getText("UPD_ASK_UPDATE"),
				0,
				Texts.getText("UPD_ASK_UPDATE_UPDATE"),
				Texts.getText("CMD_ABORT"));
		ctx.getTalnolorApp().showFragment(sc);
	}
	
	@Override
	public void onToggle(boolean enabled, int index) {
		// true opens the store page; false reports the result code at once.
		if(enabled) {
			openMarket();
		} else {
			callback.onPageChanged(resultCode);
		}
	}
	
	private void openMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checked first because startActivity throws when no app handles the intent. In that case
        // the hint dialog gets the callback and 0, not the result code.
        if(context.getTalnolorApp().getPackageManager().resolveActivity( intent, PackageManager.MATCH_DEFAULT_ONLY ) != null) {
        	context.getTalnolorApp().startActivity(intent);
        	callback.onPageChanged(resultCode);
        } else {
            context.getTalnolorApp().showFragment(new MessageDialog(context, Texts.getText("CAP_HINT"), Texts.getText("BOOKING_ANDROID_MARKET_MISSING"), callback, 0));
        }
	}

}
