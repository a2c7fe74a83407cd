/*
 * Drives HfbHelper.getHtmlFileBuffer against throwaway local HTTP and HTTPS servers and against
 * files in a JUnit temporary folder, then reads the result through the Hfb methods. page builds a
 * UTF-8 document whose table cell sits after a run of filler. serve installs a handler that
 * records the Cookie header in the static cookie field and returns the URL without its scheme.
 * checkPage asserts on the buffer type, the cookie, the charset and the cell text. Tests that swap
 * the default SSL context or the disk buffer class put them back in finally blocks.
 */
package com.lv2000.rep2excel.util.hfb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HfbHelperTest {
	
	/**
	 * Non-ASCII characters take several bytes in UTF-8, so this text only comes back intact if
	 * getString decodes with the charset taken from the response.
	 */
	static final String TEXT="Grüße, 世界";
	static String cookie;
	
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();
	
	static byte[] page(int fillerLength) throws Exception {
		char[] filler=new char[fillerLength];
		Arrays.fill(filler,'x');
		// Tag case here differs from the searches in checkPage, so the matches also test
		// case-insensitive comparison.
		return ("<HTML><body>"+new String(filler)+"<TD class=\"c\">"+TEXT+"</td></BODY></html>").getBytes("UTF-8");
	}
	
	static String serve(HttpServer server,final byte[] page) {
		server.createContext("/",exchange->{
			// Written on the server's thread and read by checkPage after the download returns.
			cookie=exchange.getRequestHeaders().getFirst("Cookie");
			exchange.getResponseHeaders().set("Content-Type","text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200,page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		return "://localhost:"+server.getAddress().getPort()+"/";
	}
	
	static void checkPage(Hfb hfb) throws Exception {
		assertTrue(hfb instanceof HtmlFileBufferMem);
		assertEquals("a=b",cookie);
		assertEquals("UTF-8",hfb.getCharsetString());
		int tagEnd=hfb.indexOf_return_at_tag_end("<td",0);
		// The filler must push the cell past the first LENGTH_OF_BYTE_BUFFER bytes so that the
		// reads cross a chunk boundary.
		assertTrue(tagEnd>Hfb.LENGTH_OF_BYTE_BUFFER);
		assertEquals(TEXT,hfb.getString(tagEnd+1,hfb.indexOf("</TD>",tagEnd)));
		assertEquals(-1,hfb.indexOf("<table",0));
		assertEquals(-1,hfb.indexOf_return_at_tag_end("<table",0));
		int length=hfb.getFileLength();
		// Only 3 bytes remain but the tag has 7, so the length check returns false before any
		// byteAt call could throw.
		assertFalse(hfb.strEqualsIgnoreCase(length-3,"</HTML>"));
		try{
			hfb.byteAt(length);
			fail();
		}catch(IndexOutOfBoundsException e){
		}
	}
	
	@Test
	public void downloadsIntoMemoryOverHttp() throws Exception {
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		try{
			checkPage(HfbHelper.getHtmlFileBuffer("http"+serve(server,page(70000)),"a=b","html",null));
		}finally{
			server.stop(0);
		}
	}
	
	@Test
	public void downloadsIntoMemoryOverHttps() throws Exception {
		File keyFile=new File(tmp.getRoot(),"key.p12");
		// Self-signed key with a localhost name; the same store serves as the trust store so the
		// client accepts it, and the server is bound to localhost to match that name.
		Process keytool=new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool","-genkeypair",
				"-keystore",keyFile.getPath(),"-storetype","PKCS12","-storepass","secret","-alias","t",
				"-keyalg","RSA","-dname","CN=localhost","-ext","SAN=dns:localhost").inheritIO().start();
		assertEquals(0,keytool.waitFor());
		KeyStore keyStore=KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(keyFile),"secret".toCharArray());
		KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore,"secret".toCharArray());
		TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context=SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(),tmf.getTrustManagers(),null);
		SSLContext defaultContext=SSLContext.getDefault();
		HttpsServer server=HttpsServer.create(new InetSocketAddress("localhost",0),0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		try{
			// Set only around the download and restored in finally, so other tests keep the JVM
			// default.
			SSLContext.setDefault(context);
			checkPage(HfbHelper.getHtmlFileBuffer("https"+serve(server,page(70000)),"a=b","html",null));
		}finally{
			SSLContext.setDefault(defaultContext);
			server.stop(0);
		}
	}
	
	@Test
	public void closedPortFailsWithConnectionError() throws Exception {
		// Port 0 gets a free port, and closing the socket leaves nothing listening there, so the
		// connect is refused.
		ServerSocket socket=new ServerSocket(0);
		String url="http://127.0.0.1:"+socket.getLocalPort()+"/";
		socket.close();
		try{
			HfbHelper.getHtmlFileBuffer(url,null,"html",null);
			fail();
		}catch(Exception e){
			assertTrue(e.getMessage().startsWith("Failed to open the connection. URL:"+url));
			assertTrue(e.getCause() instanceof ConnectException);
		}
	}
	
	@Test
	public void largeDownloadSpillsToTempDir() throws Exception {
		byte[] page=page(49*Hfb.LENGTH_OF_BYTE_BUFFER);
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		try{
			String url="http"+serve(server,page);
			Hfb hfb=HfbHelper.getHtmlFileBuffer(url,null,"html",tmp.getRoot().getPath());
			assertTrue(hfb instanceof HtmlFileBufferDisk);
			File[] files=tmp.getRoot().listFiles();
			assertEquals(1,files.length);
			assertTrue(files[0].getName().startsWith("r2e")&&files[0].getName().endsWith(".html"));
			// The positions on either side of the first chunk boundary, plus the last byte, force
			// HtmlFileBufferDisk to refill its buffer.
			for(int pos:new int[]{0,Hfb.LENGTH_OF_BYTE_BUFFER-1,Hfb.LENGTH_OF_BYTE_BUFFER,page.length-1}){
				assertEquals(page[pos],hfb.byteAt(pos));
			}
			int tagEnd=hfb.indexOf_return_at_tag_end("<td",Hfb.LENGTH_OF_BYTE_BUFFER);
			assertEquals(TEXT,hfb.getString(tagEnd+1,hfb.indexOf("</TD>",tagEnd)));
			hfb.clearDataBeforeRemoved();
			// clearDataBeforeRemoved only closes the file and does not delete it.
			assertTrue(files[0].exists());
			assertTrue(HfbHelper.getHtmlFileBuffer(url,null,"html",null) instanceof HtmlFileBufferMem);
		}finally{
			server.stop(0);
		}
	}
	
	public static class OwnDisk extends HtmlFileBufferDisk {
		public OwnDisk(String filePath) throws Exception {
			super(filePath);
		}
	}
	
	@Test
	public void opensFileOnDisk() throws Exception {
		File file=tmp.newFile("page.html");
		Files.write(file.toPath(),"<a href=x>link</A>".getBytes("UTF-8"));
		Hfb hfb=HfbHelper.getHtmlFileBuffer(file.getPath());
		// The A tag ends at index 9 and </A> starts at 14, so getString(10,14) gives link.
		assertEquals("link",hfb.getString(hfb.indexOf_return_at_tag_end("<A",0)+1,hfb.indexOf("</a",0)));
		hfb.clearDataBeforeRemoved();
		assertNull(HfbHelper.getHtmlFileBuffer(null));
		try{
			HfbHelper.getHtmlFileBuffer(file.getPath()+".missing");
			fail();
		}catch(FileNotFoundException e){
		}
		HfbHelper.setClassHtmlFileBufferDisk(OwnDisk.class);
		try{
			assertTrue(HfbHelper.getHtmlFileBuffer(file.getPath()) instanceof OwnDisk);
		}finally{
			HfbHelper.setClassHtmlFileBufferDisk(null);
		}
	}
	
}
