/*
 * Shows nearby stations as labels laid over a live camera preview, placing each label horizontally
 * by its compass bearing and vertically by its distance on a virtual panorama ring that is much
 * wider than the screen. A location fix, taken from intent extras or from LocationManager, starts
 * background tasks that load stations, then sort them and place them on a boolean occupancy grid.
 * Accelerometer and magnetometer readings keep a smoothed heading and a tilt value up to date.
 * refreshDisplay rebuilds the item views when the lists change, shifts them as heading or tilt
 * move, and auto-selects the item nearest the heading; startUpdates schedules an ARRefresher every
 * 150 ms. Mode 0 shows stations, mode 1 shows the selected station's entry points, and onPause
 * releases the sensors, location updates, timer and camera and then finishes the activity.
 */
package de.talnolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Texts;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;
import de.talnolor.main.JourneySections;
import de.talnolor.main.Location2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

public class ARActivity extends Activity implements SensorEventListener,
    LocationListener, AppContext {

  /**
   * Lower end of the tilt band, in degrees, used by positionStations; below it the vertical offset
   * is the full container height.
   */
  private static int MIN_PITCH = 10;
  /**
   * Upper end of the tilt band; above it the vertical offset is 0, and between the two ends the
   * offset is interpolated linearly.
   */
  private static int MAX_PITCH = 25;
  /**
   * Fallback angle for the atan in onSensorChanged when the divisor reading is exactly zero.
   */
  private static double HALF_PI = Math.PI / 2;


  private FrameLayout cameraContainer;
  private ProgressDialog progressDialog;

  private Timer refreshTimer;
  private LayoutInflater inflater;
  AbsoluteLayout stationsContainer;
  private LinearLayout stationDetailContainer;
  private TextView stationNameView;
  private TextView stationDistView;
  private LinearLayout linesContainer;
  ListView departureList;
  ProgressBar departuresProgress;
  private LinearLayout stationsFrame;
  private LinearLayout entryPointsFrame;
  private KrakenLayout entryPointsContainer;
  private LinearLayout entryPointDetailContainer;
  private TextView entryPointNameView;
  private TextView entryPointDistView;
  private ImageButton entryPointsButton;
  private Button backButton;

  private TextView infoBar;
  private LinearLayout instructionContainer;
  private LinearLayout leftContainer;
  private LinearLayout rightContainer;
  private ImageView arrowLeft;
  private ImageView arrowRight;
  CameraPreview cameraPreview;
  private SensorManager sensorManager;
  private LocationManager locationManager;
  private Criteria locationCriteria;

  /**
   * Position at which stations were last reloaded; onLocationChanged measures the 500 m reload
   * threshold from here, not from currentLocation.
   */
  private Location lastLocation;
  /**
   * Tilt in degrees derived from the accelerometer, not a compass value; it drives the vertical
   * scroll and appears as "Inc" in the info bar.
   */
  private double azimuth;
  /**
   * Station whose details fill the lower panel; in mode 1 its journey history supplies the entry
   * points, so it must be non-null when switching to that mode.
   */
  StationItem selectedStation;
  private StationItem selectedEntryPoint;

  /**
   * Set whenever the item lists change; the next refreshDisplay then rebuilds the child views, and
   * rebuildViews clears it again.
   */
  private boolean layoutDirty;
  /**
   * Ring buffer of the last 10 raw headings, newest at index 0, allocated on the first successful
   * orientation reading.
   */
  private float[] headingHistory;

  private DeparturesLoadTask departureTask;
  PositionLoadTask stationTask;
  StationLoadTask locationTask;
  private LinearLayout headView;

  /**
   * Transport styles built in onCreate; entry 0 is the style given to every entry point in
   * setViewMode.
   */
  ArrayList<TransportStyle> lineStyles;

  /**
   * Smoothed heading in degrees within [0,360), already shifted by 90° in updateHeading; used as
   * the panorama scroll position.
   */
  public float heading = 0;

  Handler handler = new Handler();

  /**
   * Set by arrangeStations once every station has an offset; until then refreshDisplay neither
   * rebuilds nor positions anything.
   */
  public boolean stationsArranged = false;

  /**
   * 0 shows the station panorama, 1 shows the entry points of selectedStation.
   */
  private int viewMode = 0;

  ArrayList<StationItem> stations = new ArrayList<StationItem>();
  private ArrayList<StationItem> entryPoints = new ArrayList<StationItem>();

  /**
   * Latest raw magnetometer and accelerometer vectors, copied from sensor events and combined in
   * updateHeading.
   */
  private float[] magneticValues = new float[3];
  private float[] accelValues = new float[3];

  /**
   * Size in pixels of the whole 360° panorama; both stay 0 until updateSizes runs, and
   * arrangeStations and placeEntryPoints skip placement while either is 0.
   */
  private int ringWidth = 0;
  private int ringHeight = 0;

  private View.OnClickListener panelClickListener = new ActionMenuListener(
      this);

  private View.OnClickListener backClickListener = new ModeZeroClickListener(
      this);

  private Comparator<? super StationItem> distanceComparator = new ItemOrderComparator(
      this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView, so title removal and fullscreen
    // come first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    inflater = LayoutInflater.from(ARActivity.this);
    // The camera preview is created here but only inserted into the layout in onResume, and only
    // when GPS is enabled.
    cameraPreview = new CameraPreview(ARActivity.this);
    setContentView(R.layout.ar_activity);

    infoBar = (TextView) findViewById(R.id.infobar);
    infoBar.setVisibility(View.GONE);

    cameraContainer = (FrameLayout) findViewById(R.id.frames);
    stationsFrame = (LinearLayout) findViewById(R.id.stationsFrame);

    stationsContainer = (AbsoluteLayout) findViewById(R.id.stationsContainer);
    stationsContainer.setOnClickListener(stationsClickListener);

    arrowLeft = (ImageView) findViewById(R.id.arrowleft);
    arrowRight = (ImageView) findViewById(R.id.arrowright);

    stationDetailContainer = (LinearLayout) stationsFrame
        .findViewById(R.id.moreContainer);

    instructionContainer = (LinearLayout) stationsFrame
        .findViewById(R.id.infoContainer);
    instructionContainer.setVisibility(View.VISIBLE);
    TextView text = (TextView) instructionContainer.findViewById(R.id.text);
    text.setText(Texts.getText("AR_STATIONS_INSTRUCTION"));

    leftContainer = (LinearLayout) stationsFrame
        .findViewById(R.id.leftContainer);
    leftContainer.setVisibility(View.GONE);

    rightContainer = (LinearLayout) stationsFrame
        .findViewById(R.id.rightContainer);
    rightContainer.setVisibility(View.GONE);

    stationNameView = (TextView) stationDetailContainer
        .findViewById(R.id.name);
    stationDistView = (TextView) stationDetailContainer
        .findViewById(R.id.dist);
    entryPointsButton = (ImageButton) stationDetailContainer
        .findViewById(R.id.btnEntryPoints);
    entryPointsButton.setOnClickListener(entryPointsClickListener);
    entryPointsButton.setVisibility(View.INVISIBLE);

    linesContainer = (LinearLayout) stationDetailContainer
        .findViewById(R.id.linesContainer);
    departuresProgress = (ProgressBar) stationDetailContainer
        .findViewById(R.id.pbDepartures);
    departuresProgress.setVisibility(View.GONE);

    departureList = (ListView) stationDetailContainer
        .findViewById(R.id.departureList);
    stationDetailContainer.setOnClickListener(panelClickListener);

    entryPointsFrame = (LinearLayout) findViewById(R.id.epFrame);
    entryPointsFrame.setVisibility(View.GONE);
    entryPointsContainer = (KrakenLayout) findViewById(R.id.epContainer);
    entryPointDetailContainer = (LinearLayout) entryPointsFrame
        .findViewById(R.id.moreContainer);
    entryPointNameView = (TextView) entryPointDetailContainer
        .findViewById(R.id.name);
    entryPointDistView = (TextView) entryPointDetailContainer
        .findViewById(R.id.dist);

    backButton = (Button) entryPointDetailContainer
        .findViewById(R.id.btnBack);
    backButton.setText(Texts.getText("CMD_BACK"));
    backButton.setOnClickListener(backClickListener);

    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    locationManager = (LocationManager) getApplicationContext()
        .getSystemService(Context.LOCATION_SERVICE);
    locationCriteria = new Criteria();
    locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);

    lineStyles = new ArrayList<TransportStyle>();

    // Each style pairs a number with colour and drawable resources; the ar_unknown entry comes
    // first so that entry points get it.
    lineStyles.add(new TransportStyle(0, R.color.ar_unknown,
        R.drawable.ar_item_top_grey, 0));
    lineStyles.add(new TransportStyle(7, R.color.ar_main,
        R.drawable.ar_item_top_grey, R.drawable.ar_item_main));
    lineStyles.add(new TransportStyle(16, R.color.ar_sbahn,
        R.drawable.ar_item_top_green, R.drawable.ar_item_sbahn));
    lineStyles.add(new TransportStyle(128, R.color.ar_underground,
        R.drawable.ar_item_top_blue, R.drawable.ar_item_underground));
    lineStyles.add(new TransportStyle(256, R.color.ar_tram,
        R.drawable.ar_item_top_red, R.drawable.ar_item_tram));
    lineStyles.add(new TransportStyle(32, R.color.ar_bus,
        R.drawable.ar_item_top_purple, R.drawable.ar_item_bus));

    // A caller can pass a fixed location as a name plus delimited coordinates in micro-degrees,
    // e.g. 52520000 becomes 52.52°.
    Intent intent = getIntent();
    if (intent != null) {
      String locName = intent.getStringExtra("locname");
      String locCoords = intent.getStringExtra("location");

      if (locName != null && locCoords != null) {
        Location2 loc = Location2.fromDelimited(locName, locCoords);

        Location sourcePos = new Location("");
        sourcePos.setLatitude(loc.getOriginY() / 1000000d);
        sourcePos.setLongitude(loc.getOriginX() / 1000000d);
        // An accuracy of 1 m passes the 1 km filter in onLocationChanged; because lastLocation is
        // still null, that call starts the station load at once.
        sourcePos.setAccuracy(1f);
        onLocationChanged(sourcePos);
        // Set only after onLocationChanged, and it makes requestLocation skip all provider
        // registration, so the intent position stays fixed.
        hasIntentLocation = true;
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    boolean running = true;

    // Landscape is forced because the ring geometry and the 90° heading shift assume this
    // orientation.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    if (sensorManager != null) {
      Sensor sensorMagnetic = sensorManager
          .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
      Sensor sensorAccel = sensorManager
          .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      // Both the magnetometer and the accelerometer are required; if either is missing, or there
      // is no SensorManager, only a non-cancelable error dialog is shown.
      if (sensorMagnetic == null || sensorAccel == null) {
        running = false;
      } else {
        sensorManager.registerListener(this, sensorMagnetic,
            SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorAccel,
            SensorManager.SENSOR_DELAY_NORMAL);
      }
    } else {
      running = false;
    }

    if (!running) {
      AlertDialog sensorErrorDialog = new AlertDialog.Builder(
          ARActivity.this).setCancelable(false)
          .setTitle(Texts.getText("AR_ERROR"))
          .setMessage(Texts.getText("AR_ERROR_SENSOR"))
          .setNeutralButton(Texts.getText("CMD_OK"),
              new FinishOnClickListener(this)).create();
      sensorErrorDialog.show();
    } else {
      if (locationManager != null
          && locationManager
              .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // The pre-draw listener and the camera preview are added only when GPS is enabled;
        // otherwise the dialog offers the location settings or quitting.
        stationsContainer.getViewTreeObserver().addOnPreDrawListener(
            new PreDrawListener(this));
        // Index 0 puts the preview behind every other child of the frame, so the overlays draw on
        // top of it.
        cameraContainer.addView(cameraPreview, 0);

      } else {
        AlertDialog locationSettingDialog = new AlertDialog.Builder(
            ARActivity.this)
            .setCancelable(false)
            .setTitle(Texts.getText("AR_ERROR"))
            .setMessage(Texts.getText("AR_ERROR_GPS_DISABLED"))
            .setNegativeButton(Texts.getText("CMD_QUIT"),
                new FinishListener(this))
            .setPositiveButton(Texts.getText("AR_GPS_SETTINGS"),
                new LocationSettingsListener(this)).create();
        locationSettingDialog.show();
      }
    }
  }

  /**
   * Non-cancelable error dialog whose OK button is handled by ExitListener.
   */
  public void showCameraError() {
    AlertDialog cameraErrorDialog = new AlertDialog.Builder(
        ARActivity.this).setCancelable(false)
        .setTitle(Texts.getText("AR_ERROR"))
        .setMessage(Texts.getText("AR_ERROR_CAMERA"))
        .setNeutralButton(Texts.getText("CMD_OK"), new ExitListener(this))
        .create();
    cameraErrorDialog.show();
  }

  /**
   * Synchronized on the activity, the same lock arrangeStations takes, so a mode switch does not
   * interleave with station placement.
   */
  protected synchronized void setViewMode(int mode) {
    this.viewMode = mode;
    if (viewMode == 0) {
      entryPointsFrame.setVisibility(View.GONE);
      stationsFrame.setVisibility(View.VISIBLE);
    } else if (viewMode == 1) {
      // Clearing headView makes rebuildViews create a fresh head item for the newly chosen
      // station.
      headView = null;
      entryPoints.clear();
      // Every history element of the selected station's journey becomes an entry point item with
      // the fallback style.
      for (Object entryPoint : selectedStation.getJourney().getHistory()) {
        entryPoints.add(new StationItem((Location2) entryPoint, lineStyles.get(0)));
      }
      stationsFrame.setVisibility(View.GONE);
      entryPointsFrame.setVisibility(View.VISIBLE);
      // Shows the station itself in the detail panel until an entry point is tapped.
      setEntryPointSelection(selectedStation);
      // Entry points are placed against currentLocation; layoutDirty then makes the next refresh
      // build their views.
      placeEntryPoints(currentLocation, selectedStation);
      layoutDirty = true;
    }
  }

  /**
   * The timer fires first after 500 ms and then every 150 ms, running ARRefresher on the timer's
   * own thread.
   */
  final void startUpdates() {
    requestLocation();
    refreshTimer = new Timer();
    refreshTimer.scheduleAtFixedRate(new ARRefresher(this), 500,
        150);
  }

  /**
   * Set by the sensor handlers and cleared after positionStations; both start true so the first
   * arranged refresh positions everything.
   */
  private boolean headingChanged = true;
  private boolean bearingChanged = true;

  protected void refreshDisplay() {
    if (this.currentLocation != null) {
      // The info bar starts out GONE in onCreate, so its text is formatted only while something
      // has made it visible.
      if (infoBar.getVisibility() == View.VISIBLE) {
        infoBar.setText(String.format(
            "%s ±%.0fm %s Dir: %4.1f Inc: %4.1f", currentLocation
                .getProvider().toUpperCase(), currentLocation
                .getAccuracy(), formatAge(elapsedSince(currentLocation
                .getTime())), heading, azimuth));
      }
    }
    if (this.stationsArranged) {
      if (this.layoutDirty) {
        // Clearing the selection first means the rebuild reselects nothing, and positionStations
        // then picks the item nearest the heading.
        if (this.viewMode == 0) {
          selectStation(null, false);
        }
        rebuildViews();
      }

      // Views are repositioned only when the heading moved more than 1° or the tilt more than 3°,
      // the thresholds applied in updateHeading and onSensorChanged.
      if (this.headingChanged || this.bearingChanged) {
        positionStations();
        headingChanged = false;
        bearingChanged = false;
      }
    }
  }

  private void positionStations() {
    AbsoluteLayout container = null;
    ArrayList<StationItem> list;
    if (this.viewMode == 0) {
      container = stationsContainer;
      list = this.stations;
    } else {
      container = entryPointsContainer;
      list = entryPoints;
      // Kraken lines are recomputed on every pass from the new item positions.
      entryPointsContainer.clearKrakens();
    }

    // Ring pixel of the current heading, adjusted so the item at that bearing sits centred on
    // screen; e.g. width 800 gives a ring of 11076 and items 100 wide, so heading 90° gives 2768 +
    // 50 − 400 = 2418.
    int xOffset = (int) (bearingToPixelX(heading)
        + (float) (itemWidth / 2) - (float) (stationsContainer
        .getWidth() / 2));
    int yOffset = 0;
    if (azimuth > MAX_PITCH) {
      yOffset = 0;
    } else if (azimuth < MIN_PITCH) {
      yOffset = stationsContainer.getHeight();
    } else {
      // Linear map of tilt onto container height; e.g. a tilt of 17.5° gives (1 − 7.5/15) × H =
      // H/2.
      yOffset = (int) ((1 - (azimuth - MIN_PITCH)
          / (MAX_PITCH - MIN_PITCH)) * stationsContainer.getHeight());
    }

    int c = list.size();
    int x, y;

    // The search for the item closest to the heading starts with an infinite angle and the largest
    // distance, so the first item with a view always wins initially.
    float minDelta = Float.POSITIVE_INFINITY;
    int absDistance = Integer.MAX_VALUE;
    StationItem closestStation = null;
    int dist;

    float[] krakens = null;
    Point headpoint = null;
    if (this.viewMode == 1) {
      // Four floats per item, start x/y and end x/y of its line to the head; items without a view
      // leave their four slots at 0.
      krakens = new float[c * 4];
      headpoint = entryPointsContainer.getHeadPosition();
    }

    for (int i = 0; i < c; i++) {
      StationItem s = list.get(i);
      View v = s.getView();

      if (v != null) {
        // Screen position of the station on the panorama ring
        x = (ringWidth + s.getOffsetX() - xOffset) % ringWidth;
        if (x < -itemWidth) {
          x += ringWidth;
        }
        // The ring is twice the container height and distance grows upward; e.g. H=480, item
        // height 120, offsetY 0 and yOffset 480 give y = 960 − 0 − 480 − 120 = 360, the bottom
        // row.
        y = ringHeight - s.getOffsetY() - yOffset - itemHeight;
        // The item index holds its bearing in degrees, so delta is the angular gap folded to at
        // most 180; e.g. heading 350 and bearing 10 give 340, then 20.
        float delta = Math.abs(heading - s.getIndex());

        if (delta > 180) {
          delta = 360 - delta;
        }

        // The journey index holds the distance in metres set by updateDistanceAndBearing.
        dist = s.getJourney().getIndex();
        // A new candidate must be more than 0.25° nearer the heading, or no farther off in angle
        // and closer in distance, so near-ties favour the nearer station.
        if (delta + .25f < minDelta
            || (delta <= minDelta && absDistance > dist)) {
          minDelta = delta;
          absDistance = dist;
          closestStation = s;
        }

        // Hide items outside of the visible area
        if (x > container.getWidth() || y < -itemHeight
            || y > container.getHeight()) {
          // Items parked at (-1000,-1000) by placeStation always land here, since their y exceeds
          // the container height.
          v.setVisibility(View.GONE);

          // A positive difference after the wrap means the selected item lies to the left; e.g.
          // heading 10, bearing 350 gives −340, flipped to 340, so the left arrow is shown.
          float vec = heading - s.getIndex();
          if (Math.abs(vec) > 180) {
            vec = -vec;
          }
          if (s == selectedStation && vec > 0) {
            arrowLeft.setImageResource(R.drawable.ar_left);
            arrowRight.setImageResource(R.drawable.ar_empty);
          } else if (s == selectedStation) {
            arrowLeft.setImageResource(R.drawable.ar_empty);
            arrowRight.setImageResource(R.drawable.ar_right);
          }
        } else { // Position visible stations
          // A visible selected item needs no direction hint, so both arrows are blanked.
          if (s == selectedStation) {
            arrowLeft.setImageResource(R.drawable.ar_empty);
            arrowRight.setImageResource(R.drawable.ar_empty);
          }
          v.setVisibility(View.VISIBLE);
          if (s != selectedStation) {
            v.setLayoutParams(new AbsoluteLayout.LayoutParams(
                itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT, x, y));
          } else {
            // The selected item is stretched down to the bottom of the container so that its
            // selection line reaches the detail panel.
            v.setLayoutParams(new AbsoluteLayout.LayoutParams(
                itemWidth, stationsContainer.getHeight() - y, x, y));
          }
        }

        if (this.viewMode == 1) {
          int hcx = (int) (x + itemWidth / 2f);
          // A line starts at the item's centre but never higher than one item height from the top,
          // and ends at the head point.
          int hcy = (int) Math.max(itemHeight, y + itemHeight / 2f);
          krakens[i * 4] = hcx;
          krakens[i * 4 + 1] = hcy;
          krakens[i * 4 + 2] = headpoint.x;
          krakens[i * 4 + 3] = headpoint.y;
        }
      }
    }
    // Passing overlaid=true means this automatic choice only applies while the selection is not
    // pinned by a tap.
    if (this.selectedStation == null
        || selectedStation.getJourney().getNumericId() != closestStation
            .getJourney().getNumericId()) {
      selectStation(closestStation, true);
    }

    if (this.viewMode == 1) {
      entryPointsContainer.setKrakens(krakens);
    }
    container.invalidate();
  }

  /**
   * All children are removed and re-added; existing item views are reused, and views created here
   * are stored on their items for later passes.
   */
  private void rebuildViews() {
    AbsoluteLayout container = null;
    ArrayList<StationItem> list;
    if (this.viewMode == 0) {
      container = stationsContainer;
      list = this.stations;
    } else {
      container = entryPointsContainer;
      list = entryPoints;
    }

    container.removeAllViews();

    int c = list.size();
    LinearLayout item = null;
    View view;

    for (int i = 0; i < c; i++) {
      StationItem s = list.get(i);
      view = s.getView();
      // Every item is added at (0,0) with wrap-content height; positionStations sets the real
      // positions afterwards.
      item = createItemView(s, this.viewMode == 1, view);
      container.addView(item, new AbsoluteLayout.LayoutParams(
          itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
      if (view == null) {
        s.setView(item);
      }
    }

    if (this.viewMode == 1) {
      // The head item is built once per entry in mode 1: it shows the selected station at twice
      // the item size, centred at the top of the container.
      if (headView == null) {
        headView = createItemView(selectedStation, false, null);
        headView.setVisibility(View.VISIBLE);
        LinearLayout trafficBox = (LinearLayout) headView
            .findViewById(R.id.traffic);
        trafficBox.setLayoutParams(new LinearLayout.LayoutParams(
            (int) (1.5 * itemWidth), itemHeight));
        // E.g. width 800 and item width 100 give a 200-pixel head at x=300, and a head point at
        // (400, item height) for the kraken lines.
        int headWidth = (int) (2 * itemWidth);
        int headHeight = (int) (2 * itemHeight);
        int headX = (int) (stationsContainer.getWidth() / 2f
            - headWidth / 2d);
        container.addView(headView, new AbsoluteLayout.LayoutParams(
            headWidth, headHeight, headX, 0));
        entryPointsContainer.setHeadPosition(
            (int) (stationsContainer.getWidth() / 2f),
            (int) (headHeight / 2f));
      }
      // The rebuild drops highlight state, so the current entry point or station selection is
      // applied again.
      setEntryPointSelection(selectedEntryPoint);
    } else {
      selectStation(selectedStation, selectionExpanded);
    }

    layoutDirty = false;
  }

  private LinearLayout createItemView(StationItem station,
      boolean isEntryPoint, View view) {
    LinearLayout item;
    // New views start GONE and only become visible once positionStations finds them on screen;
    // each click listener is bound to its own station.
    if (view == null) {
      item = (LinearLayout) inflater.inflate(R.layout.ar_item, null);
      item.setVisibility(View.GONE);
      item.setOnClickListener(new ItemClickListener(this, station));
      TextView label = (TextView) item.findViewById(R.id.name);
      label.setText(station.getJourney().getName());
      styleItemView(item, station.getStation(), isEntryPoint);
    } else {
      item = (LinearLayout) view;
    }
    return item;
  }

  private int itemWidth = 0;
  private int itemHeight = 0;

  final void updateSizes() {
    // The item width is an eighth of the container width, using integer division before the floor,
    // and the item height is a quarter of the container height.
    this.itemWidth = (int) Math.floor(stationsContainer.getWidth() / 8);
    this.itemHeight = (int) Math.floor(stationsContainer.getHeight()
        / (float) 4);
    // The visible container covers 26° of the 360° ring; e.g. width 800 gives 800 × 360 / 26 =
    // 11076 pixels, about 42.6 pixels per degree.
    this.ringWidth = stationsContainer.getWidth() * 360 / 26;
    this.ringHeight = 2 * stationsContainer.getHeight();
  }

  private boolean hasIntentLocation = false;

  /**
   * Acts only while neither lastLocation nor currentLocation is set, so the provider callbacks
   * that call it again do nothing once a fix exists.
   */
  private void requestLocation() {
    Location best;
    if (!hasIntentLocation) {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      if (locationManager != null && lastLocation == null
          && currentLocation == null) {
        // Only enabled providers that meet the fine-accuracy criteria are registered, with a
        // minimum time of 5000 ms and no minimum distance.
        List<String> providers = locationManager.getProviders(
            locationCriteria, true);
        for (int i = 0; i < providers.size(); i++) {
          String provider = providers.get(i);
          // Update at least every 5000ms
          locationManager.requestLocationUpdates(
              provider, 5000, 0, ARActivity.this);
        }

        if (currentLocation == null) {
          long maxAge = 10 * 60 * 1000;
          best = null;
          Location loc;
          // Try to get a known location not older than maxAge
          providers = locationManager.getProviders(
              new Criteria(), false);
          // Every provider, enabled or not, is checked for a cached fix younger than ten minutes,
          // and maxAge shrinks to each accepted fix's age so that later providers can only replace
          // it with a fresher one; e.g. a 3-minute-old fix lowers the limit to about 180000 ms.
          for (int i = 0; i < providers.size(); i++) {
            String provider = providers.get(i);
            loc = locationManager.getLastKnownLocation(provider);
            if (loc != null
                && System.currentTimeMillis() - loc.getTime() < maxAge) {
              best = loc;
              maxAge = elapsedSince(loc.getTime());
            }
          }
          if (best != null) {
            onLocationChanged(best);
          }
        }

        // The progress dialog appears only when no fix could be found; cancelling it goes to
        // CancelFinishListener, and onLocationChanged dismisses it once a fix arrives.
        if (currentLocation == null) {
          // Show progress dialog until location is available
          progressDialog = new ProgressDialog(ARActivity.this);
          progressDialog
              .setOnCancelListener(new CancelFinishListener(this));
          String text = Texts.getText("AR_PROGRESS_LOCATION");
          progressDialog.setMessage(text);
          progressDialog.setIndeterminate(true);
          progressDialog.show();
        }
      }
    }
  }

  @Override
  protected void onPause() {
    // The dialog, location updates, sensor listeners, timer and camera are all released before the
    // activity finishes, so a later launch starts over with a fresh instance.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    if (locationManager != null) {
      locationManager.removeUpdates(this);
    }
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }
    super.onPause();
    // The preview is detached from the frame before its camera is stopped.
    cameraContainer.removeView(cameraPreview);
    cameraPreview.stopCamera();
    finish();
  }

  Location currentLocation;

  /**
   * E.g. a fix 30 m from currentLocation is dropped and one 60 m away is accepted; a fix without
   * any accuracy value is always eligible.
   */
  @Override
  public void onLocationChanged(Location location) {
    // Ignore results with accuracy worse than 1km and almost identical
    // locations
    if ((!location.hasAccuracy() || location.getAccuracy() <= 1000f)
        && (currentLocation == null || currentLocation
            .distanceTo(location) >= 50)) {
      currentLocation = location;
      // With stations already loaded, a PositionLoadTask runs for the new position.
      if (stations.size() > 0) {
        startStationTask();
      }

      // A full station reload happens on the first fix directly; on later moves of more than 500 m
      // from the last reload point, a LocationUpdater is posted to the UI handler instead.
      if (lastLocation == null
          || location.distanceTo(lastLocation) > 500f) {
        if (lastLocation == null) {
          startLocationTask(location);
        } else {
          handler.post(new LocationUpdater(this, location));
        }
        lastLocation = location;
      }
      if (this.progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }
  }

  private AlertDialog locationDialog;

  /**
   * Any open dialog is replaced, so only the newest location question is shown; yes goes to
   * LocationDialogListener with this location, no goes to DismissListener.
   */
  protected void showLocationDialog(Location location) {
    if (this.locationDialog != null && locationDialog.isShowing()) {
      locationDialog.dismiss();
    }
    locationDialog = new AlertDialog.Builder(ARActivity.this)
        .setTitle(Texts.getText("AR_LOCATION"))
        .setMessage(
            Texts.getText("AR_ASK_FOR_STATION_UPDATE"))
        .setPositiveButton(Texts.getText("CMD_YES"),
            new LocationDialogListener(this, location))
        .setNegativeButton(Texts.getText("CMD_NO"), new DismissListener(this))
        .create();
    locationDialog.show();
  }

  protected void placeEntryPoints(Location userLocation,
      StationItem station) {
    ArrayList<StationItem> list = this.entryPoints;
    int numItems = list.size();
    StationItem item;
    boolean[][] flags;

    // Placement runs only while the ring has a size and the first item still reports the offset
    // pair (-2000,-2000).
    if (numItems > 0 && ringWidth > 0 && ringHeight > 0
        && list.get(0).getOffsetX() == -2000
        && list.get(0).getOffsetY() == -2000) {
      Collections.sort(list, distanceComparator);

      // A fresh occupancy grid of ringWidth × ringHeight cells; all entry points share one row at
      // half an item height.
      flags = new boolean[ringWidth][ringHeight];
      int yOffset = (int) (itemHeight / 2f);

      for (int i = 0; i < numItems; i++) {
        item = list.get(i);

        updateDistanceAndBearing(userLocation, item);
        // east=true selects the entry point branch of placeStation.
        placeStation(item, bearingToPixelX(item.getIndex()),
            yOffset, flags, true);
      }
    }
  }

  protected void arrangeStations(Location userLocation,
      PositionLoadTask task) {
    // The flag is checked before taking the lock, and every cancellation check returns early with
    // stationsArranged still false, so a cancelled run leaves the ring unarranged.
    if (!this.stationsArranged) {
      synchronized (this) {
        if (!task.isCancelled()) {
          // asynchronously sort and offset views once per location
          // update
          layoutDirty = true;
          Collections.sort(this.stations, distanceComparator);

          // Without ring sizes nothing is placed, yet layoutDirty stays set from above.
          if (!task.isCancelled() && this.ringWidth != 0
              && this.ringHeight != 0) {
            int numItems = stations.size();

            StationItem item;
            // One cell per ring pixel; e.g. 11076 × 960 is about 10.6 million booleans.
            boolean[][] flags = new boolean[ringWidth][ringHeight];

            if (!task.isCancelled()) {
              // Stations are processed nearest first after the sort, so nearer stations take the
              // free cells first.
              for (int i = 0; i < numItems; i++) {
                if (task.isCancelled()) {
                  return;
                }

                item = stations.get(i);
                updateDistanceAndBearing(userLocation, item);

                if (task.isCancelled()) {
                  return;
                }

                placeStation(item,
                    bearingToPixelX(item.getIndex()),
                    distanceToPixelY(item.getJourney()
                        .getIndex()), flags, false);
              }
              stationsArranged = true;
              // Reversing puts the farthest first, so rebuildViews adds them first and nearer
              // items are drawn above them.
              Collections.reverse(stations);
            }
          }
        }
      }
    }
  }

  /**
   * Bearing 0 maps to 0 instead of −1; e.g. 180° on an 11076 ring gives 5538 − 1 = 5537.
   */
  private int bearingToPixelX(float bearing) {
    return (int) (bearing != 0 ? bearing % 360 / 360 * this.ringWidth - 1
        : 0);
  }

  /**
   * 2000 m maps to the ring height minus one item; e.g. 500 m with ring 960 and item 120 gives
   * 0.25 × 840 − 1 = 209. Far larger distances fall below the grid, isFree rejects them, and the
   * station is parked off screen.
   */
  private int distanceToPixelY(int distance) {
    return (int) Math.max(0, distance / 2000f
        * (this.ringHeight - this.itemHeight) - 1);
  }

  private void updateDistanceAndBearing(Location userLocation,
      StationItem station) {
    Location sourcePos = new Location("self");
    // Journey coordinates are micro-degrees, with Y as latitude and X as longitude.
    sourcePos.setLatitude((float) station.getJourney().getOriginY() / 1000000d);
    sourcePos.setLongitude((float) station.getJourney().getOriginX() / 1000000d);
    // The distance in metres is stored in the journey index and read back everywhere as the
    // station's distance.
    station.getJourney().setIndex(
        (int) userLocation.distanceTo(sourcePos));
    int brng = (int) userLocation.bearingTo(sourcePos);
    // bearingTo yields −180 to 180, so negative values are shifted into 0–359; e.g. −90 becomes
    // 270, which is stored as the item index.
    if (brng < 0) {
      brng += 360;
    }
    station.setIndex(brng);
  }

  private void styleItemView(View item, TransportStyle style,
      boolean isEntryPoint) {
    // Entry points get their own image; every item gets the traffic background of its style.
    if (isEntryPoint) {
      ImageView image = (ImageView) item.findViewById(R.id.image);
      image.setImageResource(R.drawable.ar_item_entrypoint);
    }
    LinearLayout trafficbox = (LinearLayout) item
        .findViewById(R.id.traffic);
    trafficbox.setBackgroundResource(style.getTrafficBackground());
  }

  private void placeStation(StationItem station, int xOffset,
      int yOffset, boolean[][] flags, boolean east) {
    // Use the original position if it is free. Otherwise entry points
    // (east) are moved out of screen range, while stations search below
    // and then to the east for a free position and are moved out of
    // screen range if none is found.
    if (isFree(xOffset, yOffset, flags)) {
      // The block is claimed and the item keeps its ideal bearing and distance position.
      markOccupied(xOffset, yOffset, flags);
      station.setOffset(xOffset, yOffset);
    } else {
      if (east) {
        int x = xOffset;
        do {
          x++;
        } while (flags[x % flags.length][yOffset] == true
            && x < flags.length + xOffset);
      } else {
        int x = xOffset;
        int y = yOffset;
        // Walks down the current column until a free block is found or the grid ends, then moves
        // one pixel east and starts again from the ideal row. It stops after a full ring width, or
        // as soon as the ideal row is free at the new column.
        while (true) {
          y++;
          if (y < flags[0].length && !isFree(x, y, flags)) {
            continue;
          }
          if (isFree(x, y, flags)) {
            markOccupied(x, y, flags);
            station.setOffset(x, y);
            return;
          }
          x++;
          if (x >= flags.length + xOffset || isFree(x, yOffset, flags)) {
            break;
          }
          y = yOffset;
        }

        if (isFree(x, yOffset, flags)) {
          markOccupied(x, yOffset, flags);
          station.setOffset(x, yOffset);
          return;
        }
      }
      // Entry points that do not fit, and stations with no free spot, are parked at (-1000,-1000),
      // which positionStations always hides.
      station.setOffset(-1000, -1000);
    }
  }

  /**
   * Marks an item-sized block, wrapping columns past the ring's end back to the start; rows are
   * not wrapped, because isFree already rejected any block reaching the grid bottom.
   */
  private void markOccupied(int xOffset, int yOffset, boolean[][] flags) {
    int max_y = yOffset + itemHeight - 1;
    int max_x = xOffset + itemWidth - 1;
    int store_y = yOffset;
    int width = flags.length;

    while (xOffset <= max_x) {
      int xOffsetCur = xOffset % width;
      yOffset = store_y;
      while (yOffset <= max_y) {
        flags[xOffsetCur][yOffset] = true;
        yOffset++;
      }
      xOffset++;
    }
  }

  private boolean isFree(int xOffset, int yOffset, boolean[][] flags) {
    // check if there is enough space around and downwards
    int max_y = yOffset + itemHeight;
    // The window spans three quarters of an item width either side, clamped at 0 on the left and
    // wrapped on the right; e.g. width 100 at x=500 checks columns 425 to 576 and rows y through y
    // + item height.
    int max_x = xOffset + 3 * itemWidth / 4 + 1;
    int store_x = Math.max(0, xOffset - 3 * itemWidth / 4);
    int store_y = yOffset;
    int fieldWidth = flags.length;
    int maxYOffset = flags[0].length - 1;

    while (store_x <= max_x) {
      int xOffsetCur = store_x % fieldWidth;

      yOffset = store_y;
      while (yOffset <= max_y) {
        // Reaching the last grid row counts as occupied, which keeps markOccupied inside the
        // array.
        if (yOffset >= maxYOffset) { // collision with bottom of screen
          return false;
        }
        if (flags[xOffsetCur][yOffset] == false) {
          yOffset++;
        } else {
          return false;
        }
      }
      store_x++;
    }
    return true;
  }

  protected void onStationClicked(StationItem s, View stationLayout) {
    if (s != null) {
      if (this.viewMode == 0) {
        // Tapping the already pinned station clears it; any other tap pins the station with
        // overlaid=false, which stops automatic reselection.
        if (s == this.selectedStation && !this.selectionExpanded) {
          selectStation(null, false);
        } else {
          selectStation(s, false);
        }
      } else if (s == this.selectedEntryPoint) {
        setEntryPointSelection((StationItem) null);
      } else {
        setEntryPointSelection(s);
      }
    }
  }

  private void setEntryPointSelection(StationItem s) {
    View v = null;
    // The previous entry point loses its whole-item background before the new one is highlighted.
    if (selectedEntryPoint != null) {
      v = selectedEntryPoint.getView();
      if (v != null) {
        v.setBackgroundDrawable(null);
      }
    }
    selectedEntryPoint = s;
    // without a selected entry point the station itself is shown
    if (s == null) {
      s = this.selectedStation;
    }

    v = s.getView();
    if (v != null) {
      View layout = v.findViewById(R.id.name);
      layout.setBackgroundResource(R.drawable.ar_item_bottom_active);
    }

    String entryPointDist = null;
    if (s == selectedStation) {
      entryPointDist = Texts.getText("AR_ENTRYPOINTS_INSTRUCTION");
    } else {
      // E.g. 830 m shows 830 metres and walkingMinutes(830) = 9 minutes.
      entryPointDist = s.getJourney().getIndex()
          + " " + Texts.getText("AR_METERS") + " | "
          + walkingMinutes(s.getJourney().getIndex())
          + " " + Texts.getText("AR_MINUTES");
    }

    entryPointNameView.setText(s.getJourney().getName());
    entryPointDistView.setText(entryPointDist);
  }

  /**
   * True while the selection follows the heading automatically, false after a tap pins a station;
   * overlaid calls are ignored while it is false.
   */
  boolean selectionExpanded = true;

  void selectStation(StationItem station, boolean overlaid) {

    // Automatic calls (overlaid=true) take effect only while unpinned; a tap-driven call
    // (overlaid=false) always applies.
    if (!overlaid || this.selectionExpanded) {

      // The previous item is restored: plain background, no padding, selection line hidden, and
      // height back to wrap content at its current x and y.
      if (selectedStation != null) {
        View v = selectedStation.getView();
        if (v != null) {
          View layout = v.findViewById(R.id.name);
          layout.setBackgroundResource(R.drawable.ar_item_bottom);
          layout = v.findViewById(R.id.toplayout);
          layout.setPadding(0, 0, 0, 0);
          layout = v.findViewById(R.id.ar_selline);
          layout.setVisibility(View.GONE);
          AbsoluteLayout.LayoutParams blap = (AbsoluteLayout.LayoutParams) v
              .getLayoutParams();
          v.setLayoutParams(new AbsoluteLayout.LayoutParams(
              itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT, blap.x, blap.y));
          v.findViewById(R.id.toplayout).requestLayout();
        }
      }

      selectedStation = station;

      if (selectedStation == null) {
        this.arrowLeft.setImageResource(R.drawable.ar_empty);
        this.arrowRight.setImageResource(R.drawable.ar_empty);
        instructionContainer.setVisibility(View.VISIBLE);
        leftContainer.setVisibility(View.GONE);
        rightContainer.setVisibility(View.GONE);
        selectionExpanded = true;
      } else {
        // Only a pinned selection gets the active background; an automatic one just shows the
        // selection line.
        selectionExpanded = overlaid;

        View v = selectedStation.getView();
        if (v != null && !selectionExpanded) {
          View layout = v.findViewById(R.id.name);
          layout.setBackgroundResource(R.drawable.ar_item_bottom_active);
        }

        View layout = v.findViewById(R.id.ar_selline);
        layout.setVisibility(View.VISIBLE);

        AbsoluteLayout.LayoutParams lap = (AbsoluteLayout.LayoutParams) v
            .getLayoutParams();
        // The stored layout is stretched so the item reaches the bottom of the container.
        lap.height = stationsContainer.getHeight() - lap.y;

        // E.g. 1234 m is rounded to 1250 and walks in 14 minutes.
        String distText = roundUpTo(station.getJourney().getIndex(),
            50)
            + " "
            + Texts.getText("AR_METERS_ABBR")
            + " | "
            + walkingMinutes(station.getJourney().getIndex())
            + " " + Texts.getText("AR_MINUTES_ABBR");
        String stationName = station.getJourney().getName();
        if (station.getJourney().getPlace() != null) {
          stationName += ", " + station.getJourney().getPlace();
        }

        stationNameView.setText(stationName);
        stationDistView.setText(distText);

        linesContainer.removeAllViews();
        String[] lines = station.getLines();
        if (lines != null) {
          TextView label;
          LinearLayout.LayoutParams params;
          int bg = station.getStation().getLineBackground();
          // At most three line labels are shown, followed by ".." when more lines exist.
          int max = Math.min(3, lines.length);
          for (int i = 0; i < max; i++) {
            label = new TextView(ARActivity.this);
            label.setText(lines[i]);
            label.setBackgroundResource(bg);
            label.setPadding(2, 2, 2, 2);
            label.setMinimumWidth(20);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(getResources().getColor(
                R.color.haf_white));

            params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 2, 0);
            label.setLayoutParams(params);
            linesContainer.addView(label, params);
          }
          if (lines.length > 3) {
            label = new TextView(ARActivity.this);
            label.setText("..");
            label.setPadding(2, 2, 2, 2);
            params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            label.setLayoutParams(params);
            linesContainer.addView(label, params);
          }
        }

        // Cached departures are shown directly; otherwise the list is hidden and a
        // DeparturesLoadTask is started for this station.
        ArrayList<JourneySections> departures = station.getDepartures();
        if (departures != null && departures.size() >= 0) {
          DepartureListAdapter adapter = new DepartureListAdapter(
              ARActivity.this, departures);
          departureList.setAdapter(adapter);
          departureList.setVisibility(View.VISIBLE);
          departuresProgress.setVisibility(View.GONE);
        } else {
          departureList.setVisibility(View.GONE);
          startDepartureTask(station);
        }

        // The entry point button appears only when the journey has history items to show in mode
        // 1.
        if (station.getJourney().getHistory().size() > 0) {
          entryPointsButton.setVisibility(View.VISIBLE);
        } else {
          entryPointsButton.setVisibility(View.GONE);
        }
        instructionContainer.setVisibility(View.GONE);
        leftContainer.setVisibility(View.VISIBLE);
        rightContainer.setVisibility(View.VISIBLE);
      }
    }
  }

  private View.OnClickListener stationsClickListener = new RefreshClickListener(
      this);

  private View.OnClickListener entryPointsClickListener = new ModeOneClickListener(
      this);

  /**
   * 0.012 minutes per metre, about 83 m per minute, truncated; e.g. 1000 m gives 12.
   */
  static int walkingMinutes(int history) {
    return (int) (.0120d * history);
  }

  /**
   * While any fix exists, requestLocation only dismisses the progress dialog, so these callbacks
   * matter only before the first location.
   */
  @Override
  public void onProviderDisabled(String provider) {
    requestLocation(); // redo because preferred provider was disabled
  }

  @Override
  public void onProviderEnabled(String provider) {
    requestLocation(); // redo because a provider was enabled

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    requestLocation(); // redo because provider changed
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float values[] = ((SensorEvent) event).values;

    // Magnetometer readings are only stored; accelerometer readings also update the tilt.
    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      System.arraycopy(((SensorEvent) event).values, 0,
          magneticValues, 0, 3);
    } else if (((SensorEvent) event).sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      System.arraycopy(((SensorEvent) event).values, 0, accelValues,
          0, 3);
      float gY = values[2];
      float gZ = values[0];

      // Tilt from the ratio of two acceleration axes in degrees, with a fixed angle when the
      // divisor is 0; e.g. values[0] = −9.5 and values[2] = 2.5 give atan ≈ −75.3°.
      double azi = Math
          .toDegrees(gY != 0.0D ? Math.atan(gZ / gY)
              : gZ < 0.0D ? HALF_PI
                  : gZ >= 0.0D ? HALF_PI * 3D : 0.0D);

      // Shifts the angle by 90° toward 0; e.g. −75.3 becomes 14.7, inside the 10–25 tilt band.
      azi = azi < 0 ? azi + 90 : azi - 90;
      // Changes of 3° or less are ignored, so sensor jitter does not trigger repositioning.
      if (Math.abs(azi - azimuth) > 3) {
        azimuth = azi;
        bearingChanged = true;
      }
    }
    // The heading is recomputed on every event of either sensor from the latest stored pair.
    updateHeading();
  }

  private void updateHeading() {
    if (accelValues != null && magneticValues != null) {
      float[] inR = new float[16];
      float[] I = new float[16];
      // getRotationMatrix fails for unusable readings such as free fall; the heading is then left
      // unchanged.
      boolean success = SensorManager.getRotationMatrix(inR, I,
          accelValues, magneticValues);
      float[] orientValues = new float[3];
      if (success) {
        SensorManager.getOrientation(inR, orientValues);
        for (int i = 0; i < orientValues.length; i++) {
          orientValues[i] = (float) Math.toDegrees(orientValues[i]);
        }

        // The orientation azimuth is converted to degrees and normalized into [0,360).
        float hdg = (orientValues[0] + 360) % 360;
        float sum = 0;
        float min = 0;
        float max = 0;
        float delta = 0;
        if (headingHistory != null) {
          // The history shifts by one, the newest heading goes to slot 0, and the scan walks from
          // newest to oldest.
          for (int i = headingHistory.length - 1; i > 0; i--) {
            headingHistory[i] = headingHistory[i - 1];
          }
          headingHistory[0] = hdg;
          int i = 0;
          for (i = 0; i < headingHistory.length; i++) {
            delta = headingHistory[i] - hdg;
            if (delta < -180) {
              delta += 360;
            }
            // Deltas are accumulated while the spread between the lowest and highest delta stays
            // within 15°; the first entry beyond that ends the run, so a sudden turn cancels the
            // smoothing.
            min = Math.min(min, delta);
            max = Math.max(max, delta);
            if (Math.abs(min) + max <= 15) {
              sum += delta;
            } else {
              i++;
              break;
            }
          }
          i--;
          // The mean offset of the consistent run is added to the new heading, pulling it toward
          // recent readings.
          hdg += sum / Math.max(1, i);
        } else {
          // The first reading fills the whole history, so smoothing starts without a jump.
          headingHistory = new float[10];
          for (int i = 0; i < headingHistory.length; i++) {
            headingHistory[i] = hdg;
          }
        }
        // Adds 90° and wraps into [0,360); e.g. 300 becomes 30.
        hdg = (hdg + 90) % 360;
        if (hdg < 0) {
          hdg = hdg + 360;
        }
        // Changes of 1° or less are ignored to avoid constant repositioning.
        if (Math.abs(hdg - heading) > 1) {
          heading = hdg;
          headingChanged = true;
        }
      }
    }
  }

  /**
   * Milliseconds from the given wall-clock time to now; negative if the time lies in the future.
   */
  public static long elapsedSince(long reftime) {
    return Calendar.getInstance().getTimeInMillis() - reftime;
  }

  /**
   * Under an hour gives whole minutes, e.g. 210000 ms gives 3; under a day gives whole hours after
   * ">", e.g. 150 minutes gives ">2"; anything older gives ">24".
   */
  public static String formatAge(long time) {
    if (time < 60 * 60 * 1000) {
      return String.valueOf((int) (time / (1000 * 60))) + " "
          + Texts.getText("AR_MINUTES_ABBR");
    }
    if (time < 24 * 60 * 60 * 1000) {
      return ">" + String.valueOf((int) (time / (1000 * 60 * 60))) + " "
          + Texts.getText("AR_HOURS_ABBR");
    }
    return ">24 " + Texts.getText("AR_HOURS_ABBR");
  }

  public static int roundUpTo(int distance, int factor) {
    int upOffset = distance % factor;

    // Rounds to the nearest multiple, with halves going up; e.g. 1224 gives 1200 and 1225 gives
    // 1250 with factor 50.
    if (upOffset < factor / 2) {
      return distance - upOffset;
    } else {
      return distance - upOffset + factor;
    }
  }

  void startDepartureTask(StationItem station) {
    // Any earlier departure load is cancelled, interrupting it if running, so only the latest
    // station's departures arrive.
    if (departureTask != null) {
      departureTask.cancel(true);
    }
    departureTask = new DeparturesLoadTask(this, station);
    departureTask.execute();
  }

  final void startStationTask() {
    // A new arrangement task starts only when none is running; pending or finished tasks are
    // replaced.
    if (stationTask == null
        || stationTask.getStatus() != AsyncTask.Status.RUNNING) {
      stationTask = new PositionLoadTask(this);
      stationTask.execute();
    }
  }

  void startLocationTask(Location location) {
    // A reload returns to the station panorama, drops the old stations and cancels any earlier
    // load before starting one for this location.
    setViewMode(0);
    stations.clear();
    layoutDirty = true;
    if (locationTask != null) {
      locationTask.cancel(true);
    }
    locationTask = new StationLoadTask(this);
    locationTask.execute(location);
  }

  /**
   * The activity itself serves as the context for AppContext users.
   */
  @Override
  public Context getContext() {
    return this;
  }

  @Override
  public TalnolorApp getTalnolorApp() {
    throw new UnsupportedOperationException();
  }

  @Override
  public TalnolorConfig getController() {
    return TalnolorConfig.create(this);
  }
}
