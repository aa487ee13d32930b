/*
 * Refreshes a WaitDialog's views from its shared fields while a request runs (state 1): the byte
 * count, the server's progress text, a toast of recent messages, the title and the wait text. In
 * any other state it changes nothing.
 */
package de.talnolor.framework;

import java.util.Enumeration;

class ProgressUpdater implements Runnable
{
	final WaitDialog owner;

	ProgressUpdater(WaitDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// Verbindung laeuft

		if (owner.state == 1)
		{
			StringBuffer sb = new StringBuffer("");

			// Integer division: 5000 bytes show as "4 KByte", while exactly 1024 still shows as
			// "1024 Byte".
			if (owner.byteCount > 1024)
			{
				sb.append((owner.byteCount / 1024) + " KByte");
			}
			else
			{
				sb.append(owner.byteCount + " Byte");
			}

			owner.sizeView.setText(sb.toString());

			// Fortschrittstext vom Server?

			if (owner.progressInfo != null)
			{
				owner.infoView.setText(owner.progressInfo);
			}

			// Meldungstext

			sb = new StringBuffer();

			// Walks the vector from its last slot to its first, so the last message added comes
			// first; empty slots are skipped.
			for (int i = 0; i < owner.messages.size(); i++)
			{
				String msg = (String) owner.messages.elementAt(owner.messages
						.size()
						- i - 1);

				if (msg != null)
				{
					sb.append(msg + "\n");
				}
			}

			String msg = sb.toString();

			// The toast only reappears when its text has changed, so repeated updates don't show
			// it again.
			if (msg.length() > 0 && !msg.equals(owner.logText))
			{
				owner.toast.cancel();
				owner.toast.setText(msg);
				owner.toast.show();
			}

			owner.logText = msg;

			// Aktuelle Daten darstellen

			owner.titleView.setText(owner.title);

			owner.momentView.setText(Texts.getText("AW_MOMENT"));

			int scale = 1;
			int position = 0;

			Enumeration e = owner.logLines.elements();

			while (e.hasMoreElements())
			{
				int[] item = (int[]) e.nextElement();

				scale *= item[1];

				position = item[0] + position * item[1];
			}
		}

	}
}
