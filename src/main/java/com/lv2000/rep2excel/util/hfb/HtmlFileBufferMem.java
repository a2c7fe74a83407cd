package com.lv2000.rep2excel.util.hfb;

import java.util.ArrayList;

/**
 * An Hfb held in memory as chunks of LENGTH_OF_BYTE_BUFFER bytes; every chunk but the last is
 * full.
 */
public class HtmlFileBufferMem extends HtmlFileBuffer {
	
	private ArrayList<byte[]> dataList;
	private final int totalSize;
	
	public HtmlFileBufferMem(ArrayList<byte[]> dataList,int totalSize) {
		this.dataList=dataList;
		this.totalSize=totalSize;
	}
	
	public int getFileLength() {
		return totalSize;
	}
	
	public byte byteAt(int pos) throws Exception {
		if(pos<0||pos>=totalSize){
			throw new IndexOutOfBoundsException("pos: "+pos+", length: "+totalSize);
		}
		return dataList.get(pos/LENGTH_OF_BYTE_BUFFER)[pos%LENGTH_OF_BYTE_BUFFER];
	}
	
	public void clearDataBeforeRemoved() {
		dataList=null;
	}
	
}
