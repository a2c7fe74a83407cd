package com.lv2000.rep2excel.util.hfb;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An Hfb read from a file on disk through one buffer of LENGTH_OF_BYTE_BUFFER bytes.
 */
public class HtmlFileBufferDisk extends HtmlFileBuffer {
	
	private final RandomAccessFile file;
	private final int fileLength;
	private final byte[] buffer=new byte[LENGTH_OF_BYTE_BUFFER];
	private int bufferStart=0;
	private int bufferLength=0;
	
	public HtmlFileBufferDisk(String filePath) throws IOException {
		file=new RandomAccessFile(filePath,"r");
		fileLength=(int)file.length();
	}
	
	public int getFileLength() {
		return fileLength;
	}
	
	public byte byteAt(int pos) throws Exception {
		if(pos<0||pos>=fileLength){
			throw new IndexOutOfBoundsException("pos: "+pos+", length: "+fileLength);
		}
		if(pos<bufferStart||pos>=bufferStart+bufferLength){
			//refill the buffer with the chunk that holds pos
			bufferStart=pos-pos%LENGTH_OF_BYTE_BUFFER;
			bufferLength=Math.min(LENGTH_OF_BYTE_BUFFER,fileLength-bufferStart);
			file.seek(bufferStart);
			file.readFully(buffer,0,bufferLength);
		}
		return buffer[pos-bufferStart];
	}
	
	//closes the file and leaves it on disk
	public void clearDataBeforeRemoved() {
		try{
			file.close();
		}catch(IOException e){
			//nothing left to release
		}
	}
	
}
