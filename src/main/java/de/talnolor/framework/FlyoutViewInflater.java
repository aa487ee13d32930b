/*
 * Builds the flyout's view tree from haf_map_station_flyout and stores each child view in
 * StationFlyout's fields. The flyout is registered as click listener for every tappable part and
 * as item listener for the departure list. StationFlyout runs this through runOnUiThreadAndWait in
 * its constructor, so the fields exist before the constructor uses nameText and the icons. A
 * config value of "1" hides the start, destination or favourite icon. A station of type 98 also
 * hides the destination and favourite icons.
 */
package de.talnolor.framework;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;

class FlyoutViewInflater implements Runnable {
	final StationFlyout flyout;

	FlyoutViewInflater(StationFlyout parent){
		flyout = parent;
	}

	@Override
	public void run(){
		flyout.flyoutView = (ViewGroup)LayoutInflater.from(flyout.talnolorContext.getContext()).inflate(R.layout.haf_map_station_flyout, null);
		flyout.positionView = flyout.flyoutView.findViewById(R.id.haf_map_station_position);
		flyout.positionView.setOnClickListener(flyout);
		flyout.startIcon = ((ImageView)flyout.flyoutView.findViewById(R.id.haf_map_station_start));
		flyout.startIcon.setOnClickListener(flyout);
		if("1".equals(flyout.talnolorContext.getController().getConfig("STATION_FLYOUT_NO_START_ICON"))){
			flyout.startIcon.setVisibility(View.GONE);
		}
		flyout.targetIcon = ((ImageView)flyout.flyoutView.findViewById(R.id.haf_map_station_target));
		flyout.targetIcon.setOnClickListener(flyout);
		// currentStation must already be set, which the constructor does before initViews.
		if(flyout.currentStation.getType() == 98 || "1".equals(flyout.talnolorContext.getController().getConfig("STATION_FLYOUT_NO_DEST_ICON"))){
			flyout.targetIcon.setVisibility(View.GONE);
		}else{
			// The destination icon is made visible explicitly in every other case.
			flyout.targetIcon.setVisibility(View.VISIBLE);
		}
		flyout.favoriteIcon = ((ImageView)flyout.flyoutView.findViewById(R.id.haf_map_station_favorite));
		if(flyout.currentStation.getType() == 98 || "1".equals(flyout.talnolorContext.getController().getConfig("STATION_FLYOUT_NO_FAV_ICON"))){
			flyout.favoriteIcon.setVisibility(View.GONE);
		}
		flyout.favoriteIcon.setOnClickListener(flyout);
		// The favourite icon can only be updated after it has been found, so this call must stay
		// below the lookup.
		flyout.updateFavoriteIcon();
		flyout.moreView = flyout.flyoutView.findViewById(R.id.haf_map_station_more);
		flyout.moreView.setOnClickListener(flyout);
		flyout.showDeparturesIcon = (ImageView)flyout.flyoutView.findViewById(R.id.haf_map_station_show_departures);
		// Both departure toggles start hidden; updateIcons later makes exactly one of them
		// visible.
		flyout.showDeparturesIcon.setVisibility(View.GONE);
		flyout.hideDeparturesIcon = (ImageView)flyout.flyoutView.findViewById(R.id.haf_map_station_hide_departures);
		flyout.hideDeparturesIcon.setVisibility(View.GONE);
		flyout.departureList = (ListView)flyout.flyoutView.findViewById(R.id.haf_map_station_departure_list);
		flyout.departureList.setOnItemClickListener(flyout);
		flyout.nameText = (TextView)flyout.flyoutView.findViewById(R.id.haf_map_station_name);
		// The station header itself is also a toggle, because onClick accepts the haf_map_station
		// id as well.
		flyout.flyoutView.findViewById(R.id.haf_map_station).setOnClickListener(flyout);
	}
}
