/*
 * Writes debug messages to the Android log under one tag, each prefixed with the calling class,
 * method and line taken from the current thread's stack. Most methods log only while
 * GridApplication.currentApp().isDebugging() is true. outForce and outAll log regardless of that
 * flag, and outToFile appends to a log file instead of writing to the Android log.
 */
package com.norraria.util;

import android.util.Log;

import com.norraria.GridApplication;
import com.norraria.lib.model.FileProxy;

import java.io.FileWriter;
import java.io.IOException;

public class ALog {
	static final boolean LOG_DEBUG = true;
	private static final String LOG_ID = "BACKUP";

	/**
	 * Frame 3 is read as the caller, so calling through another helper reports that helper. The
	 * class name keeps only the text after the last dot, so com.norraria.util.Foo gives Foo. Each
	 * argument goes on its own line with its index, as [Foo | bar(Foo.java:42)] - [0]hello.
	 */
	public static void out(String... args) {
		if (GridApplication.currentApp().isDebugging()) {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			String className = stackTrace[3].getClassName().substring(stackTrace[3].getClassName().lastIndexOf(".") + 1);
			
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				
				Log.v(LOG_ID, "[" + className + " | " + stackTrace[3].getMethodName() + "(" + className + ".java:" + stackTrace[3].getLineNumber() + ")] - [" + i + "]" + arg);
			}
		}
	}
	
	/**
	 * A bare ALog.out() call binds to this overload rather than the varargs one, and it logs only
	 * the caller's location.
	 */
	public static void out() {
		if (GridApplication.currentApp().isDebugging()) {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			String className = stackTrace[3].getClassName().substring(stackTrace[3].getClassName().lastIndexOf(".") + 1);
	
			Log.v(LOG_ID, "[" + className + " | " + stackTrace[3].getMethodName() + "(" + className + ".java:" + stackTrace[3].getLineNumber() + ")]");
		}
	}
	
	public static void stackTraceOut() {
		if (GridApplication.currentApp().isDebugging()) {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
	
			Log.v(LOG_ID, "----------------------------------------------------");
			
			for (int i = 0; i < stackTrace.length; i++) {
				Log.v(LOG_ID, "["+ stackTrace[i].getClassName().substring(stackTrace[i].getClassName().lastIndexOf(".")+1) +" | "+ stackTrace[i].getMethodName() +"()]" + "[" + stackTrace[i].getLineNumber() + "]");
			}
	
			Log.v(LOG_ID, "----------------------------------------------------");
		}
	}

	/**
	 * Prints a supplied array, such as an exception's stack, in the same format; a null array
	 * throws once debugging is on.
	 */
	public static void stackTraceElementsOut(StackTraceElement[] stackTrace) {
		if (GridApplication.currentApp().isDebugging()) {		
			Log.v(LOG_ID, "----------------------------------------------------");
			
			for (int i = 0; i < stackTrace.length; i++) {
				Log.v(LOG_ID, "["+ stackTrace[i].getClassName().substring(stackTrace[i].getClassName().lastIndexOf(".")+1) +" | "+ stackTrace[i].getMethodName() +"()]" + "[" + stackTrace[i].getLineNumber() + "]");
			}
	
			Log.v(LOG_ID, "----------------------------------------------------");
		}
	}
	
	public static void outForce() {
		Log.v(LOG_ID, "-------------------------------------");
		{
			StackTraceElement[] stackTrace = Thread.currentThread()
					.getStackTrace();
			Log.v(LOG_ID, "["+ stackTrace[3].getClassName().substring(stackTrace[3].getClassName().lastIndexOf(".")+1) +" | "+ stackTrace[3].getMethodName() +"()]" + "[" + stackTrace[3].getLineNumber() + "]");
		}
		Log.v(LOG_ID, "-------------------------------------");
	}

	public static void outAll(String msg) {
		StackTraceElement[] stackTrace = Thread.currentThread()
				.getStackTrace();
		Log.v(LOG_ID, "["+ stackTrace[3].getClassName().substring(stackTrace[3].getClassName().lastIndexOf(".")+1) +" | "+ stackTrace[3].getMethodName() +"()]" + "[" + stackTrace[3].getLineNumber() + "] - " + msg);
	}

	/**
	 * Opens the file in append mode on each call and adds the message with a CRLF ending. Any
	 * IOException from opening, writing or closing is caught and dropped, so callers never learn
	 * that a write failed.
	 */
	public static void outToFile(String msg) {
		FileWriter output = null;
		try {
			output = new FileWriter(FileProxy.getLogFile(), true);
			
			output.append(msg + "\r\n");
			
			output.flush();
		} catch (IOException e) {
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
