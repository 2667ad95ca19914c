/*
 * Declares the callbacks an installer reports through: beginInstallProcess opens a min-to-max
 * range, with or without a dialog title; appendProgress sets a value, optionally with a message;
 * appendMessage and appendErrorMessage add text; and showProgress receives a list of Runnable
 * tasks.
 */
package com.braritro.framework.installer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public interface InstallerProgress {

	public void beginInstallProcess(String dialogTitle, final int minValue, final int maxValue) throws InvocationTargetException, InterruptedException;
	public void beginInstallProcess(int minValue,int maxValue) throws InvocationTargetException, InterruptedException ;
	public void appendProgress(String message,final int value) throws InvocationTargetException, InterruptedException;
	public void appendProgress(final int value) throws InvocationTargetException, InterruptedException;
	public void appendMessage(String message) throws InvocationTargetException, InterruptedException;
	public void appendErrorMessage(String message) throws InvocationTargetException, InterruptedException;
	public void showProgress(ArrayList<? extends Runnable> tasks);
}
