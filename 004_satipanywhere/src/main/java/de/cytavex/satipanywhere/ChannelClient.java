/*
 * Sends channel commands to a remote server and fetches its channel list, both over HTTP or HTTPS
 * depending on the configuration held by AppIcons. sendCommand builds the target URL from the
 * configured address and lets open post a JSON body carrying the configured id, the channel name,
 * a quality flag and the command. The response body is stored back into AppIcons, as the token for
 * "token" or as port and token state otherwise. A "stop" command runs on its own thread and
 * returns at once; every other command blocks the caller. fetchChannelList is a separate GET that
 * takes its credentials, protocol and address as arguments instead of reading them from AppIcons.
 */
package de.cytavex.satipanywhere;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import de.cytavex.satipanywhere.models.MediaEntry;

public final class ChannelClient {
    public static boolean sendCommand(MediaEntry channel, String command) {
        // Slashes become underscores and spaces become %20 before the name goes into the JSON
        // body, so "A/B C" is sent as "A_B%20C".
        final String nameEncoded = channel.getName().replace("/", "_").replace(" ", "%20");

        if (command.equals("stop")) {
            // The stop request runs on a new thread, so the caller does not wait through the 2000
            // ms connect and read timeouts, and true is returned whatever the server answers.
            new Thread(() -> {
                URL url;
                HttpURLConnection con = null;
                try {
                	boolean useSecure = AppIcons.getInstance().config.getUseHttps();
                	String protocol = useSecure ? "https:" : "http:";
                	String baseUrl = protocol + "//" + AppIcons.getInstance().config.getAddress();
                    url = new URL(baseUrl + "/HTTPCommandWithId/channelObject");
                    System.err.println("Stopping channel with URL: " + url);
                    con = open(url.toString(), "POST", nameEncoded, command, 2000);
                    System.err.println("HTTP STOP Command Response Code: " +  con.getResponseCode());
                    if(con.getResponseCode() >= 200 && con.getResponseCode() < 300) {
                        try (InputStream stream = con.getInputStream()) {
                            byte[] result = stream.readAllBytes();
                            String answer = new String(result, StandardCharsets.UTF_8).trim();
                            // The same trimmed body is stored both as the port and as the token
                            // state.
                            AppIcons.getInstance().setPort(answer);
                            AppIcons.getInstance().setTokenState(answer);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }).start(); 
            return true; // Annahme: Der asynchrone Befehl kommt an.
        }

        HttpURLConnection con = null;
        try {
        	boolean useSecure = AppIcons.getInstance().config.getUseHttps();
        	String protocol = useSecure ? "https:" : "http:";
        	String baseUrl = protocol + "//" + AppIcons.getInstance().config.getAddress();
        	String targetUrl = baseUrl + "/HTTPCommandWithId/channelObject";
            System.err.println("Attempting connection to: " + targetUrl);
            con = open(targetUrl, "POST", nameEncoded, command, 2000);
            // This is reached only when open returned, which requires an HTTP 200 answer.
            AppIcons.getInstance().ready=true;
                        // A token request stores the whole body as the token and leaves port and
                        // token state unchanged.
                        if (command.equals("token")) {
                AppIcons.getInstance().setToken(AppIcons.readStream(con.getInputStream()));
            } else {
                String result = AppIcons.readStream(con.getInputStream());
                AppIcons.getInstance().setPort(result);
                AppIcons.getInstance().setTokenState(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Port "9999" from the server means the command did not succeed. If the request threw, the
        // port still holds its earlier value, so the result then depends on the previous call.
        if (AppIcons.getInstance().getPort().equals("9999") && !command.equals("token")) {
            return false;
        }
        return true;
    }
    
    /**
     * Issues a GET to /api/channellist/{id} with Basic authentication and 2000 ms timeouts and
     * returns the body decoded as UTF-8. It throws RuntimeException for any status other than 200
     * and IOException if the connection is not HTTP.
     */
    public static String fetchChannelList(
            String id,
            String user,
            String pass,
            boolean useSecure,
            String address) throws Exception {
        
        String protocol = useSecure ? "https:" : "http:";
        String apiBaseUrl = protocol + "//" + address + "/api/channellist/" + id;
        
        String authString = user + ":" + pass;
        // The credentials are joined as "user:pass" and Base64-encoded from UTF-8, so user "a"
        // with password "b" gives "Basic YTpi".
        String encodedAuth = Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.UTF_8));
        String basicAuth = "Basic " + encodedAuth;
        System.out.println(apiBaseUrl);
        URL url = new URL(apiBaseUrl);
        URLConnection con;
        if (useSecure) {
            con = InsecureConnectionBypasser.openInsecureConnection(url.toString());
        } else {
            con = url.openConnection();
        }
        
        if (!(con instanceof HttpURLConnection)) {
             throw new IOException("Connection failed: Not an HttpURLConnection type."); 
        }
        HttpURLConnection httpCon = (HttpURLConnection) con;
        
        httpCon.setRequestMethod("GET");
        httpCon.setConnectTimeout(2000);
        httpCon.setReadTimeout(2000);
        httpCon.setUseCaches(false);
        httpCon.setRequestProperty("Authorization", basicAuth);
        
        int status = httpCon.getResponseCode();
        
        if (status != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException("HTTP error code: " + status);
        }

        try (InputStream response = httpCon.getInputStream()) {
            return new String(response.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            httpCon.disconnect();
        }
    }

    /**
     * Opens and sends one request with the configured credentials and returns the connection after
     * an HTTP 200. The caller owns the returned connection and must disconnect it.
     */
    private static HttpURLConnection open(String stringUrl, String method, String name, String command, int timeout) throws Exception {
    	boolean useSecure = AppIcons.getInstance().config.getUseHttps();
    	URLConnection con;
    	URL url = new URL(stringUrl);
    	
    	if (useSecure) {
    		con = InsecureConnectionBypasser.openInsecureConnection(url.toString());
        } else {
        	con = url.openConnection();
        }
    	
    	if (!(con instanceof HttpURLConnection)) {
    		throw new IOException("Connection failed: Not an HttpURLConnection type."); 
    	}
    	
    	HttpURLConnection c = (HttpURLConnection) con;
    	c.setRequestMethod(method);
    	c.setConnectTimeout(timeout);
    	c.setReadTimeout(timeout);
    	c.setUseCaches(false);
    	
    	String userPass = AppIcons.getInstance().config.getUser() + ":" + AppIcons.getInstance().config.getPassword();
    	String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes());
    	c.setRequestProperty("Authorization", basicAuth);

    	// The quality flag is "--Quality" when low quality is set in AppIcons and "++Quality"
    	// otherwise.
    	String quality = (AppIcons.getInstance().isLowQuality() ? "--Quality" : "++Quality");
    	if (method.equals("POST")) {
    		// Backslashes und Anführungszeichen im Kanalnamen für JSON maskieren
    		String jsonData = "{"
    				+ "\"id\": \"" + AppIcons.getInstance().config.getId() + "\", "
    				+ "\"channelName\": \"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\", "
    				+ "\"quality\": \"" + quality + "\", "
    				+ "\"command\": \"" + command + "\""
    				+ "}";
    
    		c.setRequestProperty("Content-Type", "application/json; utf-8");
    		// Output must be enabled before getOutputStream is called, or the body cannot be
    		// written.
    		c.setDoOutput(true);
    		try (OutputStream os = con.getOutputStream()) {
    			byte[] input = jsonData.getBytes("utf-8");
    			os.write(input, 0, input.length);
    		}
    	}
    	
    	// Reading the status sends the request and waits for the reply. Any other code, even 201
    	// or 204, raises RuntimeException, so callers never receive a non-200 connection.
    	int status = c.getResponseCode();
    	if (status != HttpURLConnection.HTTP_OK) {
    		throw new RuntimeException("HTTP error code: " + status);
    	}
    	
    	return c;
    }
}
