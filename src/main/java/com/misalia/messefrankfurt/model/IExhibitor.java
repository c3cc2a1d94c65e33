/*
 * Exposes an exhibitor's country code, hall ids and specials.
 */
package com.misalia.messefrankfurt.model;

import java.util.List;

public interface IExhibitor {

	String getCountryISO3();
	List<String> getHalls();
	List<String> getSpecials();
}
