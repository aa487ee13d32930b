package de.talnolor.framework;

/**
 * A menu or dialog action: a label, a type that tells the page how to treat it
 * (see TalnolorFragment.addMenuItem) and a priority that orders the menu.
 * Commands are compared by identity; the menu item id is the hashCode.
 */
public class Command {

	// Typen wie bei J2ME-Commands
	public static final int SCREEN = 1;
	public static final int BACK = 2;
	public static final int CANCEL = 3;
	public static final int OK = 4;
	/**
	 * No type has the value 5.
	 */
	public static final int TYPE_STOP = 6;
	public static final int EXIT = 7;
	public static final int ITEM = 8;

	// Standard-Item: im Menü und, wenn noch keines gesetzt ist, als Item für die Zurück-Taste gemerkt
	public static final int DEFAULT_TYPE = 9;
	// Weder im Menü noch Auslöser einer Menü-Aktualisierung
	public static final int TYPE_HIDDEN = 10;
	// Nicht im Optionsmenü, sondern Aktion eines Eintrags (Auswahl per langem Klick)
	public static final int TYPE_ACTION = 11;
	// Menüeintrag, der in der Action Bar angezeigt wird
	public static final int TYPE_ACTION_BAR = 12;

	// Einfache Menüeinträge und Befehle, die nur als Ereignis weitergegeben werden
	public static final int TYPE_PLAIN = SCREEN, TYPE_NORMAL = SCREEN, TYPE_MENU = SCREEN,
			TYPE_HIGHLIGHT = SCREEN, TYPE_DELETE = SCREEN, TYPE_ICON = SCREEN, OPTION = SCREEN,
			TITLE = SCREEN, REFRESH = SCREEN, INTERNAL = SCREEN, NONE = SCREEN, NO_ICON = SCREEN,
			STYLE_DEFAULT = SCREEN, STYLE_CLOSE = SCREEN;
	/**
	 * Like the aliases above, this only names an existing value. getType returns CANCEL and cannot
	 * tell which name was used.
	 */
	public static final int TYPE_ABORT = CANCEL;
	// Aktionen eines Eintrags
	public static final int DEFAULT_ICON_SIZE = TYPE_ACTION, iconType = TYPE_ACTION,
			POS_LEFT = TYPE_ACTION, POS_RIGHT = TYPE_ACTION;
	// In der Action Bar angezeigte Einträge
	public static final int DEFAULT_ICON = TYPE_ACTION_BAR, BUTTON = TYPE_ACTION_BAR;

	private final String label;

	private final String data;

	private final int type;

	private final int priority;

	/**
	 * This is the only field that can change. Label, data, type and priority are fixed at
	 * construction.
	 */
	private CachedImage icon;

	public Command(String label, int type, int priority) {
		// Commands made this way have null data.
		this(label, null, type, priority);
	}

	/**
	 * @param data zusätzlicher Wert, z.B. der Index des Eintrags, zu dem der Befehl gehört
	 */
	public Command(String label, String data, int type, int priority) {
		this.label = label;
		this.data = data;
		this.type = type;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}

	public String getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	public int getPriority() {
		return priority;
	}

	public CachedImage getIcon() {
		return icon;
	}

	public void setIcon(CachedImage icon) {
		this.icon = icon;
	}
}
