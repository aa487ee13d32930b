package de.talnolor.framework;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.talnolor.android.dbzugradarpv.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class CachedImage {

	private static Hashtable propertiesCache = null;

	private static Hashtable drawableCache = null;
	private static Hashtable scaledCache = null;

	/**
	 * Filled on every sprite load; 0 until the first one.
	 */
	private static int screenDensity = 0;

	private Bitmap bitmap;
	private boolean broken;

	private int index = 0;
	private int count = 0;

  public CachedImage(Bitmap bmp) {
    this.bitmap = bmp;
  }

  public CachedImage(AppContext ap, String base, String key, int srcSize, boolean index) {
    Bitmap slider = loadDrawable(ap, base, index);

    // propertiesCache is created by loadDrawable above, so that call must come first.
    Hashtable props = (Hashtable) propertiesCache.get(base);
    if (props == null) {
      props = Texts.loadTextTable(ap, base);
      if (props != null) {
        propertiesCache.put(base, props);
      }
    }

    int i = 0;
    if (key != null) {
      try {
        // A missing key, a non-numeric value or a missing table all land in the catch and yield
        // the broken icon.
        i = Integer.parseInt((String) props.get(key));
      } catch (Exception ex) {
        if (props == null) {
          Log.i("MultiImage", base + ".properties not found", ex);
        } else {
          Log.i("MultiImage", "key " + key + " in " + base
              + ".properties not found", ex);
        }
        bitmap = getBrokenIcon(ap);
        return;
      }
    }

    // srcSize is passed as the icon count of the sprite row.
    bitmap = sliceSprite(ap, base, key, slider, i, srcSize, index);
  }

  public CachedImage(AppContext ap, byte[] buf, int start, int len) {
    try {
      InputStream data = new ByteArrayInputStream(buf, start, len);
      // Any decode failure, including a null drawable, gives the broken icon.
      Drawable image = BitmapDrawable.createFromStream(data, "");
      bitmap = ((BitmapDrawable) image).getBitmap();
      data.close();
    } catch (Exception e) {
      bitmap = getBrokenIcon(ap);
    }
  }

	public CachedImage(AppContext ap, String path) {
		this(ap, path, null, 0, false);
	}

	public CachedImage(AppContext ap, String base, String key) {
		this(ap, base, key, 0, false);
	}

	public CachedImage(AppContext app, String base, String key, boolean index) {
		this(app, base, key, 0, index);
	}

	/**
	 * Cuts icon number i out of a sprite and scales it to the screen density.
	 *
	 * @param i
	 *            number of element
	 * @param count
	 *            number of icons in the sprite row; -1 uses the whole width,
	 *            0 uses the sprite height as icon width
	 */
	private Bitmap sliceSprite(AppContext ap, String base, String key,
			Bitmap slider, int i, int count, boolean index) {

		int size = slider.getWidth();
		if (count == -1) {
			// the whole sprite is one icon
			size = slider.getWidth();
		} else {
			// square icons
			size = slider.getHeight();
		}

		// split the width evenly into count icons
		if (count > 0) {
			size = slider.getWidth() / count;
		}

		// Guards against icons past the right edge, e.g. width 96, size 32: i=3 needs 128 pixels
		// and fails.
		if ((i + 1) * size > slider.getWidth()) {
			if (key == null) {
				Log.i("MultiImage", base + ", icon nr " + i + " not found",
						new Exception());
			} else {
				Log.i("MultiImage", base + "," + key + ", icon nr " + i
						+ " not found", new Exception());
			}
			// on accessing wrong icon, return broken icon
			return getBrokenIcon(ap);
		}

		if (scaledCache == null) {
			scaledCache = new Hashtable();
		}

		// The key joins base, icon number and variant flag, e.g. "bus" + 2 + false gives
		// "bus2false"; it ignores count, so one base sliced with different counts shares entries.
		Bitmap currentBitmap = getCachedBitmap(base + i + index);

		if (currentBitmap == null) {

			Bitmap smallbitmap = Bitmap.createBitmap(slider, i * size, 0, size,
					slider.getHeight());

			// scale icons to the screen density
			currentBitmap = Bitmap.createScaledBitmap(smallbitmap,
					smallbitmap.getScaledWidth(screenDensity),
					smallbitmap.getScaledHeight(screenDensity), true);

			// reset density so the icon is not scaled again when drawn
			currentBitmap.setDensity(0);

			putCachedBitmap(base + i + index, currentBitmap);
		}

		return currentBitmap;

	}

	/**
	 * returns a cached scaled bitmap if exists
	 */
	private static Bitmap getCachedBitmap(String formattedKey) {
		if (scaledCache == null)
			return null;

		return (Bitmap) scaledCache.get(formattedKey);
	}

	/**
	 * put a cached scaled bitmap to cache
	 */
	private static void putCachedBitmap(String formattedKey, Bitmap bitmap) {

		if (scaledCache == null) {
			scaledCache = new Hashtable();
		}

		scaledCache.put(formattedKey, bitmap);

	}

	public CachedImage(AppContext app, byte[] content) {
		this(app, content, 0, content.length);
	}

	/**
	 * stores the screen density to scale images correctly
	 */
	private void loadDensity(AppContext ap) {
		screenDensity = ap.getContext().getApplicationContext().getResources()
				.getDisplayMetrics().densityDpi;
	}

	/**
	 * Loads a drawable resource by name, using a cache.
	 *
	 * worth mentioning: the suffix "_small" is appended if the small variant
	 * is requested
	 *
	 * @param path the name of the drawable to load
	 * @return the drawable
	 */
	private Bitmap loadDrawable(AppContext ap, String path, boolean index) {

		loadDensity(ap);

		String name = path;
		if (index) {
			name = path + "_small";
		}

		if (propertiesCache == null) {
			propertiesCache = new Hashtable();
		}

		if (drawableCache == null) {
			drawableCache = new Hashtable();
		}

		Bitmap bmp = (Bitmap) drawableCache.get(name);

		if (bmp == null) {

			String packageName = ap.getContext().getApplicationContext()
					.getPackageName();
			Resources res = ap.getContext().getApplicationContext()
					.getResources();

			// An unknown name yields the broken icon, which is not stored in drawableCache, so
			// lookup repeats each time.
			int lookup = res.getIdentifier(name, "drawable", packageName);
			if (lookup == 0) {
				bmp = getBrokenIcon(ap);
			} else {

				try {

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decoded unscaled so sprite offsets stay in source pixels; scaling happens
					// per icon later.
					options.inScaled = false;

					bmp = BitmapFactory
							.decodeResource(res, lookup, options);
				} catch (Exception ex) {
					Log.i("MultiImage", path + " not found", ex);
					return getBrokenIcon(ap);
				}

				drawableCache.put(name, bmp);
			}
		}

		return bmp;
	}

  /**
   * Returns the bitmap.
   */
  public Bitmap getBitmap() {
    return this.bitmap;
  }

  /**
   * Returns the integer width of the displayed image in pixels.
   */
	public int getWidth() {
		return bitmap.getWidth();
	}

  /**
   * Returns the integer height of the displayed image in pixels.
   */
	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * Returns a broken file icon if loading of a real resource fails
	 */
	public final Bitmap getBrokenIcon(AppContext ap) {
		// Marks this instance as broken even though the shared icon is cached.
		broken = true;

		// Keyed by the resource id, so it cannot collide with sprite keys that start with a name.
		Bitmap bmp = getCachedBitmap(String.valueOf(R.drawable.haf_file_broken));

		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(ap.getContext().getResources(),
					R.drawable.haf_file_broken);
			putCachedBitmap(String.valueOf(R.drawable.haf_file_broken), bmp);
		}

		return bmp;
	}

	/**
	 *
	 * @return if resource fails loading and broken icon was returned
	 */
	public boolean isBroken() {
		return broken;
	}
}
