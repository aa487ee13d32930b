package de.talnolor.android;

/**
 * Look of the AR station boxes for one class of products (a product mask, 0 for unknown).
 */
public class TransportStyle {

	private final int productMask;

	private final int colorRes;

	private final int topDrawableRes;

	private final int trafficDrawableRes;

	/**
	 * All values except the product mask are resource ids, kept as given.
	 */
	public TransportStyle(int productMask, int colorRes, int topDrawableRes, int trafficDrawableRes) {
		this.productMask = productMask;
		this.colorRes = colorRes;
		this.topDrawableRes = topDrawableRes;
		this.trafficDrawableRes = trafficDrawableRes;
	}

	/**
	 * The drawable resource for the traffic box background.
	 */
	public int getTrafficBackground() {
		return trafficDrawableRes;
	}

	/**
	 * The product colour, used behind the line labels.
	 */
	public int getLineBackground() {
		return colorRes;
	}
}
