/*
 * A list row for a journey line. Up to six text or icon slots sit in three two-slot columns around
 * the inherited ListItem content, along with an optional line graphic, nested child rows, and top
 * and bottom indicator images. build creates the view tree and keeps the columns and indicator
 * views in fields. Later setters store the new value and post an updater Runnable to the UI
 * thread; for slots that Runnable goes through refreshColumns and fillColumn. Slot i lives in
 * column i/2 at position i%2. In left-to-right order the row reads: line icon (or column 0 first,
 * by config), columns 0 and 1, the main area, then column 2; right-to-left inserts each at index
 * 0, which reverses that order.
 */
package de.talnolor.framework;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.ViewBuilder;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.main.TalnolorUtils;

import java.util.Vector;

public class TrainLineItem extends ListItem {
    /**
     * Six slot texts. A null slot with no icon adds no view, while an empty string adds a view
     * that may be collapsed.
     */
    private String[] texts = new String[]{"", "", null, null, null, null};
    /**
     * Suffix per slot, passed to the text view builder together with the slot text; slots 4 and 5
     * have none by default.
     */
    private String[] suffixes = new String[]{" R00:00", " R00:00", " R" + TalnolorUtils.formatTimeOffset(-1, -1, true, true),
            " R" + TalnolorUtils.formatTimeOffset(-1, -1, true, true), null, null};
    private int[] textColors = new int[]{Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT};
    private int[] textSizes = new int[]{Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT};
    /**
     * Children kept here; build decides which of them the base class lays out.
     */
    private ListItem[] subItems2 = null;
    protected int background = 0;
    /**
     * Indicator resource ids; 0 hides the matching image view.
     */
    int topIndicator = 0;
    int bottomIndicator = 0;
    /**
     * Resource id of the line graphic; 0 means no graphic is added.
     */
    private int lineIcon;
    private int startColor;
    private int targetColor;
    private int footColor;
    private int footBackground;
    private boolean verticalCenter;
    /**
     * When set, the text view at position 0 of a column gets at least this image's height.
     */
    private CachedImage heightRef;
    /**
     * Null until build runs; refreshColumns skips null columns, so updates made before build only
     * change fields.
     */
    private LinearLayout[] columns;
    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingBottom;
    protected int paddingRight;
    protected ImageView bottomImage;
    protected ImageView topImage;
    /**
     * Slot icons take precedence over texts. fillColumn checks the array length, so with the
     * default four entries slots 4 and 5 can only show text.
     */
    private CachedImage[] icons2;
    private String detailText = null;

    /**
     * A null text passes null texts to the base constructor.
     */
    public TrainLineItem(AppContext talnolorContext, String text) {
        this(talnolorContext, null, text != null ? new String[]{text} : null, null);
    }

    public TrainLineItem(AppContext talnolorContext, CachedImage[] icons, String[] texts, String[] suffices) {
        super(talnolorContext, icons, texts, suffices);
        lineIcon = 0;
        footBackground = 0;
        verticalCenter = true;
        icons2 = new CachedImage[4];
        bottomImage = null;
        topImage = null;
        columns = new LinearLayout[3];
        paddingLeft = 0;
        paddingTop = 0;
        paddingRight = 0;
        paddingBottom = 0;
        // Padding for icon views, read from integer resources and applied to every icon fillColumn
        // creates.
        paddingLeft = host.getTalnolorApp().getResources().getInteger(R.haf_paddingLeft.addimage);
        paddingTop = host.getTalnolorApp().getResources().getInteger(R.haf_paddingTop.addimage);
        paddingRight = host.getTalnolorApp().getResources().getInteger(R.haf_paddingRight.addimage);
        paddingBottom = host.getTalnolorApp().getResources().getInteger(R.haf_paddingBottom.addimage);
    }

    /**
     * Keeps the caller's array by reference. fillColumn reads indices 0 to 5 of texts, suffixes
     * and textColors, so arrays shorter than six throw once the columns exist.
     */
    public void storeDescriptions(String[] texts) {
        this.texts = texts;
        host.getTalnolorApp().runOnUiThreadAndWait(new ColumnRefresher(this));
    }

    public void setTextsAndSuffixes(String[] texts, String[] suffices) {
        // Suffixes are stored before storeDescriptions so the refresh it posts uses both new
        // arrays.
        this.suffixes = suffices;
        storeDescriptions(texts);
    }

    public String[] getTexts() {
        return this.texts;
    }

    public String[] getSuffixes() {
        return this.suffixes;
    }

    public void setTextColors(int[] colors) {
        // No refresh is posted; the colours take effect at the next build or slot refill.
        this.textColors = colors;
    }

    public int[] getTextColors() {
        return this.textColors;
    }

    public int[] getTextSizes() {
        return this.textSizes;
    }

    public void setTextSizes(int[] sizes) {
        this.textSizes = sizes;
    }

    public void setLineIcon(int icon) {
        // No refresh is posted; the icon is read by addIcon at the next build.
        this.lineIcon = icon;
    }

    public void setColor(int sameColor) {
        // startColor tints single line icons and the lower half of a change, while targetColor
        // tints the upper half.
        startColor = sameColor;
        targetColor = sameColor;
    }

    public void setColors(int start, int target) {
        startColor = start;
        targetColor = target;
    }

    public int getLineIcon() {
        return this.lineIcon;
    }

    @Override
    public void setBackgroundRes(int background) {
        // A post is made only when the id changes, so repeated calls with the same value cost
        // nothing on the UI thread.
        if (background != this.background) {
            this.background = background;
            host.getTalnolorApp().runOnUiThread(new BackgroundUpdater(this));
        }
    }

    @Override
    public int getBackgroundRes() {
        return background;
    }

    @Override
    public void setLeftIconRes(int resourceId) {
        // The left icon maps to the top indicator, and build registers that view as the left
        // arrow.
        if(this.topIndicator != resourceId){
            this.topIndicator = resourceId;
            host.getTalnolorApp().runOnUiThread(new TopIndicatorUpdater(this));
        }
    }

    @Override
    public void setRightIconRes(int resourceId){
        // The right icon maps to the bottom indicator view.
        if(this.bottomIndicator != resourceId){
            this.bottomIndicator = resourceId;
            host.getTalnolorApp().runOnUiThread(new BottomIndicatorUpdater(this));
        }
    }

    @Override
    public void setChildren(ListItem[] children) {
        // The children are only stored; the base class receives them during build.
        this.subItems2 = children;
    }

    @Override
    public LinearLayout build(int id) {
        return this.build(id, false);
    }

    @Override
    public LinearLayout build(int id, boolean propagateStates) {
        LinearLayout master = new LinearLayout(host.getTalnolorApp());
        master.setId(id);
        master.setOrientation(LinearLayout.VERTICAL);
        LinearLayout inner = new LinearLayout(host.getTalnolorApp());
        inner.setId(id);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        // Column alignment comes from setLayoutMode, and horizontal gravity follows the reading
        // direction.
        inner.setGravity((this.verticalCenter ? Gravity.CENTER_VERTICAL : Gravity.TOP) | (rightToLeft ? Gravity.RIGHT : Gravity.LEFT));
        boolean lineIconShown = false;
        // With propagateStates, both layouts take their pressed and selected state from the parent
        // view.
        if(propagateStates) {
            inner.setDuplicateParentStateEnabled(true);
            master.setDuplicateParentStateEnabled(true);
        }

        // PERL_LINE_TOTAL_LEFT equal to "1" puts the line icon before column 0; otherwise it goes
        // after it, so the icon is added once at most.
        if (this.lineIcon != 0 && "1".equals(host.getController().getConfig("PERL_LINE_TOTAL_LEFT"))) {
            addIcon(inner);
            lineIconShown = true;
        }

        columns[0] = new LinearLayout(host.getTalnolorApp());
        columns[0].setOrientation(LinearLayout.VERTICAL);
        columns[0].setGravity(Gravity.CENTER_VERTICAL);
        // The two calls are joined with &=, which evaluates both, so slot 1 is filled even when
        // slot 0 is unfilled. firstColumnFilled ends up false if either slot shows an empty string
        // that counts as unfilled, which is the case with the default texts "" and "".
        boolean firstColumnFilled = this.fillColumn(0, true);
        firstColumnFilled &= this.fillColumn(1, true);
        // Each column is added only if at least one of its slots produced a view.
        if (columns[0].getChildCount() > 0) {
            if(rightToLeft) {
                inner.addView(columns[0], 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            } else {
                inner.addView(columns[0], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            }
        }

        if (this.lineIcon != 0 && !"1".equals(host.getController().getConfig("PERL_LINE_TOTAL_LEFT"))) {
            this.addIcon(inner);
            lineIconShown = true;
        }

        this.columns[1] = new LinearLayout(host.getTalnolorApp());
        this.columns[1].setOrientation(LinearLayout.VERTICAL);
        this.columns[1].setGravity(Gravity.CENTER_VERTICAL);
        // Column 1 hides empty texts exactly when column 0 is not fully filled. For example, with
        // defaults, firstColumnFilled is false, so an empty text in slot 2 gets zero height.
        this.fillColumn(2, !firstColumnFilled);
        this.fillColumn(3, !firstColumnFilled);
        if (this.columns[1].getChildCount() > 0) {
            // A zero-height text view built with a time-offset suffix. Because the vertical column
            // wraps its content, column 1 is at least as wide as this view. It is appended after
            // the slot views, so it comes after positions 0 and 1.
            TextView spacer = ViewBuilder.createTextViewWithSize(host.getTalnolorApp(), "", " R" + TalnolorUtils.formatTimeOffset(-1, -1, true, true), false, this.textColors[3], 10);
            spacer.setMaxHeight(0);
            this.columns[1].setPadding(0, 0, 5, 0);
            this.columns[1].addView(spacer);
            if(rightToLeft) {
                inner.addView(this.columns[1], 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            } else {
                inner.addView(this.columns[1], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            }
            // Any content in column 1 turns lineIconShown off, which sends the children down the
            // non-line path below.
            lineIconShown = false;
        }

        Vector alignedItems;
        int i;
        // On SDK above 3 with the line icon showing, every child goes to the base class's main
        // area. Otherwise only children whose selection is "alignundermainarea" go there, and the
        // rest are stacked below the row further down.
        if (AppHelper.getSdkVersion() > 3 && lineIconShown) {
            super.setChildren(this.subItems2);
        } else {
            alignedItems = new Vector();

            for (i = 0; this.subItems2 != null && i < this.subItems2.length; ++i) {
                if ("alignundermainarea".equals(this.subItems2[i].getSelection())) {
                    alignedItems.addElement(this.subItems2[i]);
                }
            }

            if (!alignedItems.isEmpty()) {
                ListItem[] alignedArray = new ListItem[alignedItems.size()];
                alignedItems.copyInto(alignedArray);
                super.setChildren(alignedArray);
            }
        }

        if(rightToLeft) {
            // The main area gets width 0 with weight 1, so it takes all space the fixed-width
            // columns leave.
            inner.addView(super.build(id, true), 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        } else {
            inner.addView(super.build(id, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        this.columns[2] = new LinearLayout(host.getTalnolorApp());
        this.columns[2].setOrientation(LinearLayout.VERTICAL);
        this.columns[2].setGravity(Gravity.CENTER_VERTICAL);
        // Column 2 always collapses empty texts.
        this.fillColumn(4, true);
        this.fillColumn(5, true);
        if (this.columns[2].getChildCount() > 0) {
            if(rightToLeft) {
                inner.addView(this.columns[2], 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            } else {
                inner.addView(this.columns[2], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            }
        }

        if (this.background != 0) {
            inner.setBackgroundResource(this.background);
        }

        Object content;
        // The inner row is used alone when the line icon is shown or there are no children.
        // Otherwise a vertical wrapper holds the inner row and, below it, each child not aligned
        // under the main area, built with propagated states.
        if (lineIconShown || this.subItems2 == null || this.subItems2.length <= 0) {
            content = inner;
        } else {
            content = new LinearLayout(host.getTalnolorApp());
            ((LinearLayout)content).setId(id);
            ((LinearLayout)content).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout)content).setGravity(Gravity.CENTER_VERTICAL);
            ((LinearLayout)content).addView(inner);

            for (i = 0; i < this.subItems2.length; ++i) {
                if (!"alignundermainarea".equals(this.subItems2[i].getSelection())) {
                    ((LinearLayout)content).addView(this.subItems2[i].build(0, true), new LinearLayout.LayoutParams(isFillContent() ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }

        // The master stacks vertically: the content first, then the top indicator view, then the
        // bottom indicator view.
        master.addView((View)content, new LinearLayout.LayoutParams(isFillContent() ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        ImageView topView = new ImageView(host.getTalnolorApp());
        // Each indicator view uses its own resource as background and is shown only when it is
        // set.
        topView.setBackgroundResource(this.topIndicator);
        if (topIndicator != 0) {
            topView.setVisibility(View.VISIBLE);
        } else {
            topView.setVisibility(View.GONE);
        }
        this.topImage = topView;
        master.addView(topView, new LinearLayout.LayoutParams(isFillContent() ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ImageView bottomView = new ImageView(host.getTalnolorApp());
        bottomView.setBackgroundResource(this.bottomIndicator);
        if (bottomIndicator != 0) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.GONE);
        }
        this.bottomImage = bottomView;
        master.addView(bottomView, new LinearLayout.LayoutParams(isFillContent() ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The indicator views are handed to the base class as arrows and kept in topImage and
        // bottomImage for the updaters.
        this.setLeftArrow(topView);
        this.setRightArrow(bottomView);
        this.setInnerLayout((LinearLayout)content);
        this.setContentLayout(master);
        // The detail HTML is converted to plain text by Html.fromHtml before it becomes the
        // content description.
        if (detailText != null) {
            master.setContentDescription(android.text.Html.fromHtml(detailText).toString());
        }
        return master;
    }

    private void addIcon(LinearLayout inner) {
        Object iconView;
        // perlMode 2 draws one image tinted with the haf_perl_default colour resource, ignoring
        // startColor. Foot variants are rewritten to the plain line icons, and this also changes
        // what getLineIcon returns afterwards.
        if (host.getController().perlMode() == 2) {
            if (this.lineIcon == R.haf_perl.LINE_FOOT) {
                this.lineIcon = R.haf_perl.LINE;
            }
            if (this.lineIcon == R.haf_perl.LINE_FOOT_TRAIN) {
                this.lineIcon = R.haf_perl.LINE_TRAIN;
            }
            iconView = new ImageView(host.getTalnolorApp());
            ((ImageView) iconView).setImageResource(this.lineIcon);
            ((ImageView) iconView).setScaleType(ImageView.ScaleType.FIT_XY);
            ((ImageView) iconView).setColorFilter(new PorterDuffColorFilter(host.getContext().getResources().getColor(R.color.haf_perl_default), PorterDuff.Mode.SRC_IN));
            if(rightToLeft) {
                inner.addView((View) iconView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0));
            } else {
                inner.addView((View) iconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0));
            }
        } else if (host.getController().perlMode() == 1) {
            if (this.lineIcon == R.haf_perl.LINE_FOOT) {
                this.lineIcon = R.haf_perl.LINE;
            }
            if (this.lineIcon == R.haf_perl.LINE_FOOT_TRAIN) {
                this.lineIcon = R.haf_perl.LINE_TRAIN;
            }
            if (this.lineIcon == R.haf_perl.CHANGE || this.lineIcon == R.haf_perl.CHANGE_REACHED || this.lineIcon == R.haf_perl.CHANGE_TRAIN) {
                // A change is drawn as the target of the previous leg above the start of the next one.
                int targetIcon;
                int startIcon;
                if (this.lineIcon == R.haf_perl.CHANGE) {
                    targetIcon = R.haf_perl.TARGET;
                    startIcon = R.haf_perl.START;
                } else {
                    // These zeros are always replaced, because the enclosing condition guarantees
                    // that one of the three following ifs matches. The mapping is: CHANGE to
                    // TARGET over START, CHANGE_REACHED to TARGET_TRAIN over START, and
                    // CHANGE_TRAIN to TARGET_TRAIN over START_TRAIN.
                    startIcon = 0;
                    targetIcon = 0;
                }
                if (this.lineIcon == R.haf_perl.CHANGE_REACHED) {
                    targetIcon = R.haf_perl.TARGET_TRAIN;
                    startIcon = R.haf_perl.START;
                }
                if (this.lineIcon == R.haf_perl.CHANGE_TRAIN) {
                    targetIcon = R.haf_perl.TARGET_TRAIN;
                    startIcon = R.haf_perl.START_TRAIN;
                }
                LinearLayout changeLayout = new LinearLayout(host.getTalnolorApp());
                changeLayout.setOrientation(LinearLayout.VERTICAL);
                changeLayout.setGravity(Gravity.CENTER_VERTICAL);
                ImageView targetView = new ImageView(host.getTalnolorApp());
                targetView.setImageResource(targetIcon);
                targetView.setScaleType(ImageView.ScaleType.FIT_XY);
                // OR-ing with 0xFF000000 forces full alpha, so a colour given as 0x00CC0000 is
                // drawn as 0xFFCC0000.
                targetView.setColorFilter(new PorterDuffColorFilter(targetColor | 0xFF000000, PorterDuff.Mode.SRC_IN));
                // Both halves have weight 1, so each takes half of the row height.
                changeLayout.addView(targetView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
                ImageView startView = new ImageView(host.getTalnolorApp());
                startView.setImageResource(startIcon);
                startView.setScaleType(ImageView.ScaleType.FIT_XY);
                startView.setColorFilter(new PorterDuffColorFilter(startColor | 0xFF000000, PorterDuff.Mode.SRC_IN));
                changeLayout.addView(startView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
                if(rightToLeft) {
                    inner.addView(changeLayout, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0));
                } else {
                    inner.addView(changeLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0));
                }
            } else {
                iconView = new ImageView(host.getTalnolorApp());
                ((ImageView) iconView).setImageResource(this.lineIcon);
                ((ImageView) iconView).setScaleType(ImageView.ScaleType.FIT_XY);
                ((ImageView) iconView).setColorFilter(new PorterDuffColorFilter(startColor | 0xFF000000, PorterDuff.Mode.SRC_IN));
                if(rightToLeft) {
                    inner.addView((View) iconView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0));
                } else {
                    inner.addView((View) iconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0));
                }
            }
        } else if (host.getController().perlMode() == 0) {
            // perlMode 0 sets the icon directly; any perlMode other than 0, 1 or 2 adds no view,
            // although build still marks the icon as shown.
            iconView = new ImageView(host.getTalnolorApp());
            ((ImageView) iconView).setImageResource(this.lineIcon);
            // Foot icons are tiled rather than stretched. The cast requires the resource to decode
            // to a BitmapDrawable.
            if (this.lineIcon == R.haf_perl.LINE_FOOT || this.lineIcon == R.haf_perl.LINE_FOOT_TRAIN) {
                ((BitmapDrawable) ((ImageView)iconView).getDrawable()).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            // A foot resource in footBackground becomes a tiled background tinted with footColor,
            // drawn beneath the startColor-tinted icon.
            if(footBackground == R.haf_perl.LINE_FOOT || footBackground == R.haf_perl.LINE_FOOT_TRAIN) {
                ((ImageView) iconView).setBackgroundResource(footBackground);
                ((BitmapDrawable) ((ImageView)iconView).getBackground()).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                ((BitmapDrawable) ((ImageView)iconView).getBackground()).setColorFilter(new PorterDuffColorFilter(footColor | 0xFF000000, PorterDuff.Mode.SRC_IN));
            }
            ((ImageView) iconView).setScaleType(ImageView.ScaleType.FIT_XY);
            ((ImageView) iconView).setColorFilter(new PorterDuffColorFilter(startColor | 0xFF000000, PorterDuff.Mode.SRC_IN));
            if(rightToLeft) {
                inner.addView((View) iconView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0));
            } else {
                inner.addView((View) iconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0));
            }
        }

    }

    /**
     * Recomputes the same hide-empty rule as build for column 1. The & operator evaluates both
     * slot 0 and slot 1, and if column 0 does not exist yet, hideEmpty stays false.
     */
    final void refreshColumns() {
        boolean hideEmpty = false;
        if (this.columns[0] != null) {
            hideEmpty = !(this.fillColumn(0, true) & this.fillColumn(1, true));
        }

        if (this.columns[1] != null) {
            this.fillColumn(2, hideEmpty);
            this.fillColumn(3, hideEmpty);
        }

        if (this.columns[2] != null) {
            this.fillColumn(4, true);
            this.fillColumn(5, true);
        }

    }

    // Replaces the view of one slot (two slots per column); returns false when the slot shows an empty text.
    private boolean fillColumn(int index, boolean hideEmpty) {
        boolean filled = true;
        int column = index / 2;
        int position = index % 2 == 0 ? 0 : 1;
        // The slot's old view is removed first, so a refill replaces it instead of appending; the
        // child count check covers slots that never produced a view.
        if (this.columns[column] != null && this.columns[column].getChildCount() > position) {
            this.columns[column].removeViewAt(position);
        }
        // An icon wins over text for the same slot, and the icon branch always counts as filled.
        if (index < this.icons2.length && this.icons2[index] != null) {
            ImageView iconView = new ImageView(host.getTalnolorApp());
            iconView.setImageBitmap(this.icons2[index].getBitmap());
            iconView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            if (position == 0) {
                this.columns[column].addView(iconView, position);
            } else {
                // Position 1 is inserted at min(1, childCount), so when slot 0 has no view the
                // slot-1 view becomes index 0.
                this.columns[column].addView(iconView, Math.min(position, this.columns[column].getChildCount()));
            }
        } else if (this.texts[index] != null) {
            TextView textView = ViewBuilder.createTextViewWithSize(host.getTalnolorApp(), this.texts[index], this.suffixes[index], false, this.textColors[index], 10);
            if (position == 0) {
                this.columns[column].addView(textView, position);
            } else {
                this.columns[column].addView(textView, Math.min(position, this.columns[column].getChildCount()));
            }

            // A position-0 text with heightRef set gets its minimum height and counts as filled
            // even when empty. Any other empty text counts as unfilled and, if hideEmpty is set,
            // is collapsed with max height 0. A null text with no icon adds nothing and returns
            // true.
            if (position == 0 && this.heightRef != null) {
                textView.setMinHeight(this.heightRef.getHeight());
            } else if (this.texts[index].length() == 0) {
                if (hideEmpty) {
                    textView.setMaxHeight(0);
                }

                filled = false;
            }
        }

        return filled;
    }

    /**
     * The row as one text (HTML), given to the row view as its content description.
     */
    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    /**
     * 0 centres the columns vertically, 1 aligns them to the top.
     */
    public void setLayoutMode(int mode) {
        // Any value other than 1 centres the columns; the mode is read at the next build.
        verticalCenter = mode != 1;
    }

    public void setHeightRef(CachedImage img) {
        // Used by fillColumn on its next run for position-0 texts.
        this.heightRef = img;
    }

    public void setIcons2(CachedImage[] icons) {
        // The array is kept by reference and the slots are rebuilt on the UI thread through
        // IconsUpdater.
        this.icons2 = icons;
        host.getTalnolorApp().runOnUiThreadAndWait(new IconsUpdater(this));

    }

    /**
     * Returns the slot icons set through setIcons2, not the icons passed to the base constructor.
     */
    public CachedImage[] getIcons() {
        return this.icons2;
    }
}
