/*
 * A fragment shown over the live map for one train. It inflates a flyout with the train's name and
 * destination, its delay and its icon, plus buttons whose taps are passed on to a LiveMapScreen.
 * The train data is looked up once from TrainProvider by id, and all views are built inside the
 * constructor. Each toggle button shows the state the map returns by switching between the normal
 * and the selected background, and FlyoutLayoutListener sizes the delay label to the position
 * button by reading both fields directly.
 */
package de.talnolor.framework;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.android.livemap2.ItemProvider;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap.TrainInfo;
import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.Location2;

public class TrainFlyout extends TalnolorFragment implements View.OnClickListener, ItemProvider {

    private ViewGroup rootView;
    private String trainId;
    /**
     * Package-visible together with delayView so that FlyoutLayoutListener can size one to the
     * other.
     */
    View positionButton;
    private ImageView highlightButton;
    private ImageView filterButton;
    private ImageView moreButton;
    private ImageView closeButton;
    private TextView nameView;
    private ImageView iconView;
    TextView delayView;
    private TrainInfo trainInfo;
    private LiveMapScreen actions;
    @SuppressWarnings("unused")
    private TalnolorFragment parentScreen;

    /**
     * While AppHelper.busy is set, the app's map fragment handles button actions instead of the
     * passed screen. The train id must be known to TrainProvider, as initViews reads trainInfo
     * without a null check.
     */
    public TrainFlyout(AppContext context, String trainId, LiveMapScreen actions, TalnolorFragment activity) {
        super(context);

        this.actions = AppHelper.busy ? talnolorContext.getTalnolorApp().getMapFragment() : actions;
        this.parentScreen = activity;
        this.trainId = trainId;
        this.trainInfo = TrainProvider.getInstance(talnolorContext).getTrain(trainId);

        initViews();
    }

    private void initViews() {
        rootView = (ViewGroup) LayoutInflater.from(talnolorContext.getContext()).inflate(R.layout.haf_map_train_flyout, null);

        positionButton = rootView.findViewById(R.id.haf_map_train_position);
        positionButton.setOnClickListener(this);

        highlightButton = (ImageView) rootView.findViewById(R.id.haf_map_train_highlight);
        highlightButton.setOnClickListener(this);

        filterButton = (ImageView) rootView.findViewById(R.id.haf_map_train_filter);
        filterButton.setOnClickListener(this);

        moreButton = (ImageView) rootView.findViewById(R.id.haf_map_train_more);
        moreButton.setOnClickListener(this);

        closeButton = (ImageView) rootView.findViewById(R.id.haf_map_train_close);
        closeButton.setVisibility(View.GONE);

        nameView = (TextView) rootView.findViewById(R.id.haf_map_train_name);
        final String text = trainInfo.getTitle() + " \u2192 " + trainInfo.getDestination();
        nameView.setText(text);

        delayView = (TextView) rootView.findViewById(R.id.haf_map_train_delay);
        updateDelayLabel();

        iconView = (ImageView) rootView.findViewById(R.id.haf_map_train_icon);
        iconView.setImageBitmap(trainInfo.getBitmap());

        // The root area also takes clicks, but its id matches no case in onClick, so a tap there
        // changes nothing.
        rootView.findViewById(R.id.haf_map_train).setOnClickListener(this);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onShowContent() {
        super.onShowContent();


    }

    /**
     * Refreshes the delay when another fragment is attached; the flyout's own attachment is
     * ignored and not passed on to the superclass.
     */
    @Override
    public void onChildAttached(TalnolorFragment child) {
        if (child != this) {
            updateDelayLabel();
            super.onChildAttached(child);
        }
    }

    /**
     * A numeric delay is shown with its sign and coloured by delayState, so "3" becomes "+3" and
     * "0" becomes "+0"; any other text is shown as is and keeps the previous colour. Each call
     * adds a new FlyoutLayoutListener, which removes itself after one layout.
     */
    private void updateDelayLabel() {
        try {
            final int delay = Integer.parseInt(trainInfo.getDelay());
            delayView.setTextColor(TalnolorUtils.delayState(delay));
            delayView.setText(String.format("%+d", delay));
        } catch (final NumberFormatException ex) {
            delayView.setText(trainInfo.getDelay());
        }

        // GlobalLayoutListener in order to ensure, that delay label is resized to fit position button
        delayView.getViewTreeObserver().addOnGlobalLayoutListener(new FlyoutLayoutListener(this));
    }

    /**
     * Toggle buttons show the selected background when the map action returns true; the more
     * button opens the route detail without changing its look.
     */
    @Override
    public void onClick(View v) {
        boolean isSelected;

        switch (v.getId()) {
            case R.id.haf_map_train_position:
                isSelected = actions.toggleTrainPursuit();
                v.setBackgroundResource(isSelected ? R.drawable.haf_map_flyout_button_selected : R.drawable.haf_map_flyout_button);
                break;
            case R.id.haf_map_train_highlight:
                isSelected = actions.showRoute(trainInfo);
                v.setBackgroundResource(isSelected ? R.drawable.haf_map_flyout_button_selected : R.drawable.haf_map_flyout_button);
                break;
            case R.id.haf_map_train_filter:
                isSelected = actions.toggleSelectedTrainOnly();
                v.setBackgroundResource(isSelected ? R.drawable.haf_map_flyout_button_selected : R.drawable.haf_map_flyout_button);
                break;
            case R.id.haf_map_train_more:
                actions.openRouteDetail();
                break;
            case R.id.haf_map_train_close:
                actions.onStop();
                break;
        }
    }

    /**
     * Always null, so this flyout offers no location to ItemProvider users.
     */
    @Override
    public Location2 getItem() {
        return null;
    }
}
