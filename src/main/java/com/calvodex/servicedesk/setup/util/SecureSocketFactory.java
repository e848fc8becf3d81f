/*
 * Wraps another SSLSocketFactory so that every socket made through any of the five createSocket
 * overloads has its enabled cipher suites narrowed to the list fixed at construction. The wrapped
 * factory does the connecting, and restrict applies the list before the socket is returned. The
 * same list is reported as both the default and the supported suites.
 */
package com.calvodex.servicedesk.setup.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory whose sockets use only the given cipher suites; the sockets come from
 * the factory it wraps.
 */
public class SecureSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory;
    private final String[] cipherSuites;

    public SecureSocketFactory(SSLSocketFactory factory, String[] cipherSuites) {
        this.factory = factory;
        this.cipherSuites = cipherSuites;
    }

    /**
     * The cast expects the wrapped factory to return SSLSockets; a plain socket throws
     * ClassCastException. A suite the JSSE provider does not support makes setEnabledCipherSuites
     * throw IllegalArgumentException.
     */
    private Socket restrict(Socket socket) {
        ((SSLSocket) socket).setEnabledCipherSuites(cipherSuites);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return cipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return cipherSuites;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return restrict(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return restrict(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return restrict(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return restrict(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return restrict(factory.createSocket(address, port, localAddress, localPort));
    }
}
