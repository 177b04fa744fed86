/*
 * Shows a server-fetched information item chosen by the type argument: TextInfo fills a text view,
 * and ImageInfo fills an image view that can be saved to the device's image store. onCreateDialog
 * starts a ServerHandler request; its success, error and no-internet callbacks each hide the
 * spinner, either through CallBack or by setting the image. CallBack and save use view fields
 * captured in onCreateDialog, and context comes from onAttach, so both lifecycle steps must run
 * before any callback. The host activity implements InfoDialogListener and hears about the Close
 * and Save buttons.
 */
package com.ixdenor.callzen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.database.CountryDB;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.Filter;
import com.ixdenor.callzen.util.ServerHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class InfoDialog extends DialogFragment {

	/**
	 * Host activity cast in onAttach; it receives Close clicks and, for images, Save clicks.
	 */
	InfoDialogListener mListener;
	private RelativeLayout layout;
	private TextView textcontent, error;
	private ImageView imagecontent;
	private ProgressBar spinner;
	/**
	 * Host activity stored in onAttach. The ServerHandler, the media store insert and the toast
	 * all rely on it.
	 */
	private Context context;
	private String type, rating, id;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder box = new AlertDialog.Builder(getActivity()); 


		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null);

		// define type of infomation
		type = getArguments().getString("type");
		id = getArguments().getString("");

		// getting layout from layout
		layout = (RelativeLayout) view.findViewById(R.id.info_layout);
		textcontent = (TextView) view.findViewById(R.id.info_text_content);
		imagecontent = (ImageView) view.findViewById(R.id.info_image_content);
		spinner = (ProgressBar) view.findViewById(R.id.info_spinner);
		error = (TextView) view.findViewById(R.id.info_text_error);
		
		// make spinner visible on load the data
		spinner.setVisibility(View.VISIBLE);
		if ("TextInfo".equals(type)){
			ServerHandler handler = new ServerHandler(context);
			String[][] param = {{"",id}};
			// The callback passes the response text. A null response counts as a failure and shows
			// a fixed message instead.
			handler.Request(type, param, new OnRequestComplete() {
				
				@Override
				public void execute(String result) {
					if (result!=null){
						CallBack(result, true);
					} else {
						CallBack("Cannot load data! Please try again later.", false);
					}
				}
			}, new OnRequestError() {
				
				@Override
				public void execute(Exception e) {
					ExceptionHandler.Log(e, "error on download textinfo on infodialog");
					CallBack("Cannot load data! Please try again later.", false);
				}
			}, new OnNoInternetConnection() {
				
				@Override
				public void execute(NoInternetException e) {
					CallBack("Cannot load data! Please try again later.", false);
				}
			});
			
		} else if ("ImageInfo".equals(type)){
			// for loading images
			ServerHandler handler = new ServerHandler(context);
			String[][] param = {{"",id}};
			handler.Request(type, param, new OnRequestComplete() {
				
				@Override
				public void execute(String result) {
					if (result!=null){
						Drawable image = Drawable.createFromStream(new ByteArrayInputStream(result.getBytes()), "src");
						
						spinner.setVisibility(View.GONE);
						imagecontent.setImageDrawable(image);
						// Long-pressing the loaded image saves it just as Save does, but without
						// closing the dialog.
						imagecontent.setOnLongClickListener(new View.OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								save();
								return true;
							}
						});
						
					} else {
						// A null image response goes through CallBack, which drops the image view
						// and shows the error text in its place.
						CallBack(StringCache.get("ERROR_CANNOTLOADDATA"), false);
					}
				}
			}, new OnRequestError() {
				
				@Override
				public void execute(Exception e) {
					ExceptionHandler.Log(e, "error on download imageinfo on infodialog");
					CallBack(StringCache.get("ERROR_CANNOTLOADDATA"), false);
				}
			}, new OnNoInternetConnection() {
				
				@Override
				public void execute(NoInternetException e) {
					CallBack(StringCache.get("ERROR_CANNOTLOADDATA"), false);
				}
			});
			
		}
		
		box.setView(view).setMessage("Infomation")
		.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogNegativeClick(InfoDialog.this);
			}
		});
		// Close exists for every type, but Save only for images. Save stores the shown image
		// before telling the host, and the dialog then closes as standard buttons do.
		if ("ImageInfo".equals(type)){
			box.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					save();
					mListener.onDialogPositiveClick(InfoDialog.this);
				}
			});
		}
		return box.create();
	}

	// Callback from loading data from web (or local source)
	// String = The content that to be used on view
	// boolean = did it successfully load or not yet (false is when it received no data or something bad happened)
	private void CallBack(String result, boolean success){
		// stop showing this spinner (as it said)
		spinner.setVisibility(View.GONE);
		// On success, only TextInfo changes the views, since the image callback sets the image
		// directly and never reaches this branch.
		if (success){
			// right thing
			if ("TextInfo".equals(type)){
				// text content, show this
				// remove image content control
				layout.removeView(imagecontent);
				// input value into text
				textcontent.setText(result);
			}
		} else {
			// for now just show error message
			layout.removeView(imagecontent);
			// Each failure, text or image, ends as a text message: the image view is removed from
			// the layout and the error text takes its place.
			textcontent.setText(result);
		}
	}
	
	@Override
	public void onAttach (Activity activity){
		super.onAttach(activity);
		try {
			// context is stored before the cast, so it is set even when the cast then fails.
			context = activity;
			// The host must implement InfoDialogListener, or attaching fails with a
			// ClassCastException.
			mListener = (InfoDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}
	
	/**
	 * Implemented by the host. The positive callback fires after Save has stored the image; the
	 * negative one fires on Close.
	 */
	public interface InfoDialogListener {
		public void onDialogPositiveClick(InfoDialog dialog);
		public void onDialogNegativeClick(InfoDialog dialog);
	}
	
	private class ImageLoader extends AsyncTask<String, Integer, Drawable> {
		Drawable result;
		@Override
		protected void onPreExecute(){
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Drawable doInBackground(String... params) {
			SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			String countryCode = Filter.prefString(prf, "Current_Country");
			
			String Address;
			CountryDB cdb = CountryDB.getInstance(context);
			Address = cdb.getServerAddress(countryCode);
			Address += "index.php?action=ImageInfo&id="+id;

			try {
				Log.i("ImageInfo", ""+id);
				Log.i("ImageInfo", "URL = "+Address);
				URL url = new URL(Address);
				InputStream is = (InputStream) url.getContent();
				result = Drawable.createFromStream(is, "src");
				return result;
			} catch (Exception e) {
				ExceptionHandler.Log(e, "[Address = " + Address + "]");
				return null;
			}

		}

		@Override
		protected void onPostExecute(Drawable result){
			if (result != null){
				spinner.setVisibility(View.GONE);
				imagecontent.setImageDrawable(result);
				imagecontent.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						save();
						return true;
					}
				});

			} else {
				CallBack(StringCache.get("ERROR_CANNOTLOADDATA"), false);
			}
		}
	}
	
	private boolean save(){
		Drawable drawable = imagecontent.getDrawable();
		// No image yet, or it failed to load: there is nothing to save.
		if (drawable == null)
			return false;
		// Assumes the shown image is a BitmapDrawable; any other drawable type fails this cast.
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The bitmap is encoded as PNG at quality 100 and decoded again, and that decoded copy is
		// what goes into the media store.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray(); // this is a byte array of your BitMap
		bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		// The title starts with whole seconds from currentTimeMillis, so 12345 ms becomes "12".
		// Saves made within the same second share a title prefix.
		String unixTime = String.valueOf(System.currentTimeMillis()/1000L);
		MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, unixTime+"_CallCenter_Infographic", "");
		// Returns true once the bitmap has been handed to insertImage. False comes only from the
		// missing-drawable case.
		Toast.makeText(context, StringCache.get("NOTICE_IMAGESAVED"), Toast.LENGTH_SHORT).show();
		return true;
	}
	
}
