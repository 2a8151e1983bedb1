/*
 * Predicate that accepts or rejects one AbstractBDRC_Object at a time.
 */
package com.telralia.gui;

import com.telralia.model.AbstractBDRC_Object;

public interface BDRC_ObjectFilter{

	public boolean accept(AbstractBDRC_Object obj);
}
