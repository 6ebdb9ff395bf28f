/*
 * Wraps a font name for the typeface spinner; equality and hash use the name alone, so an instance
 * built from a stored name finds the matching list entry through indexOf.
 */
package com.galtatra.ui.settings;

import android.content.Context;

import com.galtatra.GaltaTraApplication;
import com.galtatra.ui.languagechooser.Language;

public class LSTypeface {

	private String typeface;
	private Language language;

	public LSTypeface(String typeface, Language language){
		this.typeface = typeface;
		this.language = language;
	}

	public String getTypeface(){
		return typeface;
	}

	/**
	 * The spinner label comes from the string resource named "font_" plus the name, e.g.
	 * "font_abc" for name "abc", resolved by name at runtime.
	 */
	public String toString(){
		return getStringResourceByName(GaltaTraApplication.getContext(), "font_"+typeface);
	}

	public boolean equals(Object object){
		if (object instanceof LSTypeface) {
			return ((LSTypeface) object).getTypeface().equals(getTypeface());
		}
		return false;
	}

	public int hashCode(){
		return typeface.hashCode();
	}


	private String getStringResourceByName(Context c, String aString) {
		String packageName = c.getPackageName();
		int resId = c.getResources().getIdentifier(aString, "string", packageName);
		return c.getString(resId);
	}
}
