/*
 * Builds a list row from two arrays of cells. Entry i of the upper and the lower array forms one
 * vertical column, upper above lower, and the columns sit side by side. Of several columns, all
 * but the last share the width by weight; the last is sized to its content, and its cell carries
 * the click listener that sends the row's command to the listener. Child items are stacked beneath
 * the columns, and the result is wrapped together with the two arrow images into an outer layout,
 * which is stored as rowLayout and returned.
 */
package de.talnolor.framework;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Hält ein Layout zur Anzeige von zeilenweisen Inhalt
 */
public final class TableRowLayout extends ListItem {

    /**
     * Upper cells, one per column. build reads its length, so it must not be null.
     */
    ListItem[] leftCells = null;
    /**
     * Lower cells, one per column. build reads its length, so it must not be null.
     */
    ListItem[] rightCells = null;
    private Command action;
    private ActionListener listener;

    /**
     * Erzeugt ein neues Zeilenlayout
     *
     * @param context  Main App
     * @param left     obere Zellen der Spalten
     * @param right    untere Zellen der Spalten
     * @param action   Befehl, der bei Klick ausgelöst wird
     * @param listener Listener für Menüaktivierungen
     */
    public TableRowLayout(AppContext context, ListItem[] left, ListItem[] right, Command action,
                          ActionListener listener) {
        super(context, "");
        this.leftCells = left;
        this.rightCells = right;
        this.action = action;
        this.listener = listener;
    }

    /**
     * Erzeugt die View zu der Klasse
     */
    @Override
    public LinearLayout build(int index) {

        innerLayout = new LinearLayout(this.host.getTalnolorApp());
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setGravity(Gravity.LEFT);
        // innerLayout and the outer layout2 both get the row index as their view id.
        innerLayout.setId(index);

        // Zero means no background, so only a non-zero resource id is applied.
        int backgroundWrk = getBackgroundRes();
        if (backgroundWrk != 0) {
            innerLayout.setBackgroundResource(backgroundWrk);
        }

        LinearLayout layout = new LinearLayout(this.host.getTalnolorApp());
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Duplicate parent state lets the columns take on the row's pressed and focused drawable
        // states.
        layout.setDuplicateParentStateEnabled(true);

        // The column count follows the longer array; e.g. 3 upper and 2 lower cells give 3
        // columns, and the third holds only an upper cell.
        int maxFields = Math.max(leftCells.length, rightCells.length);

        for (int i = 0; i < maxFields; i++) {
            LinearLayout columnLayout = new LinearLayout(this.host.getTalnolorApp());
            columnLayout.setGravity(Gravity.CENTER_VERTICAL);
            columnLayout.setOrientation(LinearLayout.VERTICAL);
            columnLayout.setDuplicateParentStateEnabled(true);

            if (i < leftCells.length) {
                View linear = leftCells[i].build(index, true);
                columnLayout.addView(linear);
            }

            if (i < rightCells.length) {
                View linear = rightCells[i].build(index, true);
                columnLayout.addView(linear);
            }

            // Column i normally goes to slot i. With rightToLeft every column is inserted at slot
            // 0, so columns 0, 1, 2 are displayed as 2, 1, 0.
            int index2 = i;

            if (rightToLeft) {
                index2 = 0;
            }

            // Letzte von mehreren Spalten ohne Gewicht und klickbar
            if (maxFields != 1 && (i >= maxFields - 1)) {

                // With a single column the condition fails, so that column goes to the weighted
                // branch below and no cell gets the row's click listener.
                layout.addView(columnLayout, index2, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 0));

                // When the left array is shorter than the right, leftCells[i] does not exist for
                // the last column, so the lower cell takes the click instead.
                ListItem clickCell = i < leftCells.length ? this.leftCells[i] : this.rightCells[i];
                // Tapping that cell's inner layout calls this row's onClick.
                clickCell.getInnerLayout().setOnClickListener(this);

            } else { // sonst weights anpassen...
                // Zero width with weight 1 splits the free space evenly, e.g. two weighted columns
                // each get half of what the wrap-sized last column leaves.
                layout.addView(columnLayout, index2,
                        new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }

        }

        // isFillContent chooses full or wrapped width; the same choice is applied to the child
        // items and the arrows.
        innerLayout.addView(layout, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.MATCH_PARENT
                : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // Untergeordnete Inhalte anhängen...
        if (children != null) {
            // Children are built with the row index and stacked under the columns in array order.
            for (int i = 0; i < children.length; i++) {
                innerLayout.addView(
                        children[i].build(index, true),
                        new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.MATCH_PARENT
                                : LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }

        // Arrows
        leftArrow = new ImageView(this.host.getTalnolorApp());
        leftArrow.setBackgroundResource(getLeftIconRes());
        if (hasRightIcon()) {
            leftArrow.setVisibility(View.VISIBLE);
        } else {
            leftArrow.setVisibility(View.GONE);
        }

        rightArrow = new ImageView(this.host.getTalnolorApp());
        rightArrow.setBackgroundResource(getRightIconRes());
        if (hasLeftIcon()) {
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setVisibility(View.GONE);
        }

        // Aussenfeld...
        LinearLayout layout2 = new LinearLayout(this.host.getTalnolorApp());
        layout2.setOrientation(LinearLayout.VERTICAL);
        // isGravityLeft chooses left or right alignment inside the outer layout.
        layout2.setGravity(isGravityLeft() ? Gravity.LEFT : Gravity.RIGHT);
        layout2.setId(index);

        // The vertical order in layout2 is leftArrow at slot 0, then the row, then rightArrow.
        layout2.addView(leftArrow, 0, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.MATCH_PARENT
                : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        layout2.addView(innerLayout, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.MATCH_PARENT
                : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout2.addView(rightArrow, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.MATCH_PARENT
                : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        this.rowLayout = layout2;


        return layout2;
    }

    /**
     * Reagiert auf Klick auf ein Row-Layout
     */
    @Override
    public void onClick(View v) {
        // The row's command goes to the listener with a null second argument; a null listener
        // would make the click throw.
        listener.onCommand(action, null);
    }
}
