package com.lv2000.rep2excel.util.hfb;

/**
 * The part of Hfb that does not depend on where the bytes are: everything is built on byteAt and
 * getFileLength.
 */
public abstract class HtmlFileBuffer implements Hfb {
	
	private String charsetString;
	
	public void setCharsetString(String charsetString) {
		this.charsetString=charsetString;
	}
	
	public String getCharsetString() {
		return charsetString;
	}
	
	private static int toLowerAscii(int c) {
		return c>='A'&&c<='Z'?c+('a'-'A'):c;
	}
	
	//false where the compare would run past the end of the file
	public boolean strEqualsIgnoreCase(int startPos,int length,String str) throws Exception {
		if(length>getFileLength()-startPos){
			return false;
		}
		for(int i=0;i<length;i++){
			if(toLowerAscii(byteAt(startPos+i)&0xff)!=toLowerAscii(str.charAt(i))){
				return false;
			}
		}
		return true;
	}
	
	public boolean strEqualsIgnoreCase(long startPos,String str) throws Exception {
		return startPos<=getFileLength()&&strEqualsIgnoreCase((int)startPos,str.length(),str);
	}
	
	public boolean strEqualsIgnoreCase(int startPos,String str) throws Exception {
		return strEqualsIgnoreCase(startPos,str.length(),str);
	}
	
	public String getString(int start,int end) throws Exception {
		byte[] bytes=new byte[end-start];
		for(int i=start;i<end;i++){
			bytes[i-start]=byteAt(i);
		}
		if(charsetString==null){
			return new String(bytes);
		}
		return new String(bytes,charsetString);
	}
	
	public int indexOf(String str,int pos) throws Exception {
		for(int i=pos;i<=getFileLength()-str.length();i++){
			if(strEqualsIgnoreCase(i,str)){
				return i;
			}
		}
		return -1;
	}
	
	//returns the index of the first '>' from the match on, the end of the tag that str stands in
	public int indexOf_return_at_tag_end(String str,int pos) throws Exception {
		int idx=indexOf(str,pos);
		if(idx<0){
			return -1;
		}
		for(int i=idx;i<getFileLength();i++){
			if(byteAt(i)=='>'){
				return i;
			}
		}
		return -1;
	}
	
}
