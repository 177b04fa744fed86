/*
 * Asks for text of an exact length, given by the value argument, and reports Next or Cancel to the
 * host activity through InputDialogListener. The Next button is rebound on show, so a wrong length
 * shows a toast and keeps the dialog open. Only an exact match reaches the listener, which reads
 * the text and the wait argument through getInput and getWait.
 */
package com.ixdenor.callzen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolia.callzen.beta.R;
import com.google.gson.JsonObject;

import org.w3c.dom.Node;

public class InputDialog extends DialogFragment {

	InputDialogListener mListener;
	private TextView input_title;
	private EditText input_edittext;
	public String mode, wait;
	public Node xNode;
	public JsonObject jNode;
	public int lenght;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder box = new AlertDialog.Builder(getActivity());
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_input, null);
		
		input_title = (TextView) view.findViewById(R.id.input_title);
		input_edittext = (EditText) view.findViewById(R.id.input_edittext);
		
		mode = getArguments().getString("mode");
		wait = getArguments().getString("wait");
		
		input_title.setText(getArguments().getString("title"));
		
		// value must parse as an integer, or Integer.parseInt throws NumberFormatException while
		// the dialog is built. With 4, the input "123" gets a toast and "1234" goes to the
		// listener.
		lenght = Integer.parseInt(getArguments().getString("value"));
		
		final DialogInterface.OnClickListener next = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (input_edittext.getText().toString().length()!=lenght){
					Toast.makeText(getActivity(), "Input lenght must be "+lenght+" characters.", Toast.LENGTH_LONG).show();
				} else {
					mListener.onDialogPositiveClick(InputDialog.this);
					// Needed because the rebound Next button no longer closes the dialog on its
					// own.
					dialog.dismiss();
				}
			}
		};
		box.setView(view).setPositiveButton("Next", next)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogNegativeClick(InputDialog.this);
			}
		});
		
		Dialog diag = box.create();
		
		diag.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(final DialogInterface dialog) {
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Requests the soft keyboard as soon as the dialog appears. SHOW_IMPLICIT marks
				// this as an implicit request, which the system may ignore.
				mgr.showSoftInput(input_edittext, InputMethodManager.SHOW_IMPLICIT);
				// A standard button always closes the dialog; Next closes it only on input of the
				// right length, so a wrong one can be corrected.
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						next.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		});
		
		return diag;
	}
	
	@Override
	public void onAttach (Activity activity){
        super.onAttach(activity);
        try {
            // The host must implement InputDialogListener, or attaching fails with a
            // ClassCastException.
            mListener = (InputDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }
	
	/**
	 * Reads the field's current text on each call, so it works only after onCreateDialog has set
	 * input_edittext.
	 */
	public String getInput(){
		return input_edittext.getText().toString();
	}
	
	public String getWait(){
		return wait;
	}
	
	public interface InputDialogListener {
        public void onDialogPositiveClick(InputDialog dialog);
        public void onDialogNegativeClick(InputDialog dialog);
    }

	/**
	 * Makes the same keyboard request as onShow, for later refocusing; it needs the fragment
	 * attached for getActivity to return the activity.
	 */
	public void focus() {
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(input_edittext, InputMethodManager.SHOW_IMPLICIT);
	}
}
