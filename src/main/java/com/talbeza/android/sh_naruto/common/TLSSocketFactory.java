/*
 * Wraps the socket factory of a freshly initialised TLS SSLContext and forwards every call to it.
 * Each socket it creates that is an SSLSocket has its enabled protocols set to TLSv1.1 and TLSv1.2
 * before it is returned. Cipher suite lists come straight from the wrapped factory.
 */
package com.talbeza.android.sh_naruto.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 有効にするTLSプロトコルバージョンを設定したSSLSocketFactory
 */
public class TLSSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory delegate;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		super();
		SSLContext context = SSLContext.getInstance("TLS");
		// Null arguments make the context use the platform's default key managers, trust managers
		// and random source.
		context.init(null, null, null);

		delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// The unconnected socket is restricted before it is returned, so the limit is already in
		// place when the caller connects it.
		return enableTls(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// The layered socket wraps the existing socket s, and only the new SSL layer is
		// restricted.
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Sockets that are not SSLSockets come back unchanged. setEnabledProtocols throws
	 * IllegalArgumentException if the provider does not support a listed protocol.
	 */
	private static Socket enableTls(Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
		}
		return socket;
	}
}
