/*
 * Builds one list row holding a text label and a set of options shown either as radio buttons
 * (mode 0) or check boxes (mode 1), where every option can carry a normal and a selected icon.
 * build creates the row, then createRadioButtons or createCheckBoxes fills a container that is
 * kept in a field. The two onCheckedChanged callbacks use that container to find the option's
 * index and swap its icon. They then report the command at that index to the listener. The labels,
 * icons, selected icons and actions arrays are parallel and indexed by option position.
 */
package de.talnolor.framework;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.talnolor.android.ViewBuilder;

public class CheckableListField extends ListItem implements CompoundButton.OnCheckedChangeListener, android.widget.RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Positions of the options that start checked; radio mode only looks at the first element.
	 */
	private int[] defaultIndices;
	/**
	 * Normal icon per option; a null entry means the button gets no drawable.
	 */
	private CachedImage[] icons3;
	private CachedImage[] selectedIcons;
	private ActionListener listener;
	/**
	 * Command per option, sent to the listener whenever that option changes.
	 */
	private Command[] actions;
	private String label;
    private String labelStyle;
	private String[] labels;
	/**
	 * 0 selects radio buttons, 1 selects check boxes; any other value shows only the label.
	 */
	private int mode;
	/**
	 * Kept so a later build reapplies the same enabled state to freshly created buttons.
	 */
	private boolean enabled=true;
	
	public CheckableListField(AppContext context, String label, String labelStyle, String[] labels, Command[] actions, CachedImage[] icons, CachedImage[] selectedIcons,int[] defaultIndices,int mode, ActionListener listener) {
		super(context,label);
		this.label=label;
		this.labelStyle=labelStyle;
		// The option count comes from whichever array is given: labels null with three icons gives
		// three empty labels, and icons null with two labels gives two null icons.
		this.labels=labels==null?new String[icons.length]:labels;
		this.icons3=icons==null?new CachedImage[labels.length]:icons;
		this.selectedIcons=selectedIcons==null?new CachedImage[this.icons3.length]:selectedIcons;
		this.mode=mode;
		this.defaultIndices=defaultIndices;
		this.listener=listener;
		this.actions=actions;
	}

    /**
     * Left empty so this row installs no key handling on the host.
     */
    @Override
	public void setKeyHandler(TabbedScreen host)
	{
	}
	
	
	@Override
    public LinearLayout build(int layoutId, boolean defaultChildFill) {
		// Each build discards the previous row, so every call returns a new view tree.
		rowLayout=null;
		int colorId;
		this.layoutId = layoutId;
		int gravity;
		TextView textview;
		int color;

		colorId = getTextColorRes();
		color = host.getTalnolorApp().getResources().getColor(colorId);


		rowLayout = new LinearLayout(host.getTalnolorApp());
		rowLayout.setOrientation( LinearLayout.HORIZONTAL );
	
		gravity = (gravityLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
		rowLayout.setGravity(gravity);
		rowLayout.setId(layoutId);
		// Takes clicks on the row itself so they do nothing; only the buttons react.
		rowLayout.setOnClickListener(new EmptyClickListener(this));
		if (label != null && label.length() > 0) {
			textview = ViewBuilder.createTextView(host.getTalnolorApp(), label, this.labelStyle, false);
			textview.setTextColor(color);
			rowLayout.addView(textview);
		}
		rowLayout.setBackgroundResource(backgroundRes);

		// mode 0: radio buttons, mode 1: check boxes
		if (this.mode==0) {
			rowLayout.addView(createRadioButtons());
		} else if(this.mode==1){
			rowLayout.addView(createCheckBoxes());
		}
		// Applies the stored enabled flag to the buttons that were just created in the container.
		setChildrenEnabled(enabled);
		return rowLayout;
	}

	
	private LinearLayout createCheckBoxes() {
		boolean selected;
		
		LinearLayout container = new LinearLayout(host.getTalnolorApp());
		// Child ids are 65536 plus position plus one, so option 0 gets 65537 and none collides
		// with the container id.
		container.setId(65536);
		int gravity = (gravityLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
		container.setGravity(gravity);
		String label;
		CheckBox box;
		BitmapDrawable img;
		int orientation=LinearLayout.HORIZONTAL;
		for (int i = 0; i < labels.length; i++) {
			label = labels[i] != null ? labels[i] : "";
			// A single non-empty label switches the whole group to vertical; icon-only lists stay
			// horizontal.
			if (label.length()>0) {
				orientation=LinearLayout.VERTICAL;
			}
			box = ViewBuilder.createCheckBox(host.getTalnolorApp(), label);
			box.setId(65536 + i + 1);
			box.setGravity(gravity);
			selected = false;
			// An option counts as checked if its index appears anywhere in defaultIndices, so
			// duplicate entries are harmless.
			for (int k = 0; k < defaultIndices.length; k++) {
				if (defaultIndices[k] == i) {
					selected = true;
					break;
				}
			}
			img = null;
			// The selected icon is used only when the field is enabled; otherwise a checked box
			// shows its normal icon.
			if (selected && enabled && selectedIcons[i]!= null) {
				img = new BitmapDrawable(host.getTalnolorApp().getResources(), selectedIcons[i].getBitmap() );
			} else if (icons3[i]!= null){
				img = new BitmapDrawable(host.getTalnolorApp().getResources(), icons3[i].getBitmap() );
			}
			box.setButtonDrawable(img);
			// The box is checked before this object is registered as its listener, so the initial
			// state sends no command.
			box.setChecked(selected);
			container.addView(box);
			box.setOnCheckedChangeListener(this);
		}
		container.setOrientation(orientation);
		this.container=container;
		return container;
	}

	/**
	 * Holds the current option group so the callbacks and setChildrenEnabled can look up buttons
	 * by child index.
	 */
	private ViewGroup container;

	private RadioGroup createRadioButtons() {
		boolean selected;

		RadioGroup container=new RadioGroup(host.getTalnolorApp());
		container.setId(65536);
		container.setOrientation(RadioGroup.HORIZONTAL);
		int gravity = (gravityLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
		container.setGravity(gravity);
		String label;
		RadioButton radio;
		BitmapDrawable img=null;
		for (int i = 0; i < labels.length; i++) {
			label = labels[i] != null ? labels[i] : "";
			radio = ViewBuilder.createRadioButton(host.getTalnolorApp(), label);
			radio.setId(65536 + i + 1);
			radio.setGravity(gravity);
			selected = false;
			// Only one radio can start selected, namely the one at defaultIndices[0].
			if (i==defaultIndices[0]) {
				selected = true;
			}
			img = null;
			if (selected && enabled && selectedIcons[i]!= null) {
				img = new BitmapDrawable(host.getTalnolorApp().getResources(), selectedIcons[i].getBitmap() );
			} else if (icons3[i]!= null){
				img = new BitmapDrawable(host.getTalnolorApp().getResources(), icons3[i].getBitmap() );
			}
			radio.setButtonDrawable(img);

			container.addView(radio);
		}
		if (defaultIndices!=null) {
			// Children were added in option order, so child index equals option index here.
			selectedRadio=(RadioButton)container.getChildAt(defaultIndices[0]);
			selectedRadio.setChecked(true);
		} 
		// Registered after the default radio is checked, so building sends no command.
		container.setOnCheckedChangeListener(this);
		this.container=container;
		return container;
	}

	/**
	 * The radio that currently shows its selected icon, tracked so its normal icon can be restored
	 * when the selection moves.
	 */
	private RadioButton selectedRadio=null;
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int idx;
		if (selectedRadio!=null) {
			// Puts the normal icon back on the previously selected radio before the new one gets
			// its selected icon.
			idx=group.indexOfChild(selectedRadio);
			BitmapDrawable img = null;
			if (icons3[idx]!= null){
				img = new BitmapDrawable(host.getTalnolorApp().getResources(), icons3[idx].getBitmap() );
			}
			selectedRadio.setButtonDrawable(img);
		}
		selectedRadio=(RadioButton)group.findViewById(checkedId);
		idx=group.indexOfChild(selectedRadio);
		BitmapDrawable img;
		if( selectedIcons[idx]!= null )
		{
			img = new BitmapDrawable(host.getTalnolorApp().getResources(), selectedIcons[idx].getBitmap() );
		}
		else
		{
			img=null;
		}
		selectedRadio.setButtonDrawable(img);
		// Fires after the icons are swapped, with the command at the newly checked position.
		listener.onCommand(actions[idx],null);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (this.container!=null) {
			// Only check boxes are registered with this listener, and they are the container's
			// only children, so index equals option position.
			int index = container.indexOfChild(buttonView);
			BitmapDrawable img;
			if( isChecked && selectedIcons[index]!= null )
			{
				img = new BitmapDrawable(host.getTalnolorApp().getResources(), selectedIcons[index].getBitmap() );
			}
			else if( icons3[index]!= null )
			{
				img = new BitmapDrawable(host.getTalnolorApp().getResources(), icons3[index].getBitmap() );
			}
			else
			{
				img=null;
			}
			buttonView.setButtonDrawable( img );
			// Sent on both checking and unchecking; the receiver must read the box state itself to
			// tell which.
			listener.onCommand(actions[index],null);
		}
	}

	public void setChildrenEnabled(boolean enabled) {
		this.enabled=enabled;
		if (container!=null) {
			for (int i=0;i<container.getChildCount();i++) {
				((CompoundButton)container.getChildAt(i)).setEnabled(this.enabled);
			}
		}
	}

	

}
