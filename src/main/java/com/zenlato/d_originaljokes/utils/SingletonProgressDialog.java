/*
 * Tracks one shared progress dialog in a static field; every method swallows any Throwable, so
 * failures stay silent.
 */
package com.zenlato.d_originaljokes.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shared single dialog; show dismisses any dialog already shown before it replaces the reference.
 */
public enum SingletonProgressDialog {
	INSTANCE;
	
	/**
	 * Null until a show succeeds; dismissal never clears it.
	 */
	static ProgressDialog dialog;
	
	public static void show(Context context, String title){
		dismiss();
		// The title argument becomes the dialog's message, and the dialog's own title is left
		// empty.
		try{dialog = ProgressDialog.show(context, "", title);}catch(Throwable e){}
	}
	
	public static void dismiss(){
	    try{dialog.dismiss();}catch(Throwable e){}
	}
	
	public static void dismiss(Context context){
		try{dialog.dismiss();}catch(Throwable e){}
	}
	
	public static void cancel(){
		try{if(dialog!=null)dialog.cancel();}catch(Throwable e){}			
	}
	
	public static void makeCancellable(){
		try{dialog.setCancelable(true);}catch(Throwable e){}			
	}
}
