package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's servers, not the real ones: starts the HTTP plugins stand-in and the
 * feeders (the XMPP server is prosody, started by stubs/start.sh), then prints "standins ready".
 * Options: --host localhost --http-port 9090 --xmpp-port 5222 --feeders ID1,ID2 --pairing ID3
 * --bind USER=ID1,ID2 (repeatable: USER is admin of those devices) --app-version-code 1
 * --app-version-name 1.0 (what versioninfo?method=get reports) --data-dir target/standins.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        String host = "localhost";
        int httpPort = 9090;
        int xmppPort = 5222;
        List<String> feeders = new ArrayList<>();
        String pairing = null;
        Map<String, List<String>> binds = new LinkedHashMap<>();
        int appVersionCode = 1;
        String appVersionName = "1.0";
        File dataDir = new File("target/standins");
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
            case "--host":
                host = value;
                break;
            case "--http-port":
                httpPort = Integer.parseInt(value);
                break;
            case "--xmpp-port":
                xmppPort = Integer.parseInt(value);
                break;
            case "--feeders":
                feeders = ids(value);
                break;
            case "--pairing":
                pairing = value;
                break;
            case "--bind":
                binds.put(value.substring(0, value.indexOf('=')), ids(value.substring(value.indexOf('=') + 1)));
                break;
            case "--app-version-code":
                appVersionCode = Integer.parseInt(value);
                break;
            case "--app-version-name":
                appVersionName = value;
                break;
            case "--data-dir":
                dataDir = new File(value);
                break;
            default:
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }

        final FeederFleet fleet = new FeederFleet(host, xmppPort, feeders, pairing);
        final HttpPlugins http = new HttpPlugins(host, httpPort, fleet, dataDir, appVersionCode, appVersionName);
        for (String id : feeders) {
            http.addDevice(id);
        }
        if (pairing != null) {
            http.addDevice(pairing);
        }
        for (Map.Entry<String, List<String>> bind : binds.entrySet()) {
            http.seed(bind.getKey(), bind.getValue());
        }
        http.start();
        fleet.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            fleet.stop();
            http.stop();
        }));
        System.out.println("standins ready");
    }

    private static List<String> ids(String list) {
        List<String> ids = new ArrayList<>();
        for (String id : Arrays.asList(list.split(","))) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }
}
