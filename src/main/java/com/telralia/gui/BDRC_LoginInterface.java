package com.telralia.gui;

public interface BDRC_LoginInterface{

	/**
	 * The parameter success is true when the login succeeded
	 */
	public void doLogin(boolean success);
	
	/**
	 * Called when the user gives up on login, as opposed to a failed attempt.
	 */
	public void loginCancelled();
}
