/*
 * Lazily created singleton holding the launch URL, where an empty string means none is held; the
 * static GetInitializeUrl reads it and ClearInitializeUrl resets it to empty.
 */
package com.obririx.intent;

public class Plugin {
	private String m_initializeUrl = "";
	private static Plugin m_instance = null;
	
	private Plugin() {}
	
	public static Plugin getInstance()
	{
		if ( m_instance == null ) m_instance = new Plugin();
		return m_instance;
	}
	
	public void setInitializeUrl(String url)
	{
		m_initializeUrl = url;
	}

	public String getInitializeUrl()
	{
		return m_initializeUrl;
	}
	
    public static String GetInitializeUrl() {
    	return getInstance().getInitializeUrl();
    }
    public static void ClearInitializeUrl() {
    	getInstance().setInitializeUrl("");
    }

}
