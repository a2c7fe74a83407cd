/*
 * Wraps the socket factory of the default SSL context as it stands when the wrapper is built. Each
 * create call is passed through, and then the protocols on the socket that comes back are widened.
 * enableTLS keeps every supported protocol name that starts with TLS and enables exactly that
 * list, so names such as SSLv3 stay off. Sockets that are not SSLSocket pass through untouched,
 * and cipher suite queries go straight to the wrapped factory.
 */
package com.lv2000.rep2excel.util.hfb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call to the default SSL context's socket factory and enables, on each socket, all
 * the TLS versions it supports, so that a server that insists on a newer version is reached.
 */
public class TLSSocketConnectionFactory extends SSLSocketFactory {
	
	private final SSLSocketFactory factory;
	
	public TLSSocketConnectionFactory() throws Exception {
		// Read once here, so a later SSLContext.setDefault has no effect on an instance that
		// already exists.
		factory=SSLContext.getDefault().getSocketFactory();
	}
	
	private Socket enableTLS(Socket socket) {
		if(socket instanceof SSLSocket){
			SSLSocket sslSocket=(SSLSocket)socket;
			ArrayList<String> protocols=new ArrayList<String>();
			for(String p:sslSocket.getSupportedProtocols()){
				if(p.startsWith("TLS")){
					protocols.add(p);
				}
			}
			// Replaces the enabled list rather than adding to it, so anything enabled before that
			// does not start with TLS is dropped.
			sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
		}
		return socket;
	}
	
	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}
	
	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
	
	@Override
	public Socket createSocket(Socket s,String host,int port,boolean autoClose) throws IOException {
		return enableTLS(factory.createSocket(s,host,port,autoClose));
	}
	
	@Override
	public Socket createSocket(String host,int port) throws IOException {
		return enableTLS(factory.createSocket(host,port));
	}
	
	@Override
	public Socket createSocket(String host,int port,InetAddress localHost,int localPort) throws IOException {
		return enableTLS(factory.createSocket(host,port,localHost,localPort));
	}
	
	@Override
	public Socket createSocket(InetAddress host,int port) throws IOException {
		return enableTLS(factory.createSocket(host,port));
	}
	
	@Override
	public Socket createSocket(InetAddress address,int port,InetAddress localAddress,int localPort) throws IOException {
		return enableTLS(factory.createSocket(address,port,localAddress,localPort));
	}
	
}
