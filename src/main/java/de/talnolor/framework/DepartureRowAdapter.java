/*
 * Fills each departure row of the station flyout from one JourneySections item: scheduled time, a
 * signed real-time delay, product icon and name, direction, platform and a notice line. getView
 * inflates the row layout only when no recycled view is given, and stores the child views in a
 * DepartureRowHolder kept as the view's tag, so later calls only rebind data. Rows come from the
 * ArrayAdapter's own item list, which DepartureRowsLoader fills. The RouteSet is read only for its
 * realtime setting.
 */
package de.talnolor.framework;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.JourneySections;
import de.talnolor.main.RouteSet;

class DepartureRowAdapter extends ArrayAdapter<JourneySections> {
	final StationFlyout flyout;
	/**
	 * Read only for getSettings().getRealtimeOption() when the delay is computed.
	 */
	private RouteSet departures;
    /**
     * Layout inflated for each new row; the same id also goes to the superclass.
     */
    private int rowLayout;


    public DepartureRowAdapter(StationFlyout parent,
    						   Context context,
    						   RouteSet departures,
                               int rowLayout,
                               int sortTextViewId)
    {
        // ArrayAdapter uses the layout and text view id only in its own views; getView below
        // inflates rowLayout itself.
        super(context, rowLayout, sortTextViewId);
        flyout = parent;
        this.rowLayout = rowLayout;
        this.departures = departures;
    }


    @Override
    public View getView(int rowIdx, View sortRowView, ViewGroup sortRowView2)
    {
        View rowView = sortRowView;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(flyout.talnolorContext.getContext());
            rowView = inflater.inflate(rowLayout, null);
            DepartureRowHolder viewHolder = new DepartureRowHolder(flyout);
            // A new holder starts at -1, which matches no row index, so its first call always
            // binds data.
            viewHolder.position = -1;
            viewHolder.departureText = (TextView)rowView.findViewById(R.id.haf_map_flyout_row_departure);
            viewHolder.departureRtText = (TextView)rowView.findViewById(R.id.haf_map_flyout_row_departure_rt);
            viewHolder.directionText = (TextView)rowView.findViewById(R.id.haf_map_flyout_row_direction);
            viewHolder.productNameText = (TextView)rowView.findViewById(R.id.haf_map_flyout_row_product_name);
            viewHolder.productIcon = (ImageView)rowView.findViewById(R.id.haf_map_flyout_row_product);
            viewHolder.platformText = (TextView)rowView.findViewById(R.id.haf_map_flyout_row_platform);
            // The layout's original ColorStateList is kept in the platform view's tag so it can be
            // restored when a recycled row has no changed platform.
            viewHolder.platformText.setTag(viewHolder.platformText.getTextColors());
            viewHolder.himText = (TextView)rowView.findViewById(R.id.haf_map_flyout_row_him);
            viewHolder.himIcon = (ImageView)rowView.findViewById(R.id.haf_map_flyout_row_himIcon);
            rowView.setTag(viewHolder);
        }

        DepartureRowHolder viewHolder = (DepartureRowHolder)rowView.getTag();

        // Data is bound only when the holder's stored position differs from rowIdx.
        if (viewHolder.position != rowIdx)
        {
        	JourneySections journeySections = getItem(rowIdx);

            String timeOfDeparture = Texts.formatClockShort(journeySections.getTimeMinutes(0));
            viewHolder.departureText.setText(timeOfDeparture);
            // The delay text is cleared and hidden first because a recycled view may still show
            // another row's delay; it becomes visible again only when a difference is computed.
            viewHolder.departureRtText.setText("");
            viewHolder.departureRtText.setVisibility(View.GONE);
            boolean dep = false;
            if(journeySections.isEmpty()){
	            // A negative result skips the delay; otherwise it is compared with the scheduled
	            // minutes from getTimeMinutes(0).
	            int rtDep = journeySections.getIndexAt(0, departures.getSettings().getRealtimeOption());
	            if(rtDep >= 0){
	            	int difference = TalnolorUtils.identity(TalnolorUtils.minutesDifference(rtDep, journeySections.getTimeMinutes(0)));
	                // Integer.MIN_VALUE counts as no usable difference. Otherwise a difference of
	                // 3 shows "+3", 0 shows "+0", and -2 shows "-2".
	                if(difference != Integer.MIN_VALUE){
	                    if(difference >= 0){
		    		      viewHolder.departureRtText.setText("+" + difference);
	                    } else {
		    		      viewHolder.departureRtText.setText("" + difference);
	                    }
	                    viewHolder.departureRtText.setTextColor(TalnolorUtils.delayState(difference));
	                    viewHolder.departureRtText.setVisibility(View.VISIBLE);
	                }
	            }
	            // A kind of -2 suppresses the notice block further down; dep stays false whenever
	            // isEmpty() is false.
	            dep = journeySections.getKind() == -2;
            }
            // Any exception from the image lookup is swallowed and leaves the icon unchanged.
            try {
				CachedImage image = TalnolorUtils.productImage(flyout.talnolorContext, journeySections, 0);
				if(image.isBroken()) {
					viewHolder.productIcon.setImageBitmap(null);
				}else{
					viewHolder.productIcon.setImageBitmap(image.getBitmap());
				}
			} catch (Exception e) {
			}
            viewHolder.productNameText.setText(journeySections.getCompactName(0));
            String nextStation = "";
            // "---" marks a missing value, so the direction falls back from getLabel(0) to
            // getArrival(0), else empty. With label "---" and arrival " Nord ", the text becomes
            // "→ Nord".
            if (!(nextStation = journeySections.getLabel(0)).equals("---")) {
    			nextStation = "\u2192 "+nextStation.trim();
            } else if(!journeySections.getArrival(0).equals("---")) {
            	nextStation = "\u2192 "+ journeySections.getArrival(0).trim();
            } else{
            	nextStation = "";
            }
            viewHolder.directionText.setText(nextStation);

            String platform = "";
            // The trimmed getTextFor(0, true) is used only when isEmpty() is true; otherwise
            // getDescriptionAt(0) is used untrimmed, and if both are "---" the platform is empty.
            if(journeySections.isEmpty() && !journeySections.getTextFor(0, true).equals("---")){
            	platform = journeySections.getTextFor(0, true).trim();
            } else if(!journeySections.getDescriptionAt(0).equals("---")){
            	platform = journeySections.getDescriptionAt(0);
            }
            viewHolder.platformText.setText(platform);
            // Text colour is set when the platform changed, otherwise the layout's original
            // colours are restored.
            if(journeySections.isChanged(0, true)){
            	viewHolder.platformText.setTextColor(Styles.CHANGED);
            } else {
            	viewHolder.platformText.setTextColor((ColorStateList)viewHolder.platformText.getTag());
            }
            // The notice icon and text are reset before binding so a recycled row never keeps an
            // old notice.
            viewHolder.himIcon.setVisibility(View.GONE);
            viewHolder.himText.setText("");
            if(journeySections.isEmpty() && !dep){
	            // getCost(0, false) gives the first notice handle and then getCost(him, false)
	            // gives the next one; 0 ends the chain.
	            int him = journeySections.getCost(0, false);
	            if(him != 0){
	            	CachedImage himImage = new CachedImage(flyout.talnolorContext, "haf_rt", journeySections.getColor(him));
	            	// If the icon chosen by the notice's colour is broken, the generic "him" image
	            	// is used instead.
	            	if(himImage.isBroken()){
	            		himImage = new CachedImage(flyout.talnolorContext, "haf_rt", "him");
	            	}
		            String firstHimText = journeySections.getDirection(him).trim();
		            viewHolder.himText.setText(firstHimText);
		            viewHolder.himIcon.setImageBitmap(himImage.getBitmap());
		            viewHolder.himIcon.setVisibility(View.VISIBLE);
		            // Show a generic notice once a second, different message follows
		            while(true){
		            	// The loop keeps the first text while later notices repeat it. For texts
		            	// A, A, B it switches to the multiple-messages text with the generic icon
		            	// when it reaches B. For A, A and then 0, A stays.
		            	him = journeySections.getCost(him, false);
			            if(him != 0){
			            	if(!journeySections.getDirection(him).trim().equals(firstHimText)){
			            		himImage = new CachedImage(flyout.talnolorContext, "haf_rt", "him");
		            			viewHolder.himText.setText(Texts.getText("HIM_OV_MULTIPLE_MESSAGES"));
		            			viewHolder.himIcon.setImageBitmap(himImage.getBitmap());
			            		break;
			            	}
			            }else{
			            	break;
			            }
		            }
	            }
            }
        }

        return rowView;
    }

}
