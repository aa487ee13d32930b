/*
 * Keeps one train's display data and a list of timed position samples. From the samples that
 * bracket the current time it derives the train's map position, heading and standing state by
 * interpolation. addSample fills the sample list batch by batch and updatePosition reads it, and
 * both lock the list while doing so. getBitmap builds the train's map icon and keeps it in a cache
 * shared by every instance, so trains with the same key reuse one bitmap. The remaining members
 * hold values set by the caller for display.
 */
package de.talnolor.android.livemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.main.TalnolorDateTime;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TrainInfo {
	private String id;
	private String label;
	private TrainCategory category;
	private String description = "";
	/**
	 * This list is guarded by its own monitor. updatePosition scans it in list order, so samples
	 * are expected in ascending time.
	 */
	private List<TrainSample> samples = new LinkedList<TrainSample>();
	/**
	 * The last computed position. It is returned unchanged whenever no recomputation happens.
	 */
	private ItemSnapshot snapshot;
	/**
	 * Volatile, so a read through isStanding sees the latest value written by updatePosition.
	 */
	private volatile boolean standing = false;
	private float heading;
	private int zoomLevel;
	/**
	 * Batch time of the samples now held. A sample with a later batch time replaces the whole
	 * list.
	 */
	private long lastTime;
	private String title;
	private String stateText;
	private String delay;
	private String route, tripId, remark, departureTime, rawDate, date;
	private String subtitle;
	private String origin, destination;
	private String trainNumber;
	private int iconIndex, imageIndex;
	private int productMask;
	private int priority;
	private int fillColor = 0xffffff, strokeColor = 0xff000000;
	private boolean highlighted = false;
	private String vehicleId;
	private int flags;
	private AppContext context;
	/**
	 * Read from configuration on the first product-mode bitmap build and then kept for every later
	 * build.
	 */
	private static Boolean trainAsCircle = null;
	private static Hashtable<String, Bitmap> bitmapCache = new Hashtable<String, Bitmap>();
	
	public TrainInfo(AppContext context, String id) {
		this.id = id;
		this.context = context;
	}
	
	/**
	 * Interpolates the current position between the samples surrounding the current time.
	 */
	public ItemSnapshot updatePosition(boolean recalculate) {
		// With recalculate false, the last snapshot is returned without touching the samples.
		if (recalculate) {
			long time = new TalnolorDateTime().getMillis();
			TrainSample current = null, next = null;
			synchronized(samples) {
				for(Iterator<TrainSample> it = samples.iterator();it.hasNext();) {
					TrainSample sample = it.next();
					// current ends as the last sample not after now, and next as the first sample
					// after now.
					if (sample.time <= time)
						current = sample;
					else if (sample.time > time) {
						next = sample;
						break;
					}
				}
			}
			// Before the first sample or after the last one, one side is missing and the previous
			// snapshot stays.
			if (current != null && next != null) {
				// Linear interpolation: with current at time 1000 and x 0, and next at time 2000
				// and x 100, a time of 1500 gives x = 0 + 500 * 100 / 1000 = 50.
				long x = (long)current.x +  (time - current.time) * (next.x - current.x) / (next.time - current.time);
				long y = (long)current.y +  (time - current.time) * (next.y - current.y) / (next.time - current.time);
				// The heading is the direction in degrees of the step from current to next, taken
				// from atan2 of the y and x changes.
				this.heading = (float)Math.toDegrees(Math.atan2(next.y - current.y, next.x - current.x));
				// No speed and no change in y counts as standing. The heading then depends only on
				// zoom: zoom 4 gives 90 - 45 = 45.
				if (current.speed <= 0 && y == current.y) {
					this.standing = true;
					this.heading = 90 - zoomLevel * 11.25f;
				} else
					this.standing = false;
				// State and delay come from the earlier sample and are not interpolated.
				this.stateText = "" + current.state;
				this.delay = "" + current.delay;
				this.snapshot = new ItemSnapshot((int)x, (int)y, 0, null, null);
			}
		}
		return this.snapshot;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public TrainCategory getCategory() {
		return this.category;
	}
	
	public void setCategory(TrainCategory category) {
		this.category = category;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public Bitmap getBitmap() {
		Bitmap ret;
		// The static cache is shared by all trains and keyed by label in line mode and by image
		// index and fill colour otherwise, so a bitmap is built once per key.
		if (TrainProvider.getInstance(context).isLineMode()) {
			ret = bitmapCache.get(this.getLabel());
			if (ret == null) {
				CachedImage ci = new CachedImage(context, "haf_linelivemaptrainicons",
					this.getLabel());
				// A missing line icon falls back to the REPLACE image.
				if (ci.isBroken())
					ci = new CachedImage(context, "haf_linelivemaptrainicons", "REPLACE");
				ret = ci.getBitmap();
				bitmapCache.put(this.getLabel(), ret);
			}
		} else {
			int imageIndex = this.getImageIndex();
			String cacheIndex = "" + imageIndex + "_" + this.fillColor;
			ret = bitmapCache.get(cacheIndex);
			if (ret == null) {
				CachedImage ci = new CachedImage(context, "haf_products",
						TrainProvider.getInstance(context).getProductImageName(imageIndex), false);
				// In product mode a missing image throws an exception instead of falling back.
				if (ci.isBroken())
					throw new RuntimeException("image does not exist");
				if (trainAsCircle == null)
					trainAsCircle = "1".equals(context.getController().getConfig("LIVEMAP_TRAIN_AS_CIRCLE"));
				if (trainAsCircle) {
					// The circle icon is an r by r bitmap with a filled disc, a black outline and
					// the product image centred on it. With r = 30 and an image 20 wide, the
					// image's x offset is 5.
					int r = TrainProvider.getInstance(context).getIconSize();
					ret = Bitmap.createBitmap(r, r, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(ret);
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					Paint whiteBg = new Paint();
					whiteBg.setAntiAlias(true);
					whiteBg.setStyle(Paint.Style.FILL);
					// 0xffffff, which has no alpha, marks an unset fill color, and the product
					// color is used instead; the fill colour is part of the cache key.
					whiteBg.setColor(this.fillColor == 0xffffff ? TrainProvider.getInstance(context).getProductColor(imageIndex) : this.fillColor);
					c.drawArc(new RectF(1, 1, r - 1, r - 1), 0, 360, true, whiteBg);
					whiteBg.setStyle(Paint.Style.STROKE);
					whiteBg.setColor(0xff000000);
					c.drawArc(new RectF(1, 1, r - 1, r - 1), 0, 360, true, whiteBg);
					Bitmap b2 = ci.getBitmap();
					c.drawBitmap(b2, (r - b2.getWidth()) / 2, (r - b2.getHeight()) / 2, paint);
				}
				else
					ret = ci.getBitmap();
				bitmapCache.put(cacheIndex, ret);
			}
		}
		return ret;
	}
	
	public float getHeading() {
		return this.heading;
	}
	
	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
	
	public boolean isStanding() {
		return this.standing;
	}
	
	public void addSample(long time, int x, int y, int speed, long updateTime, int state, int delay) {
		synchronized(samples) {
			// A newer batch time empties the list first. Samples with the same or an older batch
			// time are appended.
			if (this.lastTime < time) {
				this.lastTime = time;
				this.samples.clear();
			}
			TrainSample sample = new TrainSample(this);
			sample.x = x;
			sample.y = y;
			sample.speed = speed;
			// Interpolation uses updateTime. The time argument only tells batches apart.
			sample.time = updateTime;
			sample.state = state;
			sample.delay = delay;
			this.samples.add(sample);
		}
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}
	
	public String getOrigin() {
		return this.origin;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestination() {
		return this.destination;
	}

	public void setTrainNumber(String trainNumber) {
		this.trainNumber = trainNumber;
	}

	public void setIconIndex(int iconIndex) {
		this.iconIndex = iconIndex;
	}

	public int getIconIndex() {
		return this.iconIndex;
	}

	public void setImageIndex(int imageIndex) {
		this.imageIndex = imageIndex;
	}

	public int getImageIndex() {
		return this.imageIndex;
	}

	public void setProductMask(int productMask) {
		this.productMask = productMask;
	}

	public int getProductMask() {
		return this.productMask;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getVehicleId() {
		return this.vehicleId;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return this.flags;
	}

	/**
	 * Delay in minutes at the current position, as text; null until a position is known.
	 */
	public String getDelay() {
		return this.delay;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getRoute() {
		return this.route;
	}

	public void setTripId(String tripId) {
		this.tripId = tripId;
	}

	public String getTripId() {
		return this.tripId;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return this.remark;
	}

	/**
	 * @param departureTime "HH:MM" at the origin
	 */
	public void setDepartureTime(String departureTime) {
		this.departureTime = departureTime;
	}

	public String getDepartureTime() {
		return this.departureTime;
	}

	/**
	 * @param rawDate the departure day as given by the server, "dd.MM.yyyy"; may be empty
	 */
	public void setRawDate(String rawDate) {
		this.rawDate = rawDate;
	}

	public String getRawDate() {
		return this.rawDate;
	}

	/**
	 * @param date the departure day "dd.MM.yy"
	 */
	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return this.date;
	}

	public boolean isSpecialState() {
		// True when any of the bits 0x2, 0x4 or 0x10 is set together with bit 0x4 or 0x8. So flags
		// 0x4 gives true, 0x8 alone gives false, and 0x18 gives true.
		return (flags & 0x16) != 0 && (flags & 0x4) != 0 ||
			(flags & 0x16) != 0 && (flags & 0x8) != 0;
	}
}
