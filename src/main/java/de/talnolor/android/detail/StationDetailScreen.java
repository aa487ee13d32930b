/*
 * Shows a station flyout with the position, favorite and more views hidden and a reachability
 * button shown in their place. Tapping that button hides the overlay content and, after a short
 * delay, opens the info panel through StationDetailTask. For items of type 3 or type 1 the
 * departure list is a WebView loaded from a URL. For type 1 items the flyout also shows a row of
 * line icons built from MarkerBitmapFactory bitmaps.
 */
package de.talnolor.android.detail;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.StationFlyout;
import de.talnolor.framework.Texts;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.Location2;

public class StationDetailScreen extends StationFlyout {

    /**
     * This screen registers itself as the button's click listener, and onClick matches taps
     * against the button's id.
     */
    private View reachabilityButton;

    public StationDetailScreen(AppContext c, Location2 loc, LiveMapScreen parent, TalnolorFragment opener) {
        super(c, loc, parent, opener);

        positionView.setVisibility(View.GONE);
        favoriteIcon.setVisibility(View.GONE);
        moreView.setVisibility(View.GONE);

        reachabilityButton = getContentView().findViewById(R.id.haf_map_station_reachability);
        reachabilityButton.setOnClickListener(this);
        reachabilityButton.setVisibility(View.VISIBLE);

        updateIcons();
        initViews();
    }
    
    @Override
	public void onClick(View view) {
    	if(view.getId() == reachabilityButton.getId()){
            requester.getOverlayScreen().onHideContent();
            // A Handler built without arguments posts to the calling thread's Looper, here the UI
            // thread that delivered the click, so the info panel opens on that thread 750 ms
            // later.
            Handler h = new Handler();
            h.postDelayed(new StationDetailTask(this), 750);
    	} else {
    		super.onClick(view);
    	}
    }

    @Override
    protected boolean canShowDepartures() {
    	// Mirrors the two URL sources in updateDepartureList: type 3 needs a place string and type
    	// 1 needs a non-zero numeric id.
    	return (getItem().getType() == 3 && getItem().getPlace() != null ) || (getItem().getType() == 1 && getItem().getNumericId() != 0);
    }
    
    @Override
    protected void updateDepartureList(boolean expanded) {
    	String dep_url = null;
    	if(getItem().getType() == 3) {
    		dep_url = getItem().getPlace();
    	} else if(getItem().getType() == 1) {
    		// Every "{input}" in the STBOARD_WEBVIEW template is replaced by the numeric id, so id
    		// 42 turns "{input}" into "42"; ConfigResolver then applies the language.
    		String webviewUrl = talnolorContext.getController().getConfig("STBOARD_WEBVIEW").replace("{input}", "" + getItem().getNumericId());
    		dep_url = ConfigResolver.applyLanguage(talnolorContext, webviewUrl);
    	}
    	// Other types, and a type 3 item without a place, fall back to the superclass list.
    	if(dep_url != null) {
    		WebView wv = (WebView) getContentView().findViewById(R.id.haf_map_station_webview);
    		wv.setVisibility(expanded ? View.VISIBLE : View.GONE);
    		// Collapsing only hides the WebView, while each expansion shows the help hint and
    		// loads the URL again.
    		if(expanded) {
    			requester.showTimedInfo(Texts.getText("ST_INFO_HELP"));
    			wv.loadUrl(dep_url);
    		}
    	} else {
    		super.updateDepartureList(expanded);
    	}
    }

	private void initViews() {
        Location2 loc = getItem();
        // Five density-independent pixels converted to pixels, so a density of 2.0 gives 10.
        int padding = (int) (5.f * talnolorContext.getTalnolorApp().getResources().getDisplayMetrics().density);

        Bitmap[][] bitmaps = MarkerBitmapFactory.loadIconBitmaps(talnolorContext,loc,false,false);
        Object[][] attributes = loc.getAttributes();
        if (loc.getType() == 1 && bitmaps != null) {
            ViewGroup lineView = (ViewGroup) ((ViewGroup) getContentView().findViewById(R.id.haf_map_station_line_scrollview)).getChildAt(0);

            lineView.setPadding(padding, padding, padding, padding);

            Bitmap bitmap;
            // Column 0 of each row is added without padding. Columns from 1 on get horizontal
            // padding and need a matching attributes entry, whose toString is read for each
            // non-null bitmap.
            for (int i = 0; i < bitmaps.length; i++) {
                bitmap = bitmaps[i][0];
                if (bitmap != null) {
                    addLineIcon(bitmap, lineView, null, 0);
                }
                for (int m = 1; m < bitmaps[i].length; m++) {
                    bitmap = bitmaps[i][m];
                    if (bitmap != null) {
                        addLineIcon(bitmap, lineView, attributes[i][m].toString(), padding);
                    }
                }
            }

            // Made visible only for type 1 items that have a bitmap table.
            getContentView().findViewById(R.id.haf_map_station_line_scrollview).setVisibility(View.VISIBLE);
        }
    }

    private void addLineIcon(Bitmap bitmap, ViewGroup parent, String title, int padding) {
        ImageView lineImage = new ImageView(talnolorContext.getContext());
        lineImage.setImageBitmap(bitmap);
        lineImage.setPadding(padding, 0, padding, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centers icons of different heights vertically within the row.
        lp.gravity = Gravity.CENTER_VERTICAL;
        parent.addView(lineImage, lp);
    }
}
