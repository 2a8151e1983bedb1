/*
 * One interface combining file-browser callbacks with login callbacks.
 */
package com.telralia.gui;

public interface BDRC_FileBrowserWithLoginInterface extends BDRC_FileBrowserInterface, BDRC_LoginInterface {
 
}
