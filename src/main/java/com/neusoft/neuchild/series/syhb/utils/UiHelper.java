/*
 * Shows shared UI from static state: a custom typeface, one wait dialog, one confirm-download
 * dialog and a remembered current activity. init must run before setTypeFace has a font to apply,
 * and setCurrentActivity must run before the activity-based confirm dialogs, which return silently
 * while no activity is set. Each wait-dialog call dismisses any visible earlier one and then
 * replaces the shared field, so only one spinner shows at a time. A confirm dialog is built only
 * when none is showing, and its dismiss listener clears the field so the next call can build a new
 * one. Toasts are posted through sHandler, so they can be requested from worker threads.
 */
package com.neusoft.neuchild.series.syhb.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.customerview.MyToast;
import com.neusoft.neuchild.series.syhb.data.Book;
import com.neusoft.neuchild.series.syhb.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.syhb.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.syhb.onlineupdate.UpdateDatabase;

import java.util.List;

/**
 * 描述：用于弹出通用的UI
 */
public class UiHelper {
	
	/**
	 * Null until init runs; every setTypeFace call applies whatever is stored here.
	 */
	private static Typeface sTypeFace;
	/**
	 * Replaced on each showWaitDialog call; dismissWaitDialog stops and hides it but keeps the
	 * reference.
	 */
	private static Dialog sWaitDialog;
	/**
	 * Shared by all three confirm-download forms; each form's dismiss listener resets it to null.
	 */
	private static Dialog confirmDownloadDialog;
	public static Handler sUiHandler = new Handler();
	/**
	 * Window owner for the activity-based confirm dialogs; the list form also finishes it on
	 * dismiss when asked to.
	 */
	private static Activity sActivity;
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that first loads
	 * UiHelper, and posted toasts run there.
	 */
	public static Handler sHandler = new Handler();
	
	/**
	 * Reads the font file from the app's assets on every call, replacing any earlier typeface.
	 */
	public static void init(Context context){
		//初始化字库SIMLI
		sTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/SIMLI.TTF");
	}
	
	public static void setTypeFace(TextView tv){
		//设置字体库
		tv.setTypeface(sTypeFace);
	}
	
	public static void setCurrentActivity(Activity activity){
		sActivity = activity;
	}
	
	public static Activity getCurrentActivity(){
		return sActivity;
	}
	
	/**
	 * Resolves the string on the calling thread, then delegates so that the toast itself is
	 * posted.
	 */
	public static void showToast(Context context, int promptResId){
		//弹出一个气泡
		UiHelper.showToast(context, context.getString(promptResId));
	}
	
	/**
	 * Returns at once; the toast appears later on sHandler's thread, with 500 passed as MyToast's
	 * duration argument.
	 */
	public static void showToast(final Context context, final String prompt){
		//弹出一个气泡
		UiHelper.sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				MyToast.toast(context, prompt, 500);
			}
		});
	}
	
	/**
	 * Does nothing for a null context; otherwise shows the app's loading text in a dialog that
	 * back press can cancel.
	 */
	public static void showWaitDialog(final Context context){
		//显示加载动画
		if(context != null){
			showWaitDialog(context,context.getApplicationContext().getString(R.string.loading));
		}
	}
	
	public static void showWaitDialog(final Context context, String promptString){
		if(sWaitDialog != null && sWaitDialog.isShowing()){
			dismissWaitDialog();
		}
		// A newly built dialog is not yet showing, so the block below runs on every call.
		sWaitDialog = new Dialog(context,R.style.Theme_Dialog_progress);
		if(!sWaitDialog.isShowing()){
			sWaitDialog.setContentView(R.layout.dialog_wait);
			sWaitDialog.setCancelable(true);
			TextView tv_content = (TextView) sWaitDialog.findViewById(R.id.tv_toast);
			tv_content.setText(promptString);
			UiHelper.setTypeFace(tv_content);
			// If the progressbar view is missing or its drawable is not an AnimationDrawable, the
			// exception is swallowed before show(), so no dialog appears.
			try {
				
				ImageView loadingDrawable = ((ImageView) sWaitDialog.findViewById(R.id.progressbar));
				
				AnimationDrawable animationDrawable = (AnimationDrawable) loadingDrawable.getDrawable(); 
				animationDrawable.start();
				sWaitDialog.show();
				
			} catch (Exception e) {
			}
			
		}
	}
	
	/**
	 * Same steps as the two-argument form, except that the caller decides whether back press can
	 * cancel the dialog.
	 */
	public static void showWaitDialog(final Context context, String promptString, boolean isSetCancelable){
		if(sWaitDialog != null && sWaitDialog.isShowing()){
			dismissWaitDialog();
		}
		sWaitDialog = new Dialog(context,R.style.Theme_Dialog_progress);
		if(!sWaitDialog.isShowing()){
			sWaitDialog.setContentView(R.layout.dialog_wait);
			sWaitDialog.setCancelable(isSetCancelable);
			TextView tv_content = (TextView) sWaitDialog.findViewById(R.id.tv_toast);
			tv_content.setText(promptString);
			UiHelper.setTypeFace(tv_content);
			try {
				ImageView loadingDrawable = ((ImageView) sWaitDialog.findViewById(R.id.progressbar));
				
				AnimationDrawable animationDrawable = (AnimationDrawable) loadingDrawable.getDrawable(); 
				animationDrawable.start();
				sWaitDialog.show();
				
			} catch (Exception e) {
			}
			
		}
	}
	
	
	/**
	 * Stops the animation before dismissing; when no wait dialog was ever shown, sWaitDialog is
	 * null and the caught exception makes this a no-op.
	 */
	public static void dismissWaitDialog(){
		ImageView loadingDrawable;
		try {
			loadingDrawable = ((ImageView) sWaitDialog.findViewById(R.id.progressbar));
			AnimationDrawable animationDrawable = (AnimationDrawable) loadingDrawable.getDrawable(); 
			animationDrawable.stop();
			sWaitDialog.dismiss();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Does nothing while another confirm dialog is still showing; the caller's listeners decide
	 * what OK and cancel actually do.
	 */
	public static void showConfirmDownloadDialog(final View.OnClickListener onClickOKListener, final View.OnClickListener onClickCancelListener){
		if(sActivity == null){
			return;
		}
		if(confirmDownloadDialog == null || !confirmDownloadDialog.isShowing()){
			// show() runs before setContentView; a failure in show() is printed, and setup still
			// continues on a dialog that never appeared.
			confirmDownloadDialog = new Dialog(sActivity, R.style.Theme_Dialog);
			confirmDownloadDialog.setCancelable(false);
			try {
				confirmDownloadDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Clearing the shared field here is what lets the next call build a fresh dialog.
			confirmDownloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					confirmDownloadDialog = null;
				}
			});
			confirmDownloadDialog.setContentView(R.layout.dialog_confirm_download);
			Button btnSure = (Button) confirmDownloadDialog.findViewById(R.id.btn_sure_1);
			btnSure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The OK listener runs before dismiss, as the cancel listener does for the
					// cancel button.
					onClickOKListener.onClick(arg0);
					confirmDownloadDialog.dismiss();
				}
			});
			// Calls the caller's cancel listener, then dismisses, which triggers the dismiss
			// listener above.
			final Button btnCancel = (Button) confirmDownloadDialog.findViewById(R.id.btn_x);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					onClickCancelListener.onClick(arg0);
					confirmDownloadDialog.dismiss();
				}
			});
			// The font is applied to the OK button, title and content; the cancel button keeps its
			// default font.
			UiHelper.setTypeFace(btnSure);
			UiHelper.setTypeFace((TextView)confirmDownloadDialog.findViewById(R.id.btn_title));
			UiHelper.setTypeFace((TextView)confirmDownloadDialog.findViewById(R.id.tv_content));
			
		}
	}
	
	/**
	 * Same as the activity-based form, but with an explicit context.
	 */
	public static void showConfirmDownloadDialog(final View.OnClickListener onClickOKListener, final View.OnClickListener onClickCancelListener, Context context){
		// Returns silently for a null context; otherwise it matches the activity-based form, with
		// context as the window owner.
		if(context == null){
			return;
		}
		if(confirmDownloadDialog == null || !confirmDownloadDialog.isShowing()){
			confirmDownloadDialog = new Dialog(context, R.style.Theme_Dialog);
			confirmDownloadDialog.setCancelable(false);
			try {
				confirmDownloadDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			confirmDownloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					confirmDownloadDialog = null;
				}
			});
			confirmDownloadDialog.setContentView(R.layout.dialog_confirm_download);
			Button btnSure = (Button) confirmDownloadDialog.findViewById(R.id.btn_sure_1);
			btnSure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					onClickOKListener.onClick(arg0);
					confirmDownloadDialog.dismiss();
				}
			});
			final Button btnCancel = (Button) confirmDownloadDialog.findViewById(R.id.btn_x);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					onClickCancelListener.onClick(arg0);
					confirmDownloadDialog.dismiss();
				}
			});
			UiHelper.setTypeFace(btnSure);
			UiHelper.setTypeFace((TextView)confirmDownloadDialog.findViewById(R.id.btn_title));
			UiHelper.setTypeFace((TextView)confirmDownloadDialog.findViewById(R.id.tv_content));
			
		}
	}
	
	/**
	 * OK stops the download of every listed book through DownloadUtils.stopDownloadBook, using the
	 * given context, data control and bookType; cancel only dismisses.
	 */
	public static void showConfirmDownloadDialog(final List<Book> books, boolean sureButtonState, final boolean needFinish, final DownloadAndReadControler downloadAndReadControler, 
			final BookDataControl bookDataControl, final UpdateDatabase updateDatabase, final Context context, final Object callBackObject, final int bookType, final int childId){
		if(sActivity == null){
			return;
		}
		if(confirmDownloadDialog == null || !confirmDownloadDialog.isShowing()){
			confirmDownloadDialog = new Dialog(sActivity, R.style.Theme_Dialog);
			confirmDownloadDialog.setCancelable(false);
			// Unlike the other two forms, a failure in show() is dropped without printing.
			try {
				confirmDownloadDialog.show();
			} catch (Exception e) {
			}
			
			// Runs on either button: it refreshes callBackObject when it is a BaseAdapter, so rows
			// reflect the stopped downloads, and then optionally finishes the activity.
			confirmDownloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (callBackObject instanceof BaseAdapter) {
						((BaseAdapter)callBackObject).notifyDataSetChanged();
					}
					confirmDownloadDialog = null;
					if(needFinish){
						// Reads sActivity at dismiss time, which may differ from the builder's
						// activity if setCurrentActivity ran in between.
						sActivity.finish();
					}
				}
			});
			confirmDownloadDialog.setContentView(R.layout.dialog_confirm_download);
			Button btnSure = (Button) confirmDownloadDialog.findViewById(R.id.btn_sure_1);
			btnSure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Stops books in list order; an empty list just dismisses.
					for (int i = 0; i < books.size(); i++) {
						Book book = books.get(i);
						DownloadUtils.stopDownloadBook(context,book,bookDataControl, bookType);
					}
					confirmDownloadDialog.dismiss();
				}
			});
			final Button btnCancel = (Button) confirmDownloadDialog.findViewById(R.id.btn_x);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					confirmDownloadDialog.dismiss();
				}
			});
			UiHelper.setTypeFace(btnSure);
			UiHelper.setTypeFace((TextView)confirmDownloadDialog.findViewById(R.id.btn_title));
			UiHelper.setTypeFace((TextView)confirmDownloadDialog.findViewById(R.id.tv_content));
			
		}
	}

}
