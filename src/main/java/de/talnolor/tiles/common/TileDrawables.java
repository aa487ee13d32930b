package de.talnolor.tiles.common;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Helpers for tile drawables.
 */
public class TileDrawables {

	/**
	 * A cached tile whose bitmap is missing or has been recycled only holds the place of a tile and
	 * must be loaded again.
	 */
	public static boolean isPlaceholder(Drawable drw) {
		// Any other kind of drawable counts as a real tile and is never reloaded.
		if (!(drw instanceof BitmapDrawable))
			return false;
		Bitmap bitmap = ((BitmapDrawable) drw).getBitmap();
		return bitmap == null || bitmap.isRecycled();
	}
}
