/*
 * Relays a dialog tap to the screen's menu listener. The tapped position picks the Command at the
 * same index in the vector, so the vector's order must match the dialog's items.
 */
package de.talnolor.framework;

import android.content.DialogInterface;

import java.util.Vector;

class ChoiceClickListener implements DialogInterface.OnClickListener
{
    ChoiceClickListener (TabbedScreen screen, Vector cmds)
    {
        callback =
                screen;
        commands =
                cmds;
    }

    @Override
    public void onClick (DialogInterface dialog,int which)
    {
        // With no listener set, the tap is dropped.
        if (callback.getMenuListener () != null)
        {
            callback.getMenuListener ().onCommand ( (Command) commands.elementAt (which), callback);
        }
    }


    final TabbedScreen callback;
    final Vector       commands;

}
