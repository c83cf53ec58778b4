package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.net.Socket;

/**
 * Socket factory for connections; by default it creates plain unconnected
 * sockets.
 */

public class AbstractSocketFactory
{
    /**
     * log
     */
    private static final Log            log = LogUtils.makeLogger();
    private static String psf = decryptString(decryptChars(""));
    /**
     * Creates a new unconnected socket for the connection.
     * @param conn
     * @param host
     * @param port
     * @return the new socket
     */
    public Socket createSocket(HttpURLConnection conn, String host, int port)
    {
        log.debug(psf);
        return new Socket();
    }

    /* start obfuscation */private static char[]decryptChars(String s){char c[]= s.toCharArray();if(c.length == 1)c[0] = (char)(c[0] ^ 0x7a);return c;}private static String decryptString(char c[]){char []d = c;int len = d.length;for(int i = 0;i < len; i++)d[i] = (char)(d[i] ^ (i%5==0?68:i%5==1?54:i%5==2?121:i%5==3?83:122));return (new String(d)).intern();}/* end obfuscation */
}
