package com.telralia.gui;

public interface BDRC_LoginInterface{

	/**
	 * The parameter ret is true when the login succeeded
	 */
	public void doLogin(boolean ret);
	
	/**
	 * Called when the user gives up on login, as opposed to a failed attempt.
	 */
	public void loginCancelled();
}
