/*
 * Base for tabbed screens that carry a text input row. Setting header tabs queues an
 * InputViewBuilder on the UI thread, and setText queues a TextSetter, so inputField may still be
 * null right after either call; text holds the value meanwhile. Each accepted key release copies
 * the field into text and sends submitCommand, then changeCommand, to the menu listener.
 */
package de.talnolor.framework;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public abstract class InputScreen extends TabbedScreen implements View.OnKeyListener
{
    /**
     * The three internal commands are built from identical arguments, so listeners can only tell
     * them apart by reference.
     */
    protected static final Command submitCommand = new Command ("", Command.INTERNAL, 2);

    protected static final Command changeCommand = new Command ("", Command.INTERNAL, 2);

    protected static final Command departureChangedCommand = new Command ("", Command.INTERNAL, 2);

    protected EditText inputField = null;

    protected String text = "";

    protected int inputType = -1;

    protected boolean inlineInput = false;

    protected boolean withButtons = false;

    protected Button okButton = null;

    protected Button plusButton = null;

    public InputScreen (AppContext ctx)
    {
        super (ctx);
    }

    @Override
    protected void setHeaderTabs(ListItem[] src)
    {
        // The builder is queued before super.setHeaderTabs runs, so the input row appears on a
        // later UI-thread pass, at index 0 of contentView.
        talnolorContext.getTalnolorApp().runOnUiThread(new InputViewBuilder(this));
        super.setHeaderTabs(src);
    }

    @Override
    public boolean onKey (View v, int keyCode, KeyEvent event)
    {
        ActionListener al =
                getMenuListener ();

        // Only key releases count, and the D-pad center key is left out; with no field or no
        // listener the event passes through untouched.
        if ( null != inputField
             && null != al
             && event.getAction () == KeyEvent.ACTION_UP
             && keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
        {
            // Keys from other views are forwarded to the input field
            if( v != inputField )
            {
                // Keys from other views are replayed as down and up on the field; if it takes
                // neither, the key stays unhandled and no command is sent.
                boolean accepted1 =
                        inputField.onKeyDown (keyCode, event);
                boolean accepted2 =
                        inputField.onKeyUp (keyCode, event);

                if (!accepted1 && !accepted2) return (false);
            }

            text =
                    inputField.getText ().toString();

            al.onCommand (submitCommand, this);
            al.onCommand (changeCommand, this);
        }
        
        // Returns false even after sending commands, so the key still gets its normal handling.
        return (false);
    }

    protected String updateCurrentLayout()
    {
        // With the button row, the live field text wins over the cached text.
        return
                (withButtons&&inputField!=null) ? inputField.getText().toString() : text;
    }

    public void setText (String text)
    {
        this.text = text;
        talnolorContext.getTalnolorApp().runOnUiThread (new TextSetter (this, text));
    }
    
    public void onValueChanged(int changeType)
    {
    }

    @Override
    public void onShowContent()
    {
        // Puts the cached text back into a field that may have been rebuilt.
        if( inputField!=null )
            inputField.setText(text);
        if ( null != configuration)
        	onConfigurationChanged (configuration);
    }
}
