/*
 * Builds a call confirmation dialog from fragment arguments: a notice, main and sub text, an icon,
 * and a vertical chain of numbers joined by down arrows. The number argument is split at its first
 * comma into main and exten. Whether main is empty picks the neutral button: Queue, or a chat
 * button that starts disabled. Each button forwards to the host activity, which onAttach casts to
 * ConfirmDialogListener before the dialog is built; the host then reads the number parts and the
 * call-now flag back through the getters.
 */
package com.ixdenor.callzen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.customView.MarqueeTextView;
import com.ixdenor.callzen.database.StringCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConfirmDialog extends DialogFragment {

	/**
	 * Host activity cast in onAttach; each of the three button handlers calls through it.
	 */
	ConfirmDialogListener mListener;
	private String imageID, gimgID, number, main, exten;
	/**
	 * Collects the marquee views built for the number chain; it is created fresh in each
	 * onCreateDialog.
	 */
	private List<MarqueeTextView> marqueeTextViewList;
    /**
     * Set from the callnow argument, or false when that argument is absent; exposed through
     * isFromCallNow.
     */
    private boolean fromcallnow = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		number = getArguments().getString("number");
		// The number argument must contain a comma, because indexOf returns -1 otherwise and
		// substring(0, -1) throws. Example: "12345,67" gives main "12345" and exten "67". With
		// several commas, exten keeps everything after the first one, so "1,2,3" gives exten
		// "2,3".
		main = number.substring(0, number.indexOf(','));
		exten = number.substring(number.indexOf(',') + 1);
        Log.i("Dialog", "get number = "+number);
		// Get Image ID or Google similar image ID from argument
		imageID = getArguments().getString("imgid");
		gimgID = getArguments().getString("gimgid");
		// Create a list to store Marquee TextViews.
		marqueeTextViewList = new ArrayList<MarqueeTextView>();
        fromcallnow = getArguments().getBoolean("callnow",false);
        // create view for our dynamic dialog
		// 1. create variable to store our layout
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_call, null);
		// 2. assign the variable with the layout we created ( dialog_confirm_call.xml ) 
		if (getArguments().getString("notice").length()>0){
			((MarqueeTextView) view.findViewById(R.id.notice_text)).setText(getArguments().getString("notice"));
			((MarqueeTextView) view.findViewById(R.id.notice_text)).setVisibility(View.VISIBLE);
		} else {
			((MarqueeTextView) view.findViewById(R.id.notice_text)).setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.dialog_main_text)).setText(getArguments().getString("main"));
		((TextView) view.findViewById(R.id.dialog_sub_text)).setText(getArguments().getString("sub"));
		ImageView icon = (ImageView) view.findViewById(R.id.dialog_icon);
		// --- Image Loading Section
		File file = new File	(getActivity().getDir("image", Context.MODE_PRIVATE) + "/" + imageID + ".png");
		if (file.exists()){
			icon.setImageDrawable(Drawable.createFromPath(file.getAbsolutePath()));
		} else {
			icon.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(""+gimgID, "drawable", getActivity().getPackageName())));
		}
		// ----------------------------
		MarqueeTextView[] textview;
		ImageView[] arrow;
		// Get number separated by arrow ( path )
		String path = getArguments().getString("path");
		String[] npath = path.split("");
		
		// There is one text view per path entry and one arrow for each gap between neighbours.
		// Three entries give five table rows: text, arrow, text, arrow, text.
		textview = new MarqueeTextView[npath.length];
		arrow = new ImageView[npath.length-1];
		// Create layout for number to show for visual 
		TableLayout tableview = (TableLayout) view.findViewById(R.id.dialog_number_table);
		TableRow.LayoutParams row_params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams tv_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		
		// Original Number Text 
		TableRow tr = new TableRow(getActivity());
		tr.setLayoutParams(row_params);
		tr.setGravity(Gravity.CENTER_HORIZONTAL);
		textview[0] = new MarqueeTextView(getActivity());
		textview[0].setText(npath[0]);
		// Set Marquee on
		textview[0].setMaxLines(1);
        textview[0].setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee scroll indefinitely once it runs.
        textview[0].setMarqueeRepeatLimit(-1);
        textview[0].setHorizontallyScrolling(true);
        // --
		textview[0].setLayoutParams(tv_params);
		textview[0].setSingleLine(true);
		textview[0].setGravity(Gravity.CENTER);
		tr.addView(textview[0]);
		tableview.addView(tr);
		marqueeTextViewList.add(textview[0]);
		
			// Start with index of 1 as index of 0 is original number.
			for (int i=1;i<npath.length;i++){
				// Number Path
				TableRow arrowRow = new TableRow(getActivity());
				// Each pass appends two rows, first the arrow and then the number, so the arrow
				// sits between entry i-1 and entry i.
				tableview.addView(arrowRow);
				arrowRow.setGravity(Gravity.CENTER);
				// The index is i-1 because the arrow array has no slot for the first entry.
				arrow[i-1] = new ImageView(getActivity());
				arrowRow.addView(arrow[i-1]);
				// set default arrow image
				arrow[i-1].setImageResource(android.R.drawable.arrow_down_float);
				
				// Number Text
				TableRow tomain = new TableRow(getActivity());
				tableview.addView(tomain);
				tomain.setLayoutParams(row_params);
				tomain.setGravity(Gravity.CENTER_HORIZONTAL);
				textview[i] = new MarqueeTextView(getActivity());
				tomain.addView(textview[i]);
				textview[i].setText(npath[i]);
				textview[i].setMaxLines(1);
				textview[i].setEllipsize(TextUtils.TruncateAt.MARQUEE);
				textview[i].setMarqueeRepeatLimit(-1);
				textview[i].setHorizontallyScrolling(true);
				textview[i].setLayoutParams(tv_params);
				textview[i].setSingleLine(true);
				textview[i].setGravity(Gravity.CENTER);
			}
		

		// Creating the dialog
		AlertDialog.Builder box = new AlertDialog.Builder(getActivity());
		// adding the view
		if (main.equalsIgnoreCase("")){
			box.setView(view)
			// adding the message
			.setMessage(StringCache.get("DIALOG_CONFIRMCALL_TITLE"))
			// adding a button (call)
			.setPositiveButton(StringCache.get("DIALOG_CONFIRMCALL_CALL"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogPositiveClick(ConfirmDialog.this);
				}
			})
			// adding a button (cancel)
			.setNegativeButton(StringCache.get("DIALOG_CONFIRMCALL_CANCEL"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogNegativeClick(ConfirmDialog.this);
				}
			})
			// adding a button (queue)
			.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogNeutralClick(ConfirmDialog.this);
				}
			});
		} else {
			box.setView(view)
			// adding the message
			.setMessage(StringCache.get("DIALOG_CONFIRMCALL_TITLE"))
			// adding a button (call)
			.setPositiveButton(StringCache.get("DIALOG_CONFIRMCALL_CALL"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogPositiveClick(ConfirmDialog.this);
				}
			})
			// adding a button (cancel)
			.setNegativeButton(StringCache.get("DIALOG_CONFIRMCALL_CANCEL"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogNegativeClick(ConfirmDialog.this);
				}
			})
			// adding a button (Send Chat)
			.setNeutralButton(StringCache.get("DIALOG_CONFIRMCALL_CHAT"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogNeutralClick(ConfirmDialog.this);
				}
			});
		}
		
		// 3. get instance of dialog
		AlertDialog diag = box.create();
		// getButton returns the button only once the dialog is shown, so the chat button is
		// disabled in onShow rather than here.
		if (!main.equalsIgnoreCase("")){
			// set the dialog to disable neutral button from start.
			diag.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface shownDialog) {
					((AlertDialog)shownDialog).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
				}
			});
		}
		return diag;
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement ConfirmDialogListener, or attaching fails with a
			// ClassCastException. This happens before onCreateDialog, so the buttons never see an
			// unset listener.
			mListener = (ConfirmDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}
	
	public String getNumber(){
		return number;
	}
	
	public String getMain(){
		return main;
	}
	
	public String getExten(){
		return exten;
	}
	
	/**
	 * Joins main, 999, wait and exten with commas. For example, main "12345", wait "30" and exten
	 * "67" give "12345,999,30,67".
	 */
	public String getQueueNumber(String wait){
		return main + "," + "999" + "," + wait + "," + exten;
	}

    public boolean isFromCallNow(){
        return fromcallnow;
    }

	/**
	 * Implemented by the host activity, with one method per dialog button. The dialog passes
	 * itself so the host can read number, main, exten and the queue string.
	 */
	public interface ConfirmDialogListener {
		public void onDialogPositiveClick(ConfirmDialog dialog);

		public void onDialogNeutralClick(ConfirmDialog dialog);

		public void onDialogNegativeClick(ConfirmDialog dialog);
	}
	
}
