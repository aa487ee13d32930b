package de.talnolor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.Calendar;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.Command;
import de.talnolor.framework.DialogContent;
import de.talnolor.framework.TalnolorFragment;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * This dialog is used to pick the date and time for a connection or departure with wheels
 * for the day, the hour and the minute.
 *
 */
public class DateTimePickerDialog extends DialogContent implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, ActionListener, OnWheelChangedListener
{
	//
	// Instance
	//
	
	
	//------------------------------
	// whether we are in 12-hour-mode
	//
	private boolean use12HourClock;
	
	
	private TextView summaryLabel;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private DateWheelAdapter dateWheel;
	private WheelView dayOffsetWheel;
	
	private int displayMode;
	
	//---------------------------
	// The listener to call
	//
	private CombinedListener pickerState;
	
	/**
	 * This is the internal dialog object.
	 */
	private AlertDialog dialog;
	
	/**
	 * These are the commands for the okay and the cancel button.
	 */
	private Command confirmAction;
	private Command cancelAction;

	private int minuteStep;
	
	

	protected DateTimePickerDialog()
	{
		super(null);
	}


	//
	// Commands and return events
	//
	
	/**
	 * Reports the selected date and time to the listener, marked as confirmed for an
	 * OK command and as not confirmed for a CANCEL command.
	 */
	@Override
	public void onCommand(Command command, TalnolorFragment source)
	{
		//
		// Get the date  
		//
		
		Calendar date=Calendar.getInstance();
		// The date starts from the first of January of the base year, and the wheel value is added
		// as a day offset.
		date.set(Calendar.YEAR, dateWheel.getBaseYear());
		date.set(Calendar.MONTH, Calendar.JANUARY);
		date.set(Calendar.DAY_OF_MONTH, 1);
		
		date.add(Calendar.DAY_OF_MONTH, dayOffsetWheel.d());

		
		//
		// Now get the values and pass them to the listener
		//
		
		if (command.getType()==Command.OK)
		{	pickerState.onStateChanged(true, hourWheel.d(), minuteStep*minuteWheel.d());
			// The Calendar month is 0-based when it is passed on.
			pickerState.onPositionChanged(true, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH), date.get(Calendar.YEAR));
		}
		else if (command.getType()==Command.CANCEL)
		{	pickerState.onPositionChanged(false, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH), date.get(Calendar.YEAR));
			pickerState.onStateChanged(false, hourWheel.d(), minuteStep*minuteWheel.d());
		}
	}

	//
	// Dialog implementation
	//

	/**
	 * The positive button sends {@link #confirmAction}, the negative button sends
	 * {@link #cancelAction}.
	 */
	@Override
	public void onClick(DialogInterface dialog, int selection)
	{
		if (selection==DialogInterface.BUTTON_POSITIVE)
		{	onCommand(confirmAction, this); 
		}
		else if (selection==DialogInterface.BUTTON_NEGATIVE)
		{	onCommand(cancelAction, this); 
		}
	}
	
	
	/**
	 * Cancelling the dialog sends {@link #cancelAction}.
	 */
	@Override
	public void onCancel(DialogInterface dialogue)
	{
		onCommand(cancelAction, this);
	}


	/**
	 * Returns the internal dialog object.
	 */
	@Override
	public Dialog getDialog()
	{
		return dialog;
	}


	/**
	 * Adjusts the base year when the day wheel wraps around and updates the summary.
	 */
	@Override
	public void onChanged(WheelView wv, int oldValue, int newValue)
	{
		if (wv == this.dayOffsetWheel)
		{
			// The first change is never taken as a backward wrap, because wrapped is still false.
			if (wrapped && oldValue<200 && newValue>1200)
			{
				//wrapped backwards
				dateWheel.setBaseYear(dateWheel.getBaseYear()-4);
			}
			
			// Values under 200 and over 1200 are the two ends of the wheel; jumping between them
			// moves the base year by 4.
			if (oldValue>1200 && newValue<200)
			{
				//wrapped forwards
				dateWheel.setBaseYear(dateWheel.getBaseYear()+4);
			}
		
			// The leap adjustment is reset on every change and set again only near the ends of the
			// wheel.
			dateWheel.resetLeapShifts();
			
			if (newValue<200)
			{
				dateWheel.setSkipDecemberLeap();
			}

			
			if (newValue>1200) 
			{
				dateWheel.setAddJanuaryLeap();
			}

			wrapped=true;
		}
		
		
		updateSummary();
	}
	
	
	/**
	 * Set after the first change of the day wheel. A backward wrap of the day wheel is
	 * only taken into account once it is set.
	 */
	private boolean wrapped;
	
	
	
	/**
	 * Sets the summary label to a date string if bit 1 of the mode is set and
	 * to the time string if bit 2 is set. If both are set, an extra line is used.
	 */
	private void updateSummary()
	{
		int offset=dayOffsetWheel.d();
		// Offsets from 366 on count into later years. For example, an offset of 400 adds 1 and an
		// offset of 731 adds 2.
		int year=dateWheel.getBaseYear() + (offset>=366 ? 1 + (offset-366) / 365 : 0);
		
		int hour=hourWheel.d();
		int minute=minuteWheel.d();
		
		// The minute wheel counts steps, so its index is scaled to minutes.
		minute*=minuteStep;
		
		String text="";
		if ((displayMode&1)!=0) text=dateWheel.getItemText(offset).toString()+" "+year;
		if ((displayMode&2)!=0)
		{
			if (use12HourClock)
			{	String label="AM";
					
				// In 12-hour mode, 0 is shown as 12 AM, 12 as 12 PM, and 13 to 23 as 1 to 11 PM.
				if (hour==12) label="PM";
				if (hour==0) hour=12;
				if (hour>12) { label="PM"; hour-=12; }

				// Mode 3 shows both the date and the time, with the time on a second line.
				if (displayMode==3)
					text=String.format("%s\n%02d:%02d %s", text,hour,minute,label);	
				else text=String.format("%02d:%02d %s", hour,minute,label);	
			}
			else
			{	if (displayMode==3)
					text=String.format("%s\n%02d:%02d", text,hour,minute);	
				else text=String.format("%02d:%02d", hour,minute);	
			}
		}
		
		summaryLabel.setText(text);			
	}
}
