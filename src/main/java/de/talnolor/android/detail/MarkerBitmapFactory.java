/*
 * Draws map marker bitmaps for locations: a white bubble shape with a black outline and a tip at
 * the bottom, the location name on top and rows of product and line icons below. loadIconBitmaps
 * turns each attribute row produced by the stop parser into a product icon followed by line-name
 * labels. It takes the icon from a matching layer item when one exists. Product codes are read
 * from PRODn config entries into a shared static table on first use.
 */
package de.talnolor.android.detail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.ListItem;
import de.talnolor.main.TalnolorConfig;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.Location2;

import java.util.Enumeration;
import java.util.Hashtable;

public class MarkerBitmapFactory
{
	
	/**
	 * Maps product bit masks to their PROD config key names; filled by loadProductNames.
	 */
	private static Hashtable<Long,String> productNames = new Hashtable<Long,String>(); 
	
	/**
	 * Returns null when the location has no attributes. Row i holds slot 0 for the product icon
	 * and, unless single, one label per line name, so its length equals the attribute row length.
	 */
	public static Bitmap[][] loadIconBitmaps(AppContext context, Location2 loc, boolean single, boolean useCache)
	{
		loadProductNames(context);
		
		// Configuration holen
		LocationLayerConfig conf = LocationLayerConfig.getInstance(context);
		
		// Attribute holen
		Object[][] locAttr = loc.getAttributes();
		
		// Bitmaps aufbauen
		Bitmap[][] locBitmaps = null;
		
		// Hilfseintrag erzeugen
		Location2 locTmp = new Location2();
		// A helper location with the marker's type and, for each candidate, the product code as
		// accuracy lets findItemFor pick an item as it would for a real location.
		locTmp.setType(loc.getType());
		
		// Bitmaps erzeugen
		if(locAttr != null)
		{
			locBitmaps = new Bitmap[locAttr.length][];
			for(int i = 0; i<locAttr.length; i++)
			{
				// Klasse holen
				long clazz = (Long)locAttr[i][0];
				
				// Array erzeugen
				locBitmaps[i] = new Bitmap[single?1:locAttr[i].length];
				
				// Icon
				String prodName = "";
				// The first product code, in the table's enumeration order, that contains every
				// bit of the class wins; if none does, slot 0 stays null and prodName stays empty.
				for(Enumeration<Long> e = productNames.keys(); e.hasMoreElements(); )
				{	
					// Prod Code holen
					long prodCode = e.nextElement();
					locTmp.setAccuracy((int)prodCode);
					
					// Pruefen, ob passend
					if((clazz & prodCode) == clazz)
					{
						// Namen holen
						prodName = productNames.get(prodCode);
						
						// Bitmap holen
						if(prodName != null)
						{
							CachedImage item = conf.findItemFor(locTmp);
							locBitmaps[i][0] = item != null? item.getBitmap() : null;
						}
						// Falls back to the product image named by the PROD key when no layer item
						// gives a bitmap.
						if(locBitmaps[i][0] == null) 
							locBitmaps[i][0] = new CachedImage(context, "haf_products", prodName, useCache).getBitmap();
							
						break;
					}
				}
				
				// Liniennamen
				if(!single)
				{
					// Each label gets "FFFFFF" and the product colour masked to 24 bits as six hex
					// digits, so 0xFF00A0E0 becomes "00a0e0".
					for(int j = 1; j<locAttr[i].length; j++)
					{
						// Text holen
						String text = locAttr[i][j].toString();
						
						// Bitmap erzeugen
						locBitmaps[i][j] = AppHelper.createLabelIcon(
								context,
								text,
							    "FFFFFF",
							    String.format("%06x", TalnolorUtils.productColor(context,prodName) & 0xFFFFFF),
							    useCache).getBitmap();
					}
				}
			}
		}
		       
		// Ergebnis zurueckgeben
		return locBitmaps;
	}
	
	/**
	 * Sizes the bitmap from the measured name and the icon rows, then draws the bubble, the name
	 * and the icons.
	 */
	public static Bitmap createLabelMarker(AppContext context, Location2 loc, boolean single, int maxWidth)
	{
		// Paint erzeugen
		Paint  p = new Paint();
		p.setAntiAlias(true);
		p.setTypeface(Typeface.DEFAULT);
		p.setTextSize(ListItem.getFontScale()*context.getTalnolorApp().getResources().getDisplayMetrics().density*0.9f);
		
		// Text messen
		Rect  bounds = new Rect();
		String text  = loc.getName();
		p.getTextBounds(text,0,text.length(),bounds);
		int textWidth  = bounds.width();
		int textHeight = bounds.height();
		
		// Iconleiste abfragen
		int iconHeight       = 0;
		Bitmap[][] iconsBM   = loadIconBitmaps(context,loc,single,true);
		int rows             = 0;
		
		// Bitmap-Abmessungen ermitteln
	    float density = context.getTalnolorApp().getResources().getDisplayMetrics().density;
		// With density 2, spacing is 4 px and the tip is 30 px high.
		int spacing    = (int)(2*density); 
		int tipHeight  = (int)(15*density);
		
		// Body-Dimensionen
		int bodyHeight= 0;
		int bodyWidth = 0;
		
		// Iconleiste vermessen
		if(iconsBM != null)
		{
			for(int i = 0; i<iconsBM.length; i++)
			{
				// Breite und Hoehe ermitteln
				int lineWidth = 0; 
				// In single mode only the first non-null icon of each row counts, and the rows'
				// widths are added side by side. Otherwise the widest row, including a spacing
				// after each icon, sets the width.
				for(int j = 0; j<iconsBM[i].length; j++)
				{
					if(iconsBM[i][j] == null) continue;
					iconHeight = Math.max(iconsBM[i][j].getHeight(),iconHeight);
					lineWidth  += iconsBM[i][j].getWidth();
					if(single && j >= 0) break;
					lineWidth  += spacing;
				}
				if(!single) bodyWidth = Math.max(lineWidth,bodyWidth);
				else bodyWidth += lineWidth;
			}
		
			// Zeilen festlegen
			rows = single? 1 : iconsBM.length;
		}
		// Width is capped at maxWidth, so wider content is clipped. With density 2, text height
		// 20, icon height 24 and two rows, the height is 20 + 48 + 4*4 + 30 = 114.
		bodyWidth  = Math.min(maxWidth,Math.max(textWidth,bodyWidth)+2*spacing);
		bodyHeight = textHeight + iconHeight*rows + spacing*(rows + 2) + tipHeight;
		
		// Bitmap erzeugen
		Bitmap bm = Bitmap.createBitmap(bodyWidth,bodyHeight,Bitmap.Config.ARGB_8888);
		Canvas c  = new Canvas(bm);
		
		// "Leinwand" komplett freimachen
		bm.eraseColor(0);

		// Hintwerarund zeichnen
		Path path = new Path();
		// The outline runs down the left edge, in to a tip tipHeight wide centred at the bottom,
		// then back up the right edge.
		path.moveTo(0,0);
		path.lineTo(0,bodyHeight-tipHeight);  
		path.lineTo((bodyWidth-tipHeight)/2,bodyHeight-tipHeight);
		path.lineTo(bodyWidth/2,bodyHeight);
		path.lineTo((bodyWidth+tipHeight)/2,bodyHeight-tipHeight);  
		path.lineTo(bodyWidth,bodyHeight-tipHeight);
		path.lineTo(bodyWidth,0);
		path.close();
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xffffffff);
		c.drawPath(path, p);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(0xff000000);
		c.drawPath(path, p);

		// Text zeichnen
		p.setTextAlign(Paint.Align.CENTER);
		// With centre alignment at half the text width plus spacing, the name starts spacing
		// pixels from the left edge, and its baseline sits spacing below the text height.
		c.drawText(text,bounds.width()/2+spacing,bounds.height()+spacing,p);
		
		// Iconleiste zeichnen
		if(iconsBM != null)
		{
			int y      = textHeight + 2*spacing;
			if(single)
			{
				for(int i = 0; i<iconsBM.length; i++)
				{
					if(iconsBM[i].length < 1 || iconsBM[i][0] == null) continue;
					c.drawBitmap(iconsBM[i][0], spacing,y+(iconHeight-iconsBM[i][0].getHeight())/2,p);
					// spacing doubles as the running x position here, so single-mode icons sit
					// next to each other without gaps.
					spacing += iconsBM[i][0].getWidth();
				}
			}
			else
			{
				for(int i = 0; i<iconsBM.length; i++)
				{
					int x = spacing;
					for(int j = 0; j<iconsBM[i].length; j++)
					{
						if(iconsBM[i][j] == null) continue;
						// Icons are centred vertically within the tallest icon's height, and each
						// row then moves down by that height plus spacing.
						c.drawBitmap(iconsBM[i][j], x,y+(iconHeight-iconsBM[i][j].getHeight())/2,p);
						x += iconsBM[i][j].getWidth() + spacing;
					}
					y += iconHeight+spacing;
				}
			}
		}
		
		// Bitmap zurueckgeben
		return bm;
	}
	
	private static void loadProductNames(AppContext context)
	{
		// Pruefen, ob Daten geladen werden muessen
		if(!productNames.isEmpty()) return;
		
		// Angezeigte Produktgruppen ermitteln
		TalnolorConfig config = context.getController();
		for(int i = 0; true; i++)
		{
			// Config-Daten holen
			String conf = config.getConfig("PROD" + i);
			if(conf == null) break;
			
			// Konfigdaten aufteilen
			String[] parms = TalnolorUtils.split(conf.toString(), ":");
			
			// Produktklasse ermitteln
			long prod = Long.parseLong(new StringBuffer(parms[1].trim()).reverse().toString(),2);
			
			// Hinzufuegen
			productNames.put(prod,"PROD" + i);
		}
	}
}
