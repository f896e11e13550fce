package com.galberex.hp;

import com.galberex.hp.core.ServerConfig;

/** Points the app at the stand-in server and feeders that `bash stubs/start.sh` runs on this machine. */
public final class StandIns {
    public static final String HOST = System.getProperty("standins.host", "localhost");
    public static final int HTTP_PORT = Integer.getInteger("standins.httpPort", 9090);
    public static final int XMPP_PORT = Integer.getInteger("standins.xmppPort", 5222);

    private StandIns() {
    }

    public static void point() {
        ServerConfig config = ServerConfig.getInstance();
        config.serverHost = HOST;
        config.serverPort = HTTP_PORT;
        config.serverSocketPort = XMPP_PORT;
    }
}
