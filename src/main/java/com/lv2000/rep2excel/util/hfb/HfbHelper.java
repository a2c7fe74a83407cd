/*
 * Downloads a URL into an Hfb, storing the body in 64k byte chunks in memory and moving it to a
 * temp file once it outgrows the in-memory limit and a temp directory is given. The memory and
 * disk implementations are created by reflection. They come from fixed class names or from classes
 * set through the two setters, and are cached in static fields shared by every call. After the
 * body is stored, a charset parameter from the Content-Type header is passed to the result.
 */
package com.lv2000.rep2excel.util.hfb;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HfbHelper {
	
	/**
	 * Null until a setter or the first lookup fills it; the lookup then keeps the class loaded by
	 * name.
	 */
	static Class classHtmlFileBufferDisk;
	static Class classHtmlFileBufferMem;
	
	public static Hfb getHtmlFileBuffer(String destUrl,String cookieStr,
			String urlPostfix,
			String tempDir) throws Exception {
		HttpURLConnection httpUrlConn = null;
		URL url = null;
		String tempFileName=null;
		FileOutputStream fos=null;
		
		final int BUFFER_SIZE = 8096;
		byte[] buf = new byte[BUFFER_SIZE];
		int size = 0;
		// 建立链接
		try {
			url = new URL(destUrl);
			// The scheme is matched case-insensitively, so HTTPS in any case gets the custom TLS
			// socket factory.
			if (destUrl.toLowerCase().startsWith("https://")) {
				httpUrlConn = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection)httpUrlConn).setSSLSocketFactory(new TLSSocketConnectionFactory());
            } else {
			    httpUrlConn = (HttpURLConnection) url.openConnection();
            }
			
			// A cookie header is sent only when cookieStr is non-null.
			if (cookieStr != null) {
				httpUrlConn.setRequestProperty("cookie", cookieStr);
			}
			httpUrlConn.connect();
		} catch (Exception e) {
			Log log=LogFactory.getLog(HfbHelper.class);
			log.error("ERR: Failed to open the connection.", e);
			String info=HfbHelper.getErrorInfoFromException(e);
			// The stack text is cut to 1200 characters to keep the thrown message bounded.
			if(info.length()>1200){
				info=info.substring(0,1200);
			}
			String extra="";
			// A hint with the running Java version is added only for HTTPS SSL failures whose
			// message contains protocol_version after its first character.
			if(destUrl.toLowerCase().startsWith("https://")&&e instanceof SSLException
					&&e.getMessage()!=null&&e.getMessage().indexOf("protocol_version")>0){
				extra="(Recommend Java 8+, cur: "+System.getProperty("java.version")+")";
			}
			throw new Exception("Failed to open the connection. URL:"+destUrl + " "+extra + " More info:"
					+ e.getClass().getName() + ": "
					+ e.getMessage() + ". Stack: " + info, e);
		}

		final String contentType=httpUrlConn.getHeaderField("Content-Type");
		
		final BufferedInputStream bis = new BufferedInputStream(httpUrlConn.getInputStream());
		boolean toMemery=true;
		ArrayList<byte[]> dataList=new ArrayList<byte[]>();
		byte[] curByteBuffer=null;
		// Starts at the full length so that, along with the null check, the first byte allocates a
		// fresh chunk.
		int byteLenInCurByteBuffer=Hfb.LENGTH_OF_BYTE_BUFFER;
		int totalSize=0;
		try {
			while ((size = bis.read(buf)) != -1) {
				if(toMemery){
					for(int i=0;i<size;i++){
						// A new chunk is opened whenever the current one is full; byte 65537, for
						// example, starts the second chunk.
						if(curByteBuffer==null||byteLenInCurByteBuffer>=Hfb.LENGTH_OF_BYTE_BUFFER){
							curByteBuffer=new byte[Hfb.LENGTH_OF_BYTE_BUFFER];
							dataList.add(curByteBuffer);
							byteLenInCurByteBuffer=0;
						}
						curByteBuffer[byteLenInCurByteBuffer]=buf[i];
						byteLenInCurByteBuffer++;
						totalSize++;
					}
					//switch to a temp file once more than 48 buffers are held in memory
					if(dataList.size()>48&&tempDir!=null){
					
					    // The 49th chunk appears once the body passes 48 × 65536 = 3,145,728
					    // bytes, so the move to disk happens after the read that crosses that
					    // size. Without tempDir everything stays in memory.
					    File dirFile=new File(tempDir);
					    // The temp file takes urlPostfix as its extension and is deleted when the
					    // JVM exits.
					    File temp = File.createTempFile("r2e",  "."+urlPostfix,dirFile);
					    tempFileName=temp.getPath();
					    temp.deleteOnExit();
					    // fos stays open after the copy so later reads go straight to the file.
					    fos=new FileOutputStream(temp);

					    //write data to disk
					    for(int i=0;i<dataList.size();i++){
					    	byte[] curBuffer=dataList.get(i);
					    	// Every chunk but the last is full; the last holds only
					    	// byteLenInCurByteBuffer bytes.
					    	if(i<dataList.size()-1){
					    		fos.write(curBuffer,0,Hfb.LENGTH_OF_BYTE_BUFFER);
					    	}else{
					    		fos.write(curBuffer,0,byteLenInCurByteBuffer);
					    	}
					    }
					    //turn to the disk mode
					    toMemery=false;
					}
				
				}else{
					//write the rest directly to the disk.
					fos.write(buf, 0, size);
				}
			}
		} finally {
			//close the file handle.
			if(fos!=null){
				// Runs on read or write failures too, releasing the file, the stream and the
				// connection before the exception propagates.
				fos.close();
			}
			bis.close();
			httpUrlConn.disconnect();
		}
		
		Hfb ret=null;
		// totalSize counts bytes only while in memory mode, so it is passed only here.
		if(toMemery){
			//use memory mode
			ret=getHtmlFileBufferMem(dataList,totalSize);
		}else{
			//data was written to disk, use disk mode.
			ret=getHtmlFileBuffer(tempFileName);
		}
		
		if(contentType!=null&&contentType.length()>0){
			// Example: "text/html; charset=UTF-8" splits into "text/html" and " charset=UTF-8",
			// giving charset UTF-8. A later charset parameter overwrites an earlier one.
			final String[] items=contentType.split(";");
			for(String s:items){
				if(s.indexOf("=")>=0){
					int idx=s.indexOf("=");
				    String name=s.substring(0,idx).trim();
				    String value=s.substring(idx+1).trim();
				    if(name.equalsIgnoreCase("charset")){
				    	ret.setCharsetString(value);
				    }
				}
			}
		}
		return ret;
	}
	/**
	 * Affects all later calls; the class must implement Hfb and have a public String constructor.
	 */
	public static void setClassHtmlFileBufferDisk(Class theClass){
		classHtmlFileBufferDisk=theClass;
	}
	public static void setClassHtmlFileBufferMem(Class theClass){
		classHtmlFileBufferMem=theClass;
	}
	/**
	 * Returns null for a null path. An exception thrown inside the constructor is rethrown as its
	 * own cause rather than wrapped.
	 */
	public static Hfb getHtmlFileBuffer(String filePath) throws Exception{
		Hfb ret=null;
		Class testClass=classHtmlFileBufferDisk;
		if(testClass==null){
			testClass=Class.forName("com.lv2000.rep2excel.util.hfb.HtmlFileBufferDisk");
			classHtmlFileBufferDisk=testClass;
		}
		if(filePath!=null){
			Constructor cc=testClass.getConstructor(new Class[]{String.class});
			try{
			    ret=(Hfb)cc.newInstance(filePath);
			}catch(InvocationTargetException e){
				throw (Exception)e.getCause();
			}
		}
		return ret;
	}

	private static Hfb getHtmlFileBufferMem(ArrayList<byte[]> dataList,int totalSize) throws Exception{
		Hfb ret=null;
		Class testClass=classHtmlFileBufferMem;
		if(testClass==null){
			testClass=Class.forName("com.lv2000.rep2excel.util.hfb.HtmlFileBufferMem");
			classHtmlFileBufferMem=testClass;
		}
		// The memory class needs a public (ArrayList, int) constructor taking the chunk list and
		// the stored byte count.
		Constructor cc=testClass.getConstructor(new Class[]{ArrayList.class,int.class});
		try{
		    ret=(Hfb)cc.newInstance(dataList,totalSize);
		}catch(InvocationTargetException e){
			throw (Exception)e.getCause();
		}
		return ret;
	}

		/**
		 * Renders the full stack trace, causes included, into a string for the connection error
		 * message.
		 */
		public static String getErrorInfoFromException(Exception e) {
		    try {
		        StringWriter sw = new StringWriter();
		        PrintWriter pw = new PrintWriter(sw);
		        e.printStackTrace(pw);
		        return sw.toString();
		    } catch (Exception e2) {
		        return "failed to call getErrorInfoFromException";
		    }
		}
		
		
}
