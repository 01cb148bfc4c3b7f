/*
 * Holds two-letter language codes with their numeric lexfile ids. getLanguageLexFileID reads the
 * default locale's language but returns ENGLISH_ID, 25, in every case.
 */
package com.fenmetix.zms.data;

import java.util.Locale;

public class HumanLanguage
{
	public static final String ENGLISH = "en";
	public static final String SPANISH = "sp";
	public static final String FRENCH = "fr";
    public static final String GERMAN = "de";

	public static final int ENGLISH_ID = 25;
	public static final int SPANISH_ID = 27;
	public static final int FRENCH_ID  = 34;
	public static final int GERMAN_ID  = 22;
	
	/**
	 * @return An integer used to identify the associated lexfile id
	 */
	public static int getLanguageLexFileID()
	{
		Locale.getDefault().getLanguage();
		return ENGLISH_ID;
	}
}
