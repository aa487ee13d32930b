/*
 * Builds one row of an Android list and keeps it up to date: titles with per-title alignment
 * codes, a subtitle label, icons before, inside or after the text, optional arrow images above and
 * below, and nested child rows or side-by-side sub-items. build creates a fresh set of
 * LinearLayouts and stores them in fields, then rebuildLayout fills them by calling
 * updateLeftIcons, updateRightIcons, updateTextViews and updateLabel. Most setters change a field
 * and post a task through runOnUiThread, so the views change on the UI thread rather than on the
 * caller's thread. The icons array and iconModes share one index: mode 0 places an icon before the
 * text, Integer.MAX_VALUE after it, and any other value is an insert position among the title
 * views. Touch, click and long-click handling record which zone was touched and whether a press
 * ended on the trailing icons; takePendingAction turns that press into the long-click command.
 */
package de.talnolor.framework;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.ViewBuilder;
import de.talnolor.android.dbzugradarpv.R;

import java.util.Vector;

/**
 * Listenelement mit Texten, Icons und optionalen Unterelementen.
 */
public class ListItem implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

	/**
	 * Chosen font size shared by all rows: 0 small, 2 large, any other value medium.
	 * loadFontSettings sets it from the "Font" record store.
	 */
	private static int fontSize;
	/**
	 * Dimension of the chosen size divided by display density, so it is in density-independent
	 * units.
	 */
	private static float fontScale;

	/**
	 * Read once per instance. When true, the two icon layouts swap sides, titles are inserted in
	 * reverse order, and "L" in a description code becomes "R".
	 */
	protected boolean rightToLeft = Texts.isRightToLeft();

	/**
	 * Vertical view that build returns: leftArrow on top, then the content wrapper, then
	 * rightArrow.
	 */
	protected LinearLayout rowLayout = null;
	/**
	 * The same object as outerLayout when there are no children. Otherwise it is a separate
	 * vertical layout holding outerLayout and then each child row. Key, click and touch listeners
	 * are attached to it.
	 */
	protected LinearLayout innerLayout = null;
	protected LinearLayout outerLayout = null;
	/**
	 * After rebuildLayout this is either innerLayout itself or a horizontal layout that puts
	 * innerLayout beside the sub-item rows.
	 */
	protected LinearLayout contentWrapper = null;
	protected LinearLayout textContainer = null;
	protected View labelView = null;
	protected LinearLayout leftIconsLayout = null;
	protected LinearLayout rightIconsLayout = null;
	protected ImageView rightArrow = null;
	protected ImageView leftArrow = null;
	/**
	 * The id passed to build, which is also set on the layouts it creates.
	 */
	protected int layoutId = 0;

	protected AppContext host;
	private String[] titles = null;
	String[] subtitles = null;
	/**
	 * First title given. setTitles keeps it once it is set.
	 */
	private String defaultText = null;
	/**
	 * Per-title alignment and style codes with the same index as titles, passed to ViewBuilder as
	 * its css argument.
	 */
	private String[] descriptions = null;
	/**
	 * One color per title. An entry beyond the last title colors the subtitle label.
	 */
	private int[] colors = null;
	private CachedImage[] icons = null;
	private CachedImage[] alternateIcons = null;
	/**
	 * Parallel to icons. 0 sends an icon to leftIconsLayout, Integer.MAX_VALUE to
	 * rightIconsLayout, and any other value is an insert index inside textContainer.
	 */
	private int[] iconModes = null;
	private boolean useAlternateIcons = false;
	private boolean webMode = false;

	boolean visible = true;
	private boolean fillContent = false;
	protected boolean gravityLeft = false;
	private boolean alignVertical = false;
	private int textAlign = 0;
	private boolean expandText = false;
	private String selection = null;

	protected Object tag = null;
	public String stateName = "default";
	protected int backgroundRes = 0;
	private Drawable backgroundDrawable;
	private int textColorRes = 0;
	protected int rightIconRes = 0;
	protected int leftIconRes = 0;
	private int iconPadding = 0;
	private int textColor = 0;
	protected Command longClickAction = null;
	private TabbedScreen keyHandler = null;
	ProgressBar progressBar;
	/**
	 * Rows stacked under this row inside innerLayout. Each is built with duplicated parent state,
	 * so it shows the parent's pressed and selected look.
	 */
	protected ListItem children[] = null;
	/**
	 * Rows placed beside this row. subActions holds the command for each of them at the same
	 * index.
	 */
	protected ListItem subItems[] = null;
	protected Command subActions[] = null;
	private ActionListener itemClickHandler;
	private int textSize = 10;
	protected boolean equalWeights;
	/**
	 * True puts innerLayout before the sub-items in the wrapper; false puts it after them.
	 */
	protected boolean reverseOrder = true;
	private boolean weightedChildren = false;
	protected WebView webView = null;
	private boolean enabledOverride = false;
	private boolean verticalStack = false;
	protected String url = null;
	private int leftIconGravity = 0;
	private int rightIconGravity = 0;
	/**
	 * With children, true keeps outerLayout out of innerLayout, so only the child rows appear.
	 */
	private boolean detached = false;
	private boolean selectable = true;
	/**
	 * Set on ACTION_DOWN. It is cleared when the finger lifts outside the trailing icons or when a
	 * long click fires. takePendingAction reads it.
	 */
	private boolean pressed = false;
	private int iconTint = 0;
	private int maxLines = 0;
	private boolean centered = false;
	private boolean focusable = true;
	private boolean framed = true;
	private int textStyle = 0;

	public ListItem(AppContext host, String title) {
		this(host, null, null, title != null ? new String[] { title } : null, null, null);
	}

	public ListItem(AppContext host, CachedImage icon, String title) {
		this(host, new CachedImage[] { icon }, null, title != null ? new String[] { title } : null, null, null);
	}

	public ListItem(AppContext host, CachedImage icon, CachedImage altIcon, String title) {
		this(host, new CachedImage[] { icon }, altIcon != null ? new CachedImage[] { altIcon } : null, title != null ? new String[] { title } : null, null, null);
	}

	public ListItem(AppContext host, String title, String subtitle) {
		this(host, null, null, title != null ? new String[] { title } : null, subtitle, null);
	}

	/**
	 * The third argument becomes the only description, that is, the alignment code of the single
	 * title.
	 */
	public ListItem(AppContext host, String title, String subtitle, String align) {
		this(host, null, null, title != null ? new String[] { title } : null, subtitle, new String[] {align});
	}

	public ListItem(AppContext host, CachedImage[] icons, String[] titles, String[] descriptions) {
		this(host, icons, null, titles, null, descriptions);
	}

	public ListItem(AppContext host, CachedImage icon, String title, String subtitle) {
		this(host, new CachedImage[] { icon }, null, title != null ? new String[] { title } : null, subtitle, null);
	}

	/**
	 * Every other constructor delegates here. host must be set first because setIcons posts a task
	 * through it. setStyle runs before textColor is read, so getColor uses whatever textColorRes
	 * holds after the style is applied. The resource defaults then overwrite fillContent,
	 * gravityLeft, alignVertical, textAlign and both icon gravities.
	 */
	public ListItem(AppContext host, CachedImage[] icons, CachedImage[] altIcons,
		String[] titles, String subtitle, String[] descriptions) {

		this.host = host;
		this.defaultText = titles != null && titles.length > 0 ? titles[0] : null;
		this.titles = titles;

		storeDescriptions(descriptions);

		if (rightToLeft && textAlign == 0) {
			textAlign = 1;
		}

		subtitles = subtitle != null ? new String[] { subtitle } : null;
		setIcons(icons);
		this.alternateIcons = altIcons;
		setStyle("TA_DEF");
		stateName = "default";
		textColor = host.getTalnolorApp().getResources().getColor(textColorRes);
		fillContent = host.getTalnolorApp().getResources().getBoolean(R.haf_fillContent.DEFAULT);
		gravityLeft = host.getTalnolorApp().getResources().getBoolean(R.haf_gravityLeft.DEFAULT);
		alignVertical = host.getTalnolorApp().getResources().getBoolean(R.haf_alignVertical.DEFAULT);
		textAlign = host.getTalnolorApp().getResources().getInteger(R.haf_alignText.DEFAULT);
		leftIconGravity = host.getTalnolorApp().getResources().getInteger(R.haf_alignLeftIcons.DEFAULT);
		rightIconGravity = host.getTalnolorApp().getResources().getInteger(R.haf_alignLeftIcons.DEFAULT);
	}


	/**
	 * Reads the stored size index. When none is stored, it stores the default 1 (medium) so the
	 * next load finds it. It then picks the matching dimension. Example: a density of 2.0 and a
	 * dimension of 32 px give a fontScale of 16.
	 */
	public static void loadFontSettings(AppContext context) {
		float density = context.getTalnolorApp().getResources().getDisplayMetrics().density;
		RecordStoreCache cache = RecordStoreCache.getInstance(context, "Font");

		String stored = null;
		fontSize = 1;

		stored = cache.getString("size");
		if (stored != null) {
			// A stored value that is not an integer makes parseInt throw NumberFormatException.
			fontSize = Integer.parseInt(stored);
		}
		else {
			setFontSize(context, fontSize);
		}

		switch(fontSize) {
		case 0:
			fontScale = context.getTalnolorApp().getResources().getDimension(R.dimen.haf_small) / density;
			break;
		case 2:
			fontScale = context.getTalnolorApp().getResources().getDimension(R.dimen.haf_large) / density;
			break;
		default:
			fontScale = context.getTalnolorApp().getResources().getDimension(R.dimen.haf_medium) / density;
			break;
		}
	}

	public void setEnabledState(boolean selected) {
	}

	public void setStyleRes(int resId) {
	}

	/**
	 * null removes only the icons before the text. Trailing and inline icons stay.
	 */
	public void setIcon(CachedImage icon) {
		if (icon == null) {
			setIcons((CachedImage[])null);
		} else {
			setIcons(new CachedImage[] { icon });
		}
	}

	/**
	 * Setzt die Icons vor dem Text:\n
	 * - bisherige Icons vor dem Text werden ersetzt\n
	 * - die neuen Icons stehen am Anfang der Liste
	 */
	public void setIcons(CachedImage[] icons) {
		// Keeps every existing icon whose mode is not 0, then puts the new icons at the front with
		// mode 0 in the given order. Example: [A(0), B(MAX)] with new [C, D] becomes [C(0), D(0),
		// B(MAX)]. If nothing is left, both arrays become null.
		Vector tmpIcons = new Vector();
		Vector tmpModes = new Vector();

		if (this.icons != null) {
			for (int i = 0; i < this.icons.length; i++) {
				tmpIcons.addElement(this.icons[i]);
				tmpModes.addElement(new Integer(iconModes[i]));
			}
		}
		// i advances only when nothing was removed, because a removal shifts the next element into
		// index i.
		for (int i = 0; i < tmpIcons.size(); ) {
			if (((Integer)tmpModes.elementAt(i)).intValue() == 0) {
				tmpIcons.removeElementAt(i);
				tmpModes.removeElementAt(i);
			} else {
				i++;
			}
		}

		if (icons != null) {
			for (int i = 0; i < icons.length; i++) {
				// Inserting at index i keeps the new icons in their input order ahead of the kept
				// ones.
				tmpIcons.insertElementAt(icons[i], i);
				tmpModes.insertElementAt(new Integer(0), i);
			}
		}

		if (tmpIcons.size() == 0) {
			this.icons = null;
			iconModes = null;
		} else {
			this.icons = new CachedImage[tmpIcons.size()];
			tmpIcons.copyInto(this.icons);
			iconModes = new int[tmpIcons.size()];
			for (int i = 0; i < iconModes.length; i++) {
				iconModes[i] = ((Integer)tmpModes.elementAt(i)).intValue();
			}
		}

		// The views are redrawn later on the UI thread, not during this call.
		host.getTalnolorApp().runOnUiThread(new PageReloadTask(this));
	}

	/**
	 * Setzt ein Icon nach dem Text
	 * - bisherige Icons nach dem Text werden ersetzt.
	 */
	public void setSecondaryIcon(CachedImage icon) {
		if (icon == null) {
			setSecondaryIcons((CachedImage[])null);
		} else {
			setSecondaryIcons(new CachedImage[] { icon });
		}
	}

	/**
	 * Setzt ein Set von Icons nach dem Text
	 * - bisherige Icons nach dem Text werden ersetzt
	 * - die neuen Icons stehen am Ende der Liste.
	 */
	public void setSecondaryIcons(CachedImage[] icons) {
		// Mirror of setIcons. It drops every icon with mode Integer.MAX_VALUE and appends the new
		// ones at the end with that mode. Example: [A(0), B(MAX), C(3)] with new [E] becomes
		// [A(0), C(3), E(MAX)].
		Vector tmpIcons = new Vector();
		Vector tmpModes = new Vector();

		if (this.icons != null) {
			for (int i = 0; i < this.icons.length; i++) {
				tmpIcons.addElement(this.icons[i]);
				tmpModes.addElement(new Integer(iconModes[i]));
			}
		}
		for (int i = 0; i < tmpIcons.size(); ) {
			if (((Integer)tmpModes.elementAt(i)).intValue() == Integer.MAX_VALUE) {
				tmpIcons.removeElementAt(i);
				tmpModes.removeElementAt(i);
			} else {
				i++;
			}
		}

		if (icons != null) {
			for (int i = 0; i < icons.length; i++) {
				tmpIcons.addElement(icons[i]);
				tmpModes.addElement(new Integer(Integer.MAX_VALUE));
			}
		}

		if (tmpIcons.size() == 0) {
			this.icons = null;
			iconModes = null;
		} else {
			this.icons = new CachedImage[tmpIcons.size()];
			tmpIcons.copyInto(this.icons);
			iconModes = new int[tmpIcons.size()];
			for (int i = 0; i < iconModes.length; i++) {
				iconModes[i] = ((Integer)tmpModes.elementAt(i)).intValue();
			}
		}

		host.getTalnolorApp().runOnUiThread(new PageRefreshTask(this));
	}

	/**
	 * Replaces all three arrays as given, with no merging. modes is read position by position
	 * against icons, so entry i of modes places icon i.
	 */
	public void setIconSet(CachedImage[] icons, CachedImage[] alternateIcons, int[] modes) {
		this.icons = icons;
		this.alternateIcons = alternateIcons;
		this.iconModes = modes;
		host.getTalnolorApp().runOnUiThread(new PageFullRefreshTask(this));
	}

	public void setTitle(String title) {
		setTitles(new String[] { title });
	}

	/**
	 * A layout task is posted only when the titles are replaced. defaultText takes the first new
	 * title only if no default was kept yet.
	 */
	public void setTitles(String[] titles) {

		if (this.titles == null
				|| (this.titles != null && this.titles.length > 0 && (!this.titles[0].equals(titles) && !defaultText.equals(titles)))) {
			this.titles = titles;

			if (defaultText == null) {
				defaultText = titles[0];
			}

			host.getTalnolorApp().runOnUiThread(new PageLayoutTask(this));
		}
	}

	public void setSubtitle(String subtitle) {
		//Sicherstellen, dass der Text nur dann neu gesetzt wird, wenn wirklich was neues da steht
		if (subtitles == null || subtitles.length == 0 || subtitles[0].length() == 0 || !subtitles[0].equals(subtitle)) {
			// null clears the array, which makes updateLabel hide the label on the next update.
			subtitles = subtitle != null ? new String[] { subtitle } : null;
			host.getTalnolorApp().runOnUiThread(new SingleTextTask(this));
		}
	}

	public void setSubtitles(String[] subtitle) {
		// Replaces the whole array with no change check and always posts a task. getSubtitle still
		// returns only the first entry.
		subtitles = subtitle == null ? null : subtitle;
		host.getTalnolorApp().runOnUiThread(new MultiTextTask(this));
	}

	public String getSubtitle() {
		return subtitles != null ? subtitles[0] : null;
	}

	public void setDefaultText(String text) {
		defaultText = text;
	}

	public String getDefaultText() {
		return defaultText;
	}

	public String getSelection() {
		return selection;
	}

	/**
	 * "no select" while the state is still "default" drops the background and the right icon
	 * resource, so the row shows no highlight. No task is posted, so the cleared values take
	 * effect on the next build or rebuildLayout.
	 */
	public void setSelection(String selection) {

		this.selection = selection;

		if (selection.equals("no select") && stateName.equals("default")) {
			backgroundRes = 0;
			backgroundDrawable = null;
			rightIconRes = 0;
		}
	}

	public void setExpandText(boolean expandText) {
		this.expandText = expandText;
	}

	public void setDescriptions(String[] descr) {
		storeDescriptions(descr);
		host.getTalnolorApp().runOnUiThread(new PageRelayoutTask(this));
	}

	private void storeDescriptions(String[] descr) {

		this.descriptions = descr;
	}

	public String[] getDescriptions() {
		return descriptions;
	}

	public void setFillContent(boolean fillContent) {
		this.fillContent = fillContent;
	}

	/**
	 * Only layouts built afterwards see the new value, because nothing is rebuilt here.
	 */
	public void setFillContentRes(int fillContentRes) {
		boolean newVal = host.getTalnolorApp().getResources().getBoolean(fillContentRes);
		if(newVal != fillContent){
			fillContent = newVal;
		}
	}

	public boolean isFillContent() {
		return fillContent;
	}

	public void setGravityLeft(boolean gravityLeft) {
		this.gravityLeft = gravityLeft;
	}

	public void setGravityLeftRes(int textGravityLeftRes) {
		boolean newVal = host.getTalnolorApp().getResources().getBoolean(textGravityLeftRes);
		if(newVal != gravityLeft){
			gravityLeft = newVal;
		}
	}

	public boolean isGravityLeft() {
		return gravityLeft;
	}

	public void setAlignVerticalRes(int alignVertical) {
		boolean newVal = host.getTalnolorApp().getResources().getBoolean(alignVertical);
		if(newVal != this.alignVertical){
			this.alignVertical = newVal;
		}
	}

	public boolean isAlignVertical() {
		return alignVertical;
	}

	public void setTextAlignRes(int textAlignRes) {
		// The value reaches the text views only the next time updateTextViews or updateLabel runs.
		this.textAlign = host.getTalnolorApp().getResources().getInteger(textAlignRes);
	}

	public int getTextAlign() {
		return textAlign;
	}

	/**
	 * Only stores the index. fontSize and fontScale change at the next loadFontSettings.
	 */
	public static void setFontSize(AppContext app, int idx) {
		RecordStoreCache cache = RecordStoreCache.getInstance(app, "Font");
		cache.putString("size", String.valueOf(idx));
	}

	public static int getFontSize() {
		return fontSize;
	}

 	public static float getFontScale() {
 		return fontScale;
 	}

	public void onIconChanged(int leftIconRes) {
		// Default: nichts
	}

	public void onTextChanged2(int textRes) {
		// Default: nichts
	}

	public void setColors(int[] colors) {
		this.colors = colors;
	}

	public int[] getColors() {
		return colors;
	}

	public void onColorsChanged(int[] textColors) {
		// Default: nichts
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public String[] getTitles() {
		return this.titles;
	}

	public void setLabelView(View labelView) {
		this.labelView = labelView;
	}

	public void setInnerLayout(LinearLayout innerLayout) {
		this.innerLayout = innerLayout;
	}

	public LinearLayout getInnerLayout() {
		return innerLayout;
	}

	public void setContentLayout(LinearLayout contentLayout) {
		// Replaces rowLayout, which rebuildLayout refills and getAnchor returns.
		this.rowLayout = contentLayout;
	}

	public LinearLayout build(int id) {
		return build(id, false);
	}

	/**
	 * Each call drops the earlier views and creates new layouts, so views from an earlier build
	 * are no longer updated by this item. parentStateEnabled makes innerLayout and rowLayout take
	 * their pressed and selected state from their parent; a parent passes true when it builds its
	 * children.
	 */
	public LinearLayout build(int id, boolean parentStateEnabled) {
		rowLayout = null;
		layoutId = id;

		if (children != null) {
			outerLayout = new LinearLayout(host.getTalnolorApp());
			outerLayout.setGravity(Gravity.CENTER_VERTICAL);
			outerLayout.setId(id);
			innerLayout = new LinearLayout(host.getTalnolorApp());
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			// | binds tighter than ?:, so only the right-aligned case also centres vertically.
			innerLayout.setGravity(gravityLeft ? Gravity.LEFT : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			innerLayout.setId(id);
		} else {
			outerLayout = new LinearLayout(host.getTalnolorApp());
			outerLayout.setGravity(Gravity.CENTER_VERTICAL);
			outerLayout.setId(id);
			innerLayout = outerLayout;
		}
		leftIconsLayout = new LinearLayout(host.getTalnolorApp());
		leftIconsLayout.setGravity(Gravity.CENTER);

		if (verticalStack) {
			leftIconsLayout.setOrientation(LinearLayout.VERTICAL);
		}

		rightIconsLayout = new LinearLayout(host.getTalnolorApp());
		rightIconsLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		rightIconsLayout.setId(id);

		rowLayout = new LinearLayout(host.getTalnolorApp());
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setGravity(gravityLeft ? Gravity.LEFT : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		rowLayout.setId(id);

		if (parentStateEnabled) {
			innerLayout.setDuplicateParentStateEnabled(true);
			rowLayout.setDuplicateParentStateEnabled(true);
		}

		leftArrow = new ImageView(host.getTalnolorApp());
		// The names are crossed: hasRightIcon() tests leftIconRes and shows the left arrow, and
		// hasLeftIcon() tests rightIconRes and shows the right arrow.
		leftArrow.setBackgroundResource(getLeftIconRes());
		// Without a frame both arrows are GONE, whatever icon resources are set.
		if (hasRightIcon() && framed) {
			leftArrow.setVisibility(View.VISIBLE);
		} else {
			leftArrow.setVisibility(View.GONE);
		}
		rightArrow = new ImageView(host.getTalnolorApp());
		rightArrow.setBackgroundResource(getRightIconRes());
		if (hasLeftIcon() && framed) {
			rightArrow.setVisibility(View.VISIBLE);
		} else {
			rightArrow.setVisibility(View.GONE);
		}
		// rebuildLayout acts only when rowLayout is non-null, which the layout created above
		// ensures.
		rebuildLayout();
		return rowLayout;
	}

	/**
	 * Does nothing before the first build. The order inside outerLayout is leading icons, then
	 * text or web view, then trailing icons; right-to-left swaps the two icon layouts.
	 */
	protected void rebuildLayout() {
		if (rowLayout != null) {
			// Every container is emptied first. Android throws IllegalStateException when a view
			// that still has a parent is added again, and a repeated call would otherwise add
			// views twice.
			rowLayout.removeAllViews();
			if (contentWrapper != null) {
				contentWrapper.removeAllViews();
			}
			innerLayout.removeAllViews();
			outerLayout.removeAllViews();

			updateLeftIcons();
			updateRightIcons();
			boolean dataView = false;

			outerLayout.addView(rightToLeft ? rightIconsLayout : leftIconsLayout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

			// The web view is created once and reused across rebuilds. With a url it loads that
			// page with JavaScript on; otherwise ViewBuilder renders the titles in the first
			// color, or in textColor when there are no colors.
			if (webMode) {
				if (webView == null) {
					int[] colors = getColors();
					if(url != null){
						webView = new WebView(host.getTalnolorApp());
						webView.getSettings().setJavaScriptEnabled(true);
						webView.setWebViewClient(new ItemWebViewClient(this));
						webView.loadUrl(url);
					}
					else{
						webView = ViewBuilder.createWebView(host.getContext(), String.valueOf(0), titles, (colors != null && colors.length > 0) ? colors[0] : textColor);
					}
					webView.setVerticalScrollBarEnabled(false);
				}
				outerLayout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT, 1.0f));
			} else {
				LinearLayout textAndLabelContainer = new LinearLayout(host.getTalnolorApp());
				// Vertical stacks the titles above the label; horizontal puts them side by side.
				textAndLabelContainer.setOrientation(alignVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
				textAndLabelContainer.setGravity(Gravity.CENTER_VERTICAL);

			if (titles != null) {
				textContainer = new LinearLayout(host.getTalnolorApp());
				textContainer.setGravity(Gravity.CENTER_VERTICAL);
				updateTextViews();
				textAndLabelContainer.addView(textContainer);
				updateLabel();
				textAndLabelContainer.addView(labelView);
				dataView = true;
			} else if (subtitles != null) {
				updateLabel();
				textAndLabelContainer.addView(labelView);
				dataView = true;
			}

			// Width 0 with weight 1 lets the text take the space the icon layouts leave free.
			if (dataView) {
				outerLayout.addView(textAndLabelContainer,
					new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
				}
			}
			outerLayout.addView(rightToLeft ? leftIconsLayout : rightIconsLayout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

			// outerLayout goes in at index 0 of innerLayout, unless the row is detached, and the
			// child rows follow in array order.
			if (this.children != null) {
				outerLayout.setDuplicateParentStateEnabled(true);
				if (!detached) {
					innerLayout.addView(outerLayout, 0, new LinearLayout.LayoutParams(isFillContent() ? LayoutParams.MATCH_PARENT
								: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}

				// If any child has its own background resource, the parent background goes on
				// outerLayout and covers only this row's own content. Otherwise it goes on
				// innerLayout behind the whole block. Example: with 2 children where the second
				// has a resource, the parent background lands on outerLayout.
				boolean useItemBackground = true;
				for (int x = 0; x < children.length; x++) {
					LinearLayout lay = children[x].build(0, true);

					if (children[x].getBackgroundRes() != 0) {
						useItemBackground = false;
					}
					innerLayout.addView(lay,
						new LinearLayout.LayoutParams(isFillContent() ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				if (useItemBackground) {
					if (backgroundRes != 0) {
						innerLayout.setBackgroundResource(backgroundRes);
					} else if (backgroundDrawable != null) {
						innerLayout.setBackgroundDrawable(backgroundDrawable);
					}
				} else {
					if (backgroundRes != 0) {
						outerLayout.setBackgroundResource(backgroundRes);
					} else if (backgroundDrawable != null) {
						outerLayout.setBackgroundDrawable(backgroundDrawable);
					}
				}
			} else {
				if (backgroundRes != 0) {
					outerLayout.setBackgroundResource(backgroundRes);
				} else if (backgroundDrawable != null) {
					outerLayout.setBackgroundDrawable(backgroundDrawable);
				}
			}

			// By default the wrapper is innerLayout, so weighted sub-items are added straight into
			// it after the row content.
			contentWrapper = innerLayout;

			// Without children, innerLayout is the horizontal outerLayout, so the sub-items sit in
			// the same line. equalWeights gives each sub-item weight 1; otherwise each keeps its
			// natural width.
			if (this.subItems != null && weightedChildren) {
				if (equalWeights) {
					for (int x = 0; x < subItems.length; x++) {
						contentWrapper.addView(subItems[x].build(0),
							new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
					}
				} else {
					for (int x = 0; x < subItems.length; x++) {
						contentWrapper.addView(subItems[x].build(0),
							new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f));
					}
				}
			} else if (this.subItems != null) {
				// A new horizontal wrapper holds innerLayout and the sub-items side by side. A
				// non-zero iconPadding is used as a drawable resource for a separator image placed
				// before each sub-item when reverseOrder is true, and after each one when it is
				// false. Example: 2 sub-items, reverseOrder true and padding set give innerLayout,
				// separator, s1, separator, s2.
				contentWrapper = new LinearLayout(host.getTalnolorApp());
				contentWrapper.setOrientation(LinearLayout.HORIZONTAL);
				contentWrapper.setBaselineAligned(false);

				int padding = getIconPadding();
				if (equalWeights) {
					if (reverseOrder) {
						contentWrapper.addView(innerLayout,
								new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
					}
					for (int x = 0; x < subItems.length; x++) {
						if (padding != 0 && reverseOrder) {
							ImageView disc = new ImageView(host.getTalnolorApp());
							disc.setBackgroundResource(padding);
							contentWrapper.addView(disc, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f));
						}
						contentWrapper.addView(subItems[x].build(0),
								new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
						if (padding != 0 && !reverseOrder) {
							ImageView disc = new ImageView(host.getTalnolorApp());
							disc.setBackgroundResource(padding);
							contentWrapper.addView(disc, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f));
						}
					}
					if (!reverseOrder) {
						contentWrapper.addView(innerLayout,
								new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
					}
				} else {
					// Without equal weights, innerLayout has width 0 and weight 1 and takes what
					// the sub-items, at their natural width, leave free.
					if (reverseOrder) {
						contentWrapper.addView(innerLayout,
								new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
					}
					for (int x = 0; x < subItems.length; x++) {
						if (padding != 0 && reverseOrder) {
							ImageView disc = new ImageView(host.getTalnolorApp());
							disc.setBackgroundResource(padding);
							contentWrapper.addView(disc, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f));
						}
						contentWrapper.addView(subItems[x].build(0),
								new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f));
						if (padding != 0 && !reverseOrder) {
							ImageView disc = new ImageView(host.getTalnolorApp());
							disc.setBackgroundResource(padding);
							contentWrapper.addView(disc, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f));
						}
					}
					if (!reverseOrder) {
						contentWrapper.addView(innerLayout,
								new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
					}
				}
			}

			// rowLayout is vertical, so leftArrow sits above the content and rightArrow below it.
			// Their widths follow fillContent.
			rowLayout.addView(leftArrow, 0, new LinearLayout.LayoutParams(isFillContent() ? LayoutParams.MATCH_PARENT
						: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			rowLayout.addView(contentWrapper, new LinearLayout.LayoutParams(isFillContent() ? LayoutParams.MATCH_PARENT
						: LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			rowLayout.addView(rightArrow, new LinearLayout.LayoutParams(isFillContent() ? LayoutParams.MATCH_PARENT
					: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		}
	}

	/** Synchronized: a posted refresh on the UI thread and a build on a loader thread may both refill the texts. */
	protected synchronized void updateTextViews() {
		// Does nothing until rebuildLayout has created textContainer.
		if (this.textContainer != null) {

			CachedImage[] icons = this.icons;
			// The alternate set is used only when it is switched on and present.
			if (this.useAlternateIcons && this.alternateIcons != null) {
				icons = alternateIcons;
			}

			this.textContainer.removeAllViews();

			int[] colors = getColors();
			int item_s = 0;

			if (descriptions != null) {
				item_s = descriptions.length;
			}

			// sucht von hinten den Text, der die restliche Breite ausfüllt
			while (item_s > 0) {
				item_s--;
				// The scan stops at the last index whose code contains "L" or lacks "R". Example:
				// codes ["L","R","R"] skip 2 and 1 and stop at 0, so the first title stretches.
				// With no descriptions, item_s stays 0.
				if (rightToLeft && descriptions[item_s].contains("L") || descriptions[item_s].contains("L")
						|| !descriptions[item_s].contains("R")) {
					break;
				}
			}

			for (int i = 0; titles != null && i < titles.length; i++) {
				// A missing or null code counts as "", which gives the title no alignment code.
				String description = descriptions != null && descriptions[i] != null ? descriptions[i] : "";

				// Right-to-left mirrors every "L" in the code to "R".
				String css = rightToLeft && description.indexOf("L") > -1 ? description.replace("L", "R")
						: description;
				int color = colors != null && i < colors.length ? colors[i] : textColor;

				// The fourth argument is true for a single title or when expandText is set.
				TextView tv = ViewBuilder.createTextViewWithAlignment(host.getContext(), titles[i], css, titles.length == 1
						|| this.expandText, color, this.textSize, textAlign);
				LinearLayout.LayoutParams layParams;
				// Only the title found by the scan gets weight 1 and fills the rest of the width;
				// the others wrap their content.
				if (i == item_s) {
					layParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
				} else {
					layParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f);
				}
				tv.setLayoutParams(layParams);
				if (maxLines > 0) {
					tv.setMaxLines(maxLines);
				}
				if (centered) {
					tv.setGravity(Gravity.CENTER);
				}
				if (textStyle != 0) {
					tv.setTypeface(tv.getTypeface(), textStyle);
				}
				// Inserting at index 0 reverses the order, so in right-to-left the first title
				// ends up rightmost.
				if (rightToLeft) {
					textContainer.addView(tv, 0);
				} else {
					textContainer.addView(tv);
				}
			}

			// index_images is the number of title views. index_orig counts the images already
			// inserted, so each later position shifts past them.
			int index_images = textContainer.getChildCount();
			int index_orig = 0;

			for (int i = 0; this.iconModes != null && icons != null && i < this.iconModes.length; i++) {
				if (iconModes[i] != Integer.MAX_VALUE && iconModes[i] != 0) {
					// Left-to-right, the position is the mode plus the images inserted so far.
					// Example: 3 titles with modes [2,3] put the first image at 2 (after title 1)
					// and the second at 4 (after title 2). Right-to-left counts back from the
					// title count instead.
					int pos = rightToLeft ? index_images - iconModes[i] : iconModes[i] + index_orig;

					ImageView image = new ImageView(host.getTalnolorApp());
					image.setImageBitmap(icons[i].getBitmap());
					image.setPadding(2, 0, 2, 0);
					image.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f));
					textContainer.addView(image, pos);
					index_orig++;
				}
			}

			// The container is hidden when there are neither titles nor inline images.
			if (textContainer.getChildCount() <= 0) {
				textContainer.setVisibility(View.GONE);
			} else {
				textContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void updateLabel() {
		int[] colors = getColors();
		// A color array longer than titles gives its last entry to the subtitle. For example, 2
		// titles with 3 colors uses colors[2]. Without titles, the last color is always used.
		int color = colors != null && colors.length > (titles != null ? titles.length : 0) ? colors[colors.length - 1] : textColor;
		// Several subtitles go into one column view. Otherwise a single view is built for
		// getSubtitle, which may be null.
		if (subtitles != null && subtitles.length > 0) {
			this.labelView = ViewBuilder.createTextViewColumn(host.getContext(), subtitles, "P", true,
					color, this.textSize, textAlign);
		} else {
			this.labelView = ViewBuilder.createTextViewWithAlignment(host.getContext(), this.getSubtitle(), "P", true, color,
					this.textSize, textAlign);
		}
		// The label is hidden when the first subtitle is null or empty, even if later entries have
		// text.
		if (getSubtitle() == null || getSubtitle().length() == 0) {
			labelView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the trailing layout with every icon whose mode is Integer.MAX_VALUE. Gravity 0 aligns
	 * them to the top, 4 to the bottom, and any other value centres them.
	 */
	protected void updateRightIcons() {
		if (rightIconsLayout != null) {
			CachedImage[] icons = this.icons;
			if (this.useAlternateIcons && this.alternateIcons != null) {
				icons = alternateIcons;
			}

			if (rightIconsLayout.getChildCount() > 0) {
				rightIconsLayout.removeAllViews();
			}

			if (rightIconGravity == 0) {
					rightIconsLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				} else if(rightIconGravity == 4) {
					rightIconsLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			} else {
				rightIconsLayout.setGravity(Gravity.CENTER);
			}
			for (int i = 0; iconModes != null && i < iconModes.length; i++) {
				// These checks let the icon array be shorter than iconModes or hold null entries
				// without failing.
				if (iconModes[i] == Integer.MAX_VALUE && icons != null && i < icons.length && icons[i] != null) {
					ImageView image = new ImageView(host.getTalnolorApp());
					image.setImageBitmap(icons[i].getBitmap());
					if (iconTint != 0) {
						// iconTint is a color resource id. SRC_IN paints every opaque pixel of the
						// icon in that one color.
						image.setColorFilter(
								host.getTalnolorApp().getResources().getColor(iconTint), PorterDuff.Mode.SRC_IN);
					}
					image.setPadding(2, 0, 2, 0);
					image.setAdjustViewBounds(true);
					rightIconsLayout.addView(image, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
			}
			if (rightIconsLayout.getChildCount() <= 0) {
				rightIconsLayout.setVisibility(View.GONE);
			} else {
				rightIconsLayout.setVisibility(View.VISIBLE);
			}

			// With a long-click action, the touch listener lets onTouch track whether a press
			// ended on the trailing icons.
			if (this.longClickAction != null) {
				this.innerLayout.setOnTouchListener(this);
			}
		}
	}

	/**
	 * Same as updateRightIcons, but for icons with mode 0. onBeforeLeftIcons runs after the layout
	 * is cleared and before any icon is added, so a subclass can put its own views first.
	 */
	protected void updateLeftIcons() {
		if (leftIconsLayout != null) {
			CachedImage[] icons = this.icons;
			if (this.useAlternateIcons && this.alternateIcons != null) {
				icons = alternateIcons;
			}

			if (leftIconsLayout.getChildCount() > 0) {
				leftIconsLayout.removeAllViews();
			}

			if (leftIconGravity == 0) {
					leftIconsLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				} else if(leftIconGravity == 4) {
					leftIconsLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			} else {
				leftIconsLayout.setGravity(Gravity.CENTER);
			}
			onBeforeLeftIcons();
			for (int i = 0; iconModes != null && i < iconModes.length; i++) {
				if (iconModes[i] == 0 && icons != null && i < icons.length && icons[i] != null) {
					ImageView image = new ImageView(host.getTalnolorApp());
					image.setImageBitmap(icons[i].getBitmap());
					if (iconTint != 0) {
						image.setColorFilter(
								host.getTalnolorApp().getResources().getColor(iconTint), PorterDuff.Mode.SRC_IN);
					}
					image.setPadding(2, 0, 2, 0);
					image.setAdjustViewBounds(true);
					if (verticalStack) {
						leftIconsLayout.addView(image, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
					} else {
						leftIconsLayout.addView(image, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
					}
				}
			}
			if (leftIconsLayout.getChildCount() <= 0) {
				leftIconsLayout.setVisibility(View.GONE);
			} else {
				leftIconsLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setInnerEnabled(boolean enabled) {
		// Needs a prior build, since innerLayout is created there.
		this.innerLayout.setEnabled(enabled);
	}

	/**
	 * Must follow build, since it uses innerLayout. The row is enabled while the handler is not
	 * loading, or always when enabledOverride is set. The touch listener is always attached so
	 * touchZone is recorded. Long clicks go to this item when a long-click action exists, where
	 * onLongClick clears pressed and then delegates; otherwise they go straight to the handler.
	 */
	public void setKeyHandler(TabbedScreen handler) {

		keyHandler = handler;

		innerLayout.setOnKeyListener(keyHandler);
		innerLayout.setEnabled(!keyHandler.isLoading() || this.enabledOverride);

		if (isSelectable()) {
			if (longClickAction != null) {
				this.innerLayout.setOnTouchListener(this);
				this.innerLayout.setOnLongClickListener(this);
			} else {
				this.innerLayout.setOnTouchListener(this);
				this.innerLayout.setOnLongClickListener(keyHandler);
			}
			this.innerLayout.setOnClickListener(keyHandler);
			this.innerLayout.setClickable(true);
			this.innerLayout.setFocusable(focusable);
			this.innerLayout.setLongClickable(true);
			this.innerLayout.setOnFocusChangeListener(keyHandler);
		}
		// Each sub-item's inner layout gets this item as click listener, so onClick can map the
		// clicked view to its entry in subActions.
		if (this.subItems != null) {
			for (int x = 0; x < subItems.length; x++) {
				LinearLayout ly = subItems[x].getInnerLayout();

				if (ly != null) {
					ly.setOnClickListener(this);
					ly.setClickable(true);
					ly.setFocusable(true);
					ly.setEnabled(!keyHandler.isLoading() || this.enabledOverride);
				}
			}
		}

	}

	public boolean isSelectable() {
		// A row in web mode is never selectable.
		return selectable && !webMode && (selection == null || selection != "no select");
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setUseAlternateIcons(boolean useAlternate) {
		this.useAlternateIcons = useAlternate;
		// Switching between the two icon sets posts a refresh of all parts.
		host.getTalnolorApp().runOnUiThread(new PageRefreshAllTask(this));
	}

	public void setWebMode(boolean webMode) {
		this.webMode = webMode;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		host.getTalnolorApp().runOnUiThread(new PageVisibilityTask(this));
	}

	public boolean isVisible() {
		return visible;
	}

	public void setStyle(String style) {
		applyStyle(style, false, true);
	}

	public void applyStyle(String style, boolean selected) {
		applyStyle(style, selected, true);
	}

	/**
	 * Records the name that getStyle returns, then has LayoutManager apply that style for the
	 * selected or the normal state.
	 */
	public void applyStyle(String style, boolean selected, boolean recursive) {
		stateName = style;
		LayoutManager.getInstance().applyLayout(this, stateName, selected);
	}

	public String getStyle() {
		return stateName;
	}

	public void setBackgroundRes(int backgroundRes) {
		// The drawable is cleared even when the resource id is unchanged. A task is posted only
		// when the id changes.
		backgroundDrawable = null;
		if (backgroundRes != this.backgroundRes) {
			this.backgroundRes = backgroundRes;
			host.getTalnolorApp().runOnUiThread(new PageBackgroundTask(this));
		}
	}

	public int getBackgroundRes() {
		return this.backgroundRes;
	}

	/**
	 * Fills the row with the given colour instead of a background resource.
	 */
	public void setBackgroundStyle(int color) {
		// The resource is reset so that rebuildLayout falls through to the drawable. No task is
		// posted, so the color shows at the next rebuildLayout.
		backgroundRes = 0;
		backgroundDrawable = new ColorDrawable(color);
	}

	/**
	 * @param textStyle a Typeface style such as Typeface.BOLD for the titles
	 */
	public void setTextStyle(int textStyle) {
		this.textStyle = textStyle;
	}

	/**
	 * Unlike most setters, this one changes existing views directly on the calling thread, so once
	 * the views exist it needs the UI thread. Resource 0 gives color 0, which is transparent.
	 */
	public void setTextColorRes(int textColorRes) {
		if (textColorRes != this.textColorRes) {
			this.textColorRes = textColorRes;
			this.textColor = textColorRes != 0 ? host.getTalnolorApp().getResources().getColor(textColorRes) : 0;
			updateTextViews();
			if (labelView != null && labelView instanceof TextView) {
				((TextView) labelView).setTextColor(textColor);
				labelView.requestLayout();
			}
		}
	}

	public int getTextColorRes() {
		return textColorRes;
	}

	public void setRightIconRes(int rightIconRes) {
		// Only a changed id posts a task.
		if (rightIconRes != this.rightIconRes) {
			this.rightIconRes = rightIconRes;
			host.getTalnolorApp().runOnUiThread(new LeftButtonTask(this));
		}
	}

	public void setLeftIconRes(int leftIconRes) {
		if (leftIconRes != this.leftIconRes) {
			this.leftIconRes = leftIconRes;
			host.getTalnolorApp().runOnUiThread(new RightButtonTask(this));
		}
	}

	public boolean hasRightIcon(){
		return leftIconRes != 0;
	}

	public boolean hasLeftIcon(){
		return rightIconRes != 0;
	}

	public int getLeftIconRes() {
		return leftIconRes;
	}

	public int getRightIconRes() {
		return rightIconRes;
	}

	public void setLeftArrow(ImageView leftArrow) {
		this.leftArrow = leftArrow;
	}

	public void setRightArrow(ImageView rightArrow) {
		this.rightArrow = rightArrow;
	}

	public void setIconPadding(int iconPaddingRes) {
		// Only stored here. rebuildLayout reads it as the drawable resource for the separators
		// between sub-items.
		if (iconPaddingRes != this.iconPadding) {
			iconPadding = iconPaddingRes;
		}
	}

	public int getIconPadding() {
		return iconPadding;
	}

	public void onDetached() {
	}

	public boolean hasExtraContent() {
		return false;
	}

	protected View getRowLayout() {
		return rowLayout;
	}

	/**
	 * The row's view, for a screen opened from this row to place itself by.
	 */
	public View getAnchor() {
		return getRowLayout();
	}

	protected void onBeforeLeftIcons() {
		// Default: nichts
	}

	/**
	 * Posts an init task, then, if a key handler is already set, applies it again so the
	 * long-click listener switches to this item.
	 */
	public void setLongClickAction(Command action) {
		longClickAction = action;
		host.getTalnolorApp().runOnUiThread(new PageInitTask(this));
		if (keyHandler != null) {
			setKeyHandler(keyHandler);
		}
	}

	public int getTextColor() {
		return textColor;
	}

	public void setChildren(ListItem[] children) {
		this.children = children;
	}

	/**
	 * Uses reverseOrder true and weightedChildren false.
	 */
	public void setSubItems(ListItem[] subItems, Command[] actions, boolean equalWeights, ActionListener host) {
		this.setSubItems(subItems, actions, equalWeights, true, host);
	}

	public void setSubItems(ListItem[] subItems, Command[] actions, boolean equalWeights, boolean reverseOrder,  ActionListener host) {
		this.setSubItems(subItems, actions, equalWeights, reverseOrder, false, host);
	}

	public void setSubItems(ListItem[] subItems, Command[] actions, boolean equalWeights, boolean reverseOrder,
			boolean weightedChildren, ActionListener host) {
		this.subItems = subItems;
		this.subActions = actions;
		this.itemClickHandler = host;
		this.equalWeights = equalWeights;
		this.reverseOrder = reverseOrder;
		this.weightedChildren = weightedChildren;
		// Posted because the sub-items' click listeners can only be attached to built views on the
		// UI thread.
		this.host.getTalnolorApp().runOnUiThread(new ClickableItemsTask(this));
	}

	public int getTouchZone(){
		return touchZone;
	}

	/**
	 * Zone of the last touch. The band width at each end equals the view height. Example: width
	 * 500 and height 60 give zone 1 for x below 60, 2 for x above 440, and 0 otherwise.
	 */
	private int touchZone = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//Notwendige Koordinaten
		if(event.getX() < v.getHeight()){
			touchZone = 1; // Linke Seite
		}
		else if (event.getX() > v.getWidth() - v.getHeight()){
			touchZone = 2; // Rechte Seite
		}
		else{
			touchZone = 0; // Mitte
		}

		// A press survives ACTION_UP only if the finger lifts over the trailing icon area and
		// within the view's height. Left-to-right, that area runs from 4 px plus the last icon's
		// width left of the right edge of rightIconsLayout. Example: a view at screen x 0 whose
		// icon layout ends at 480 with a last icon 40 wide clears the press for x below 436.
		// Right-to-left uses the layout's left edge plus 4 plus the first icon's width as the
		// limit.
		if (longClickAction != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
			} else if (pressed && event.getAction() == MotionEvent.ACTION_UP) {
				int[] view_loc = new int[2];
				v.getLocationOnScreen(view_loc);

				int x = view_loc[0] + (int) event.getX();
				int y = view_loc[1] + (int) event.getY();

				int[] loc = new int[2];
				rightIconsLayout.getLocationOnScreen(loc);

				if (rightToLeft) {
					if (x > loc[0] - view_loc[0] + view_loc[0] + 4 + icons[0].getBitmap().getWidth()
							|| y < view_loc[1] || y > view_loc[1] + v.getHeight()) {
						pressed = false;
					}
				} else {
					int right = v.getWidth() + view_loc[0];
					int listItemRightIconLayoutWidth = rightIconsLayout.getWidth();
					int listItemWidthCorrection = right - (loc[0] + listItemRightIconLayoutWidth);

					if (x < v.getWidth() + view_loc[0] - listItemWidthCorrection - 4 - icons[icons.length - 1].getBitmap().getWidth()
							|| y < view_loc[1] || y > view_loc[1] + v.getHeight()) {
						pressed = false;
					}
				}
			}
		}
		// Returning false lets the event go on to click and long-click handling.
		return false;
	}

	/**
	 * Gives the long-click command only when the last press ended on the trailing icons. reset
	 * clears the press so that the command is handed out once.
	 */
	public Command takePendingAction(boolean reset) {
		Command cmd = pressed ? longClickAction : null;
		if (reset) {
			pressed = false;
		}
		return cmd;
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press is not also counted as a tap on the trailing icons.
		pressed = false;
		return keyHandler.onLongClick(v);
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setHighlight(boolean highlighted) {
		// Before build, rightIconsLayout is null and the call does nothing.
		if (rightIconsLayout != null) {
			host.getTalnolorApp().runOnUiThread(new ProgressViewTask(this, highlighted));
		}
	}

	@Override
	public void onClick(View view) {
		// A click on the trailing icons sends the long-click command to the handler's menu
		// listener. A click on a sub-item sends the command at that sub-item's index.
		if (view == this.rightIconsLayout) {
			this.keyHandler.getMenuListener().onCommand(this.longClickAction, this.keyHandler);
		}
		if (this.itemClickHandler != null && this.subItems != null) {
			for (int i = 0; i < this.subItems.length; i++) {
				if (view == this.subItems[i].getInnerLayout()) {
					this.itemClickHandler.onCommand(this.subActions[i], this.keyHandler);
				}
			}
		}
	}

	public void setSecondaryEnabled(boolean enabled) {
		// Keeps the row and its sub-items enabled while the key handler is loading. It takes
		// effect at the next setKeyHandler.
		this.enabledOverride = enabled;
	}

	public void setSmallText(boolean enabled) {
		this.textSize = 9;
	}

	public void setLeftIconGravity(int textGravity) {
		// The argument is an integer resource id. Its value 0 aligns the icons to the top, 4 to
		// the bottom, and any other value centres them.
		this.leftIconGravity = host.getTalnolorApp().getResources().getInteger(textGravity);
	}

	public void setRightIconGravity(int textGravity) {
		this.rightIconGravity = host.getTalnolorApp().getResources().getInteger(textGravity);
	}

	public void setDetached(boolean detached) {
		this.detached = detached;
	}

	public void setIconTint(int iconTint) {
		this.iconTint = iconTint;
	}

	public void setEnabled(boolean enabled) {
		// Also sets the selectable flag, which the next setKeyHandler uses. The view changes at
		// once only if the row is built.
		setSelectable(enabled);
		if (innerLayout != null) {
			innerLayout.setEnabled(enabled);
		}
	}

	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	/**
	 * Without a frame the divider lines above and below the row are left out.
	 */
	public void setFramed(boolean framed) {
		this.framed = framed;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
	}

	/**
	 * A button row takes its natural width, without frame, and centres its text (as the offline
	 * button of the connection overview is set up).
	 */
	public void setButtonStyle(boolean buttonStyle) {
		setFillContent(!buttonStyle);
		setFramed(!buttonStyle);
		setCentered(buttonStyle);
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	/**
	 * Moves the icons before the text to after the text, or back.
	 */
	public void setImageAfterText(boolean afterText) {
		// Only leading and trailing icons flip; inline positions stay. No task is posted. Example:
		// modes [0,2,MAX] with true become [MAX,2,MAX].
		for (int i = 0; iconModes != null && i < iconModes.length; i++) {
			if (iconModes[i] == 0 || iconModes[i] == Integer.MAX_VALUE) {
				iconModes[i] = afterText ? Integer.MAX_VALUE : 0;
			}
		}
	}

	/**
	 * The relative text size rows have by default.
	 */
	public static float getDefaultLineHeight() {
		return 10;
	}
}
