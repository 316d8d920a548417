package com.zenlato.d_originaljokes.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shared single dialog; show replaces the reference without dismissing any dialog already shown.
 */
public enum SingletonProgressDialog {
	INSTANCE;
	
	static ProgressDialog dialog;
	
	public static void show(Context context, String title){
		try{dialog = ProgressDialog.show(context, "", title);}catch(Throwable e){}
	}
	
	public static void dismiss(){
	    try{dialog.dismiss();}catch(Throwable e){}
	}
	
	/**
	 * The context is ignored; this behaves like dismiss().
	 */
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
