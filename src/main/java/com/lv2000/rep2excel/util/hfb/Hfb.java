/*
 * Random-access byte view over a downloaded HTML document, with substring comparison, extraction
 * and search by position, plus a settable charset name for turning bytes into strings.
 */
package com.lv2000.rep2excel.util.hfb;

public interface Hfb {
	
	/**
	 * Chunk size HfbHelper uses when it holds a response body in memory.
	 */
	final static int LENGTH_OF_BYTE_BUFFER=65536; //64k
	public int getFileLength(); //return the length of the HTML file
	
	public byte byteAt(int pos) throws Exception;
	public void clearDataBeforeRemoved();
	//length is string length
	public boolean strEqualsIgnoreCase(int startPos,int length,String str) throws Exception;
	public boolean strEqualsIgnoreCase(long startPos,String str) throws Exception;
	public boolean strEqualsIgnoreCase(int startPos,String str) throws Exception;
	public String getString(int start,int end) throws Exception;
	public void setCharsetString(String charsetString);
	public String getCharsetString();
	public int indexOf(String str,int pos) throws Exception;
	public int indexOf_return_at_tag_end(String str,int pos) throws Exception;
	
}
