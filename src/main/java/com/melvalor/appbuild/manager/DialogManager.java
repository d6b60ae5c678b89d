/*
 * Builds and shows the app's standard dialogs: a two-button confirm, a one-button message, a
 * single-line text input, a login-or-register prompt, a loading spinner, and the fragment that
 * loads a content item before opening it. Each show method that takes an Activity does nothing if
 * that activity is already finishing, so no dialog is attached to a window that is going away. The
 * shorter showDialog fills in the app's OK and Cancel texts and passes everything on to the longer
 * one.
 */
package com.melvalor.appbuild.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.Window;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.RegActivity;
import com.melvalor.appbuild.activity.UserLoginActivity;
import com.melvalor.appbuild.fragment.LoadingContentDialogFragment;

/**
 * 各种对话框。
 */
public class DialogManager {

	/**
	 * Gives the caller the EditText when OK is pressed, which a plain OnClickListener would not
	 * receive, so the typed text can be read.
	 */
	public interface InputDialogOnClickListener {
		void onClick(EditText editText, DialogInterface dialog, int which);
	}

	public static void showDialog(Activity act, String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener, DialogInterface.OnCancelListener onCancelListener) {
		showDialog(act, message, act.getString(R.string.str_ok), okListener, act.getString(R.string.str_cancel),
				cancelListener, onCancelListener);
	}

	public static void showDialog(Activity act, String message, String okText, DialogInterface.OnClickListener okListener,
			String cancelText, DialogInterface.OnClickListener cancelListener, DialogInterface.OnCancelListener onCancelListener) {
		if (act.isFinishing()) {
			return;
		}
		// Any listener may be null, in which case the button just closes the dialog.
		// onCancelListener covers closing by back press.
		new AlertDialog.Builder(act)
				.setTitle(R.string.str_dialog_tip)
				.setMessage(message)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener)
				.setOnCancelListener(onCancelListener)
				.show();
	}

	public static void showSimpleMessageDialog(Activity act, String message) {
		if (act.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(act)
				.setTitle(R.string.str_dialog_tip)
				.setMessage(message)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}

	/**
	 * 输入框对话框，确定时把输入框交给 okListener。
	 */
	public static void showInputDialog(Activity act, String title, String text, final InputDialogOnClickListener okListener,
			DialogInterface.OnClickListener cancelListener, DialogInterface.OnCancelListener onCancelListener) {
		if (act.isFinishing()) {
			return;
		}
		final EditText editText = new EditText(act);
		editText.setSingleLine(true);
		editText.setText(text);
		// Places the cursor after the prefilled text.
		editText.setSelection(editText.getText().length());
		new AlertDialog.Builder(act)
				.setTitle(title)
				.setView(editText)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With a null okListener, OK just closes the dialog.
						if (okListener != null) {
							okListener.onClick(editText, dialog, which);
						}
					}
				})
				.setNegativeButton(R.string.str_cancel, cancelListener)
				.setOnCancelListener(onCancelListener)
				.show();
	}

	/**
	 * 提示临时用户登录或注册。
	 */
	public static void showTempUserDialog(final Activity act) {
		// Reuses showDialog with login as the positive button and register as the negative one.
		// Each button only starts its activity, and the dialog closes itself.
		showDialog(act, act.getString(R.string.str_temp_user_tip), act.getString(R.string.str_login),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						act.startActivity(new Intent(act, UserLoginActivity.class));
					}
				}, act.getString(R.string.str_register), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						act.startActivity(new Intent(act, RegActivity.class));
					}
				}, null);
	}

	public static AppCompatDialog createLoadingDialog(Context context) {
		AppCompatDialog dialog = new AppCompatDialog(context);
		dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_loading);
		// Touching outside does not close the dialog, but back still cancels it;
		// MyLoadingAsyncTask relies on that to cancel its task.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 加载内容（文章、发布或分享）后打开。
	 */
	public static void showLoadContentDialog(FragmentActivity act, int contentType, String contentId) {
		// The fixed tag identifies the fragment in the activity's fragment manager.
		LoadingContentDialogFragment.newInstance(contentType, contentId)
				.show(act.getSupportFragmentManager(), "load_content");
	}
}
