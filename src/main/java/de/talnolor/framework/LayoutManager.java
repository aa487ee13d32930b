/*
 * Styles list items by a layout name, using generated resource classes as lookup tables. The
 * single instance reads the public static int fields of five resource classes into name-to-id
 * Hashtables once. applyLayout then resolves the name in those tables, scans seven more resource
 * classes by field name on each call, and passes the ids it finds to ListItem setters. Alternate
 * rows use the name with an "_ODD" suffix where a table provides it.
 */
package de.talnolor.framework;

import android.util.Log;

import de.talnolor.android.R.haf_alignCheckbox;
import de.talnolor.android.R.haf_alignLeftIcons;
import de.talnolor.android.R.haf_alignRightIcons;
import de.talnolor.android.R.haf_alignText;
import de.talnolor.android.R.haf_alignVertical;
import de.talnolor.android.R.haf_color;
import de.talnolor.android.R.haf_divider;
import de.talnolor.android.R.haf_drawable;
import de.talnolor.android.R.haf_fillContent;
import de.talnolor.android.R.haf_gravityLeft;
import de.talnolor.android.R.haf_imcolor;
import de.talnolor.android.R.haf_tdivider;
import de.talnolor.android.R.haf_vdivider;
import de.talnolor.android.dbzugradarpv.R;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class LayoutManager {
    /**
     * Each table maps a field name to a resource id. It is filled once by the constructor, and
     * names not present yield 0 or a default.
     */
    Hashtable drawableIds;
    Hashtable colorIds;
    Hashtable topDividerIds;
    Hashtable bottomDividerIds;
    Hashtable sideDividerIds;
    private static LayoutManager instance = null;

    /**
     * Each group is read in its own try block, so a failing group is logged and left partly filled
     * without stopping the others. getFields returns only public fields, and getInt(null) reads
     * their static values.
     */
    private LayoutManager() {
        this.drawableIds = new Hashtable();
        Field[] fields = haf_drawable.class.getFields();

        int field;
        try {
            for(field = 0; field < fields.length; ++field) {
                this.drawableIds.put(fields[field].getName(), new Integer(fields[field].getInt(null)));
            }
        } catch (Exception e) {
            Log.e("LayoutManager", "kann Hintergrund nicht initialisieren", e);
        }

        this.colorIds = new Hashtable();
        fields = haf_color.class.getFields();

        try {
            for(field = 0; field < fields.length; ++field) {
                this.colorIds.put(fields[field].getName(), new Integer(fields[field].getInt(null)));
            }
        } catch (Exception e) {
            Log.e("LayoutManager", "kann Textfarbe nicht initialisieren", e);
        }

        this.topDividerIds = new Hashtable();
        fields = haf_tdivider.class.getFields();

        try {
            for(field = 0; field < fields.length; ++field) {
                this.topDividerIds.put(fields[field].getName(), new Integer(fields[field].getInt(null)));
            }
        } catch (Exception e) {
            Log.e("LayoutManager", "kann oberen Trenner nicht initialisieren", e);
        }

        this.bottomDividerIds = new Hashtable();
        fields = haf_divider.class.getFields();

        try {
            for(field = 0; field < fields.length; ++field) {
                this.bottomDividerIds.put(fields[field].getName(), new Integer(fields[field].getInt(null)));
            }
        } catch (Exception e) {
            Log.e("LayoutManager", "kann unteren Trenner nicht initialisieren", e);
        }

        this.sideDividerIds = new Hashtable();
        fields = haf_vdivider.class.getFields();

        try {
            for(field = 0; field < fields.length; ++field) {
                this.sideDividerIds.put(fields[field].getName(), new Integer(fields[field].getInt(null)));
            }
        } catch (Exception e) {
            Log.e("LayoutManager", "kann seitlichen Trenner nicht initialisieren", e);
        }

    }

    /**
     * Created on the first call; later calls reuse the same tables.
     */
    public static LayoutManager getInstance() {
        if (instance == null) {
            instance = new LayoutManager();
        }

        return instance;
    }

    /**
     * For isLight it first tries name + "_ODD" and falls back to the plain name, returning 0 when
     * neither exists. Example: "ROW" with isLight uses ROW_ODD if it is defined, else ROW.
     */
    public int getDrawableId(String drawableName, boolean isLight) {
        int drawableId = 0;
        Integer idInt;
        if (isLight) {
            idInt = (Integer)this.drawableIds.get(drawableName + "_ODD");
            if (idInt != null) {
                drawableId = idInt;
            }
        }

        if (drawableId == 0) {
            idInt = (Integer)this.drawableIds.get(drawableName);
            if (idInt != null) {
                drawableId = idInt;
            }
        }

        return drawableId;
    }

    /**
     * Unknown names fall back to R.haf_color.TA_DEF.
     */
    private int getTextColor(String colDefName) {
        Integer id = (Integer)this.colorIds.get(colDefName);
        return id != null ? id : R.haf_color.TA_DEF;
    }

    /**
     * Unlike getDrawableId there is no fallback: an alternate row uses only the _ODD entry, and a
     * missing one yields 0.
     */
    private int getTopDividerId(String fillTypeId, boolean isLight) {
        Integer id = (Integer)this.topDividerIds.get(fillTypeId + (isLight ? "_ODD" : ""));
        return id != null ? id : 0;
    }

    private int getBottomDividerId(String fillTypeId, boolean isLight) {
        Integer id = (Integer)this.bottomDividerIds.get(fillTypeId + (isLight ? "_ODD" : ""));
        return id != null ? id : 0;
    }

    /**
     * Side dividers have no _ODD variant.
     */
    private int getSideDividerId(String fillTypeId) {
        Integer id = (Integer) sideDividerIds.get(fillTypeId);
        return id != null ? id : 0;
    }

    /**
     * All table ids are looked up before any setter runs. Each reflective scan calls its setter
     * only for the first field whose name equals layoutName; with no match the item keeps whatever
     * that property already had. The five table-based values are set at the end regardless,
     * including 0 for missing entries.
     */
    public void applyLayout(ListItem item, String layoutName, boolean isAlternateRow) {
        int drawableId = this.getDrawableId(layoutName, isAlternateRow);
        int textColorRes = this.getTextColor(layoutName);
        int topDividerResId = this.getTopDividerId(layoutName, isAlternateRow);
        int bottomDividerResId = this.getBottomDividerId(layoutName, isAlternateRow);
        int sideDividerResId = this.getSideDividerId(layoutName);
        int match;
        Field[] fields;

        try {
            fields = haf_fillContent.class.getFields();

            for(match = 0; match < fields.length; ++match) {
                if (fields[match].getName().equals(layoutName)) {
                    item.setFillContentRes(fields[match].getInt(null));
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("LayoutManager.setLayout", "kann Ausrichtung nicht setzen <" + layoutName + "> ", e);
        }

        try {
            fields = haf_gravityLeft.class.getFields();

            for(match = 0; match < fields.length; ++match) {
                if (fields[match].getName().equals(layoutName)) {
                    item.setGravityLeftRes(fields[match].getInt(null));
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("LayoutManager.setLayout", "kann Ausrichtung nicht setzen <" + layoutName + "> ", e);
        }

        // Checkbox alignment is looked up only for CheckBoxArea items.
        if (item instanceof CheckBoxArea) {
            try {
                fields = haf_alignCheckbox.class.getFields();

                for(match = 0; match < fields.length; ++match) {
                    if (fields[match].getName().equals(layoutName)) {
                        int gravity = fields[match].getInt(null);
                        ((CheckBoxArea)item).setAlignmentResource(gravity);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("LayoutManager.setLayout", "kann Ausrichtung von CheckBox nicht setzen <" + layoutName + "> ", e);
            }
        }

        try {
            fields = haf_alignVertical.class.getFields();

            for(match = 0; match < fields.length; ++match) {
                if (fields[match].getName().equals(layoutName)) {
                    item.setAlignVerticalRes(fields[match].getInt(null));
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("LayoutManager.setLayout", "kann Ausrichtung nicht setzen <" + layoutName + "> ", e);
        }

        try {
            fields = haf_alignText.class.getFields();

            for(match = 0; match < fields.length; ++match) {
                if (fields[match].getName().equals(layoutName)) {
                    item.setTextAlignRes(fields[match].getInt(null));
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("LayoutManager.setLayout", "kann Ausrichtung nicht setzen <" + layoutName + "> ", e);
        }

        // Failures while reading icon gravity and tint are ignored without logging.
        try {
            fields = haf_alignLeftIcons.class.getFields();

            for(match = 0; match < fields.length; ++match) {
                if (fields[match].getName().equals(layoutName)) {
                    item.setLeftIconGravity(fields[match].getInt(null));
                    break;
                }
            }
        } catch (Exception e) {
        }

        try {
            fields = haf_alignRightIcons.class.getFields();

            for(match = 0; match < fields.length; ++match) {
                if (fields[match].getName().equals(layoutName)) {
                    item.setRightIconGravity(fields[match].getInt(null));
                    break;
                }
            }
        } catch (Exception e) {
        }

        try {
            fields = haf_imcolor.class.getFields();

            for(match = 0; match < fields.length; ++match) {
                if (fields[match].getName().equals(layoutName)) {
                    item.setIconTint(fields[match].getInt(null));
                    break;
                }
            }
        } catch (Exception e) {
        }

        item.setBackgroundRes(drawableId);
        item.setTextColorRes(textColorRes);
        item.setLeftIconRes(topDividerResId);
        item.setRightIconRes(bottomDividerResId);
        item.setIconPadding(sideDividerResId);
    }
}
