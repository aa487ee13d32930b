/*
 * Closes the given activity when any button of the dialog it listens to is clicked.
 */
package de.talnolor.android;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

   final ARActivity activity;

   FinishOnClickListener(ARActivity activty) {
      this.activity = activty;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      activity.finish();
   }
}
