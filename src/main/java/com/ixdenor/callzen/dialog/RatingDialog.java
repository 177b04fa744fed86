/*
 * Lets the user pick a star rating and sends Rate, Cancel or Delete to the host activity, which
 * must implement RatingDialogListener. The latest rating and the pos argument are read back
 * through getRating and getPosition.
 */
package com.ixdenor.callzen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.zalnolia.callzen.beta.R;

public class RatingDialog extends DialogFragment {

	RatingDialogListener mListener;
	/**
	 * Text form of the last bar value, such as "3.5" for 3.5f. It is null until the bar reports a
	 * change.
	 */
	private String rating;
	private int pos;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getInt yields 0 when pos is missing.
		pos = getArguments().getInt("pos");
		AlertDialog.Builder box = new AlertDialog.Builder(getActivity());

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rating, null);
		((RatingBar) view.findViewById(R.id.rating_ratingbar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser) {
				// Overwritten on every change, so only the final value before a button press is
				// kept.
				rating = String.valueOf(value);
			}
		});
		box.setView(view)
		.setMessage("Rate me!") 
		.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogPositiveClick(RatingDialog.this);
			}
		}) 
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogNegativeClick(RatingDialog.this);
			}
		})
		.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onDialogNeutralClick(RatingDialog.this);
			}
		});
		return box.create();
	}

	@Override
	public void onAttach (Activity activity){
		super.onAttach(activity);
		try {
			// The host must implement RatingDialogListener, or attaching throws a
			// ClassCastException before any button can use the listener.
			mListener = (RatingDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	public String getRating(){
		return rating;
	}

	public int getPosition(){
		return pos;
	}
	
	public interface RatingDialogListener {
		public void onDialogPositiveClick(RatingDialog dialog);
		public void onDialogNeutralClick(RatingDialog dialog);
		public void onDialogNegativeClick(RatingDialog dialog);
	}
}
