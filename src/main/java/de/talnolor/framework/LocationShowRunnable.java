package de.talnolor.framework;

class LocationShowRunnable implements Runnable
{
	final TrainSearchLocationCallback callback;

	final int coordX;
	final int coordY;

	LocationShowRunnable(TrainSearchLocationCallback callback, int coordX, int coordY)
	{
		this.callback = callback;
		this.coordX = coordX;
		this.coordY = coordY;
	}

	/**
	 * An open map page is reused. Otherwise a live map page is built that shows the trains without
	 * tracking the live map's last camera position (setLiveEnabled), centred on the train, then shown.
	 */
	public void run()
	{
		// map page already open
		if (callback.itemClick.page.talnolorContext.getTalnolorApp().getMapFragment() != null)
		{
			callback.itemClick.page.talnolorContext.getTalnolorApp().getMapFragment().showLocation(coordX, coordY);
		}
		else
		{
			// otherwise open a new map page
			BasePage page = new BasePage(callback.itemClick.page.talnolorContext, null);
			page.setActive(true);
			page.setLiveEnabled(false);
			page.showLocation(coordX, coordY);
			callback.itemClick.page.talnolorContext.getTalnolorApp().navigateTo(page, null, "livemap", 12);
		}
	}
}
