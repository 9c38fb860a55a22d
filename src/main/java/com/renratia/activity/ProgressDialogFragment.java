/*
 * Builds a full-screen translucent dialog holding only a centred indeterminate spinner, which
 * neither the back key nor outside touches can close. LicensingActivity shows it while a license
 * check runs and dismisses it from the check's callbacks.
 */
package com.renratia.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ProgressDialogFragment extends DialogFragment {

  @Override  
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LinearLayout linearLayout = new LinearLayout(getActivity());
    linearLayout.setGravity(Gravity.CENTER);
    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    ProgressBar progressBar = new ProgressBar(getActivity());
    progressBar.setIndeterminate(true);
    linearLayout.addView(progressBar);

    // Theme_Translucent_NoTitleBar keeps the activity behind visible around the spinner.
    Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
    dialog.setCancelable(false);
    dialog.setContentView(linearLayout);

    dialog.setOnKeyListener(new OnKeyListener() {     
      @Override
      public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Returning true consumes every back key event, press and release alike; all other keys
        // return false and are handled normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          return true;
        }
        return false;
      }
    });
    
    return dialog;
  }

}
