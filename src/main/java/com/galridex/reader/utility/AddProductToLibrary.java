/*
 * Adds one catalogue item to the signed-in user's library as a background task. Callers set the
 * static itemId and itemLabel before executing. onPreExecute shows a blocking progress dialog.
 * doInBackground may first log in again with stored credentials and then posts the item.
 * onPostExecute turns the "true" or "false" result into a success dialog or an error toast.
 * itemLabel drives everything: it is the endpoint suffix, it picks the request parameter and the
 * messages, and it chooses the home tab to open. The task holds its Context weakly, so every UI
 * step has to cope with the context being gone.
 */
package com.galridex.reader.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProductToLibrary extends
		AsyncTask<Void, Void, String> {
	/**
	 * get() may return null once the screen is collected; onPostExecute checks this before showing
	 * anything.
	 */
	private WeakReference<Context> contextRef;
	private ApplicationLevel mApp;
	private ProgressDialog progressDialog;
	private SessionUtility session;
	private String item = "";
	/**
	 * Static and shared by every instance, so the last values set before execute are the ones
	 * used.
	 */
	public static String itemId = "";
	public static String itemLabel = "";
	private boolean deepLinkFlag;
	public AddProductToLibrary(Context mContext,boolean deepLinkFlag) {
		contextRef = new WeakReference<Context>(mContext);
		this.deepLinkFlag = deepLinkFlag;
		mApp = ApplicationLevel.getInstance();
		session = SessionUtility.getInstance(mContext);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Drops the first three characters, for example "addVideo" gives "Video"; itemLabel must
		// have at least three characters or substring throws.
		item = itemLabel.substring(3, itemLabel.length());
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(contextRef.get());
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

		}
		progressDialog.setMessage(contextRef.get().getString(R.string.adding_item_to_library, item));
		if (!progressDialog.isShowing())
			progressDialog.show();
	}
	@Override
	protected String doInBackground(Void... params) {
		// The login runs only for deep links when a session already exists; a JSON failure is
		// printed and the add still goes ahead.
		if(deepLinkFlag && session.isLoggedIn()){
			try {
				doLoginInBackground();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return addItemToUserLibrary();
	}
	/**
	 * Posts the stored credentials to /login. On a 200 whose _id matches the stored
	 * organisation_id, it sets the org, user and session token on the application. If the saved
	 * user info has a different email, it fetches /user/get and saves that user.
	 */
	private void doLoginInBackground() throws JSONException{
		Utility.offLineMode=false;
		mApp.setOrgId(session.getOrgId());
		HashMap<String,Object> userDetails = session.getUserDetails();
		// Starts at NULL_STATUS_CODE, so if the request throws, the 200 check fails and no state
		// changes.
		ServiceResponse resp = new ServiceResponse("",Utility.NULL_STATUS_CODE);
		Map<String, String> parameters = new HashMap<String, String>();
		mApp.setOrgId((String)userDetails.get("organisation_id"));
		mApp.setUserId((String) userDetails.get("user_id"));
		parameters.put("email", (String) userDetails.get("email"));
		parameters.put("password", (String) userDetails.get("password"));
		parameters.put("app","android");
		parameters.put("deviceId", Utility.getDeviceId(mApp.getApplicationContext()));
		parameters.put("model", mApp.getDeviceName());
		parameters.put("osversion",mApp.getOsVersion());
		// pubId is sent only when an institute publisher id is stored.
		if(session.getInstituteLoginPubId().length()>0){
			parameters.put("pubId",session.getInstituteLoginPubId());
		}
	
		try {
			resp = ApiClient.doPostRequest("/login", parameters);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		if(resp != null && resp.getStatusCode() == 200){
			JSONObject jobEmail = new JSONObject(resp.getResponse());
			if(jobEmail.getString("_id").equals(userDetails.get("organisation_id"))){
				mApp.setOrgId(jobEmail.getString("_id"));
				mApp.setUserId(jobEmail.getString("userId"));
				mApp.setSessionId(jobEmail.getString("authToken"));
				if (!session.getUserInfoByStringKey("email")
								.equalsIgnoreCase(
										(String) userDetails.get("email"))){
					// The map is reused; clearing it leaves email as the only parameter for
					// /user/get.
					parameters.clear();
					resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
					parameters.put("email", (String) userDetails.get("email"));
					try {
						resp = ApiClient.doGetRequest("/user/get", parameters);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(resp != null && resp.getStatusCode() == 200){
						jobEmail = new JSONObject(resp.getResponse());
						session.saveUserInPrefs(jobEmail.toString());
					}
				}
			}
		}
	}
	@Override
	protected void onPostExecute(String result) {
		try {
			// A dialog whose window is already gone throws IllegalArgumentException, which is
			// ignored; finally always drops the reference.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (final IllegalArgumentException e) {
			// Dialog may already be detached from its window
		} finally {
			progressDialog = null;
		}

		// result is always "true" or "false" as built by addItemToUserLibrary.
		if (result.equals("true")) {
			Context ctx = contextRef.get();
			// Stops here when the context is collected or its Activity is finishing, since a
			// dialog cannot be shown there.
			if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
				return;
			}
			String message = "";
			// Any label other than the four checked, addPackage included, is described as a
			// Package.
			if (itemLabel.equals("addBook")) {
				message =contextRef.get().getString(R.string.adding_item_to_library_msg, "Book");
			
			} else if (itemLabel.equals("addVideo")) {
				message =contextRef.get().getString(R.string.adding_item_to_library_msg, "Video");
			} else if (itemLabel.equals("addAssessment")) {
				message =contextRef.get().getString(R.string.adding_item_to_library_msg, "Assessment");
			} else if (itemLabel.equals("addCourse")) {
				message = contextRef.get().getString(R.string.adding_item_to_library_msg, "Course");
			} else {
				message =contextRef.get().getString(R.string.adding_item_to_library_msg, "Package");
			}
			new AlertDialog.Builder(contextRef.get())
					.setTitle(contextRef.get().getString(R.string.success))
					.setMessage(message)
					.setCancelable(true)
					.setPositiveButton(contextRef.get().getString(R.string.go_to_library),
							new DialogInterface.OnClickListener() {
								@SuppressLint("InlinedApi")
								public void onClick(DialogInterface dialog,
										int whichButton) {
									((Activity) contextRef.get()).finish();
									dialog.dismiss();
									Intent intent=  new Intent (contextRef.get(),HomeActivity.class);
									 //Clear all activities and start new task
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
									 //Open requested page
									   if(itemLabel.equals("addVideo")){
										   intent.putExtra("GO_TO_TAB", "My Videos");
										}else if(itemLabel.equals("addAssessment")){
											intent.putExtra("GO_TO_TAB", "My Assessments");
										}else if(itemLabel.equals("addCourse")){
											intent.putExtra("GO_TO_TAB", "My Courses");
										}else{
											intent.putExtra("GO_TO_TAB", "My eBooks");
											intent.putExtra("GO_TO_SUB_TAB", "All eBooks");
										}
										contextRef.get().startActivity(intent);
									
								}
							})
					.setNegativeButton(contextRef.get().getString(R.string.later), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
		} else {
			Context ctx = contextRef.get();
			if(ctx != null) {
				// Uses the label with its prefix removed, the same text shown in the progress
				// dialog.
				Toast.makeText(ctx, ctx.getString(R.string.network_error_while_adding_item, item), Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	/**
	 * Labels outside the five handled here send only userId.
	 */
	private String addItemToUserLibrary() {
		ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("userId", mApp.getUserId_2());
		if (itemLabel.equals("addBook")) {
			parameters.put("bookId", itemId);
		} else if (itemLabel.equals("addAssessment")) {
			parameters.put("assessmentId", itemId);
		} else if (itemLabel.equals("addVideo")) {
			parameters.put("videoId", itemId);
		} else if (itemLabel.equals("addPackage")) {
			parameters.put("packageId", itemId);
		}else if (itemLabel.equals("addCourse")) {
			parameters.put("courseId", itemId);
			// Country is added only for courses, and only when the session says it is required and
			// a code is stored.
			if(session.isCountryCodeRequired() &&session.getCountryCode() != null){
				parameters.put("country", session.getCountryCode());
			}
		}
		try {
			// The label forms the path, for example addCourse posts to /bs/users/addCourse.
			resp = ApiClient.doPostRequest("/bs/users/"+itemLabel, parameters);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only a 200 counts as success; a thrown request leaves NULL_STATUS_CODE and yields
		// "false".
		if (resp != null && resp.getStatusCode() == 200) {
			return "true";
		} else { 
			return "false";
		}
	}
}
