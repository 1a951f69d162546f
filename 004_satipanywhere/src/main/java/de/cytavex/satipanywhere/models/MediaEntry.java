/*
 * Holds a named media URL with an optional key, player type name, port, label and images, and
 * fetches a thumbnail for it over HTTP. The first loadThumbnail call starts a single background
 * download and returns an empty placeholder icon. The downloaded icon replaces the field instead
 * of filling the placeholder, so callers see it only through later getThumbnailIcon calls. Server
 * scheme, address and credentials come from the shared AppIcons config.
 */
package de.cytavex.satipanywhere.models;

import de.cytavex.satipanywhere.AppIcons;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class MediaEntry {
    private int port;
    private String name;
    private String url;
    private String label = "";
    private Image image = null;
    private Image preview = null;

    public enum PlayerType {
        EDGE,
        VLC,
        VLC_MAC,
        SAFARI,
        LOCAL,
        CONF,
        YOUTUBE
    }

    /**
     * Holds the constant's name, e.g. "VLC" for PlayerType.VLC, though the constructor accepts any
     * enum.
     */
    private String type;
    private String key;

    /**
     * Sets port to 9999, leaving key null; category and key are ignored.
     */
    public MediaEntry(short category, Enum type, String name, String url, String key) {
        this.port = 9999;
        this.name = name;
        this.url = url;
        this.type = type.name();
    }

    /**
     * Leaves port at 0 and type null, so getType returns null for these entries.
     */
    public MediaEntry(String name, String url, String key) {
        this.name = name;
        this.url = url;
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getName() {
        return this.name;
    }

    public final String getType() {
        return this.type;
    }

    public final int getPort() {
        return this.port;
    }


    @Override
    public String toString() {
        // Only the name, so list renderers show just the name.
        return this.name;
    }

    public final Image getPreview() {
        return this.preview;
    }

    public final Image getImage() {
        return this.image;
    }

    /**
     * Only the first non-null image is kept and later calls are ignored; passing null leaves the
     * slot open for a later call.
     */
    public final void setImage(Image i) {
        if (this.image == null) {
            this.image = i;
        }
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String l) {
        this.label = l;
    }

    // Written by the download thread and read by the UI thread.
    private volatile ImageIcon thumbnailIcon = null ;
    public final ImageIcon getThumbnailIcon() {
        return thumbnailIcon;
    }

    // Starts the download in the background; the returned icon stays empty until it is replaced.
    public final ImageIcon loadThumbnail() {
        // Setting the placeholder before starting the thread makes later calls return it without
        // starting another download; a failed download keeps the placeholder, and nothing retries.
        if(thumbnailIcon == null ) {
            thumbnailIcon = new ImageIcon();
            new Thread(() -> {
                try {
                    // Lowercases first, so capital umlauts survive, then drops everything but
                    // ASCII letters, digits and ä, ö, ü, e.g. "Das Erste HD" becomes "daserstehd";
                    // encoding then turns each umlaut into percent-escaped UTF-8 bytes, e.g. "ü"
                    // becomes "%C3%BC".
                    String encodedName = URLEncoder.encode(
                            this.name.toLowerCase().replaceAll("[^a-zA-Z0-9äöü]", ""),
                            StandardCharsets.UTF_8.name()
                    );

                    String urlString = (AppIcons.getInstance().config.getUseHttps() ? "https" : "http")
                            + "://" + AppIcons.getInstance().config.getAddress() + "/api/thumbnails/"
                            + encodedName + ".png";

                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    // Basic authentication sends "user:password" as UTF-8 bytes, Base64-encoded.
                    String auth = AppIcons.getInstance().config.getUser() + ":" + AppIcons.getInstance().config.getPassword();
                    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));

                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            // ImageIO.read returns null for a body it cannot decode, which leaves
                            // the placeholder in place.
                            BufferedImage img = ImageIO.read(in);
                            if (img != null) {
                                this.thumbnailIcon = new ImageIcon(img);
                            }
                        }
                    } else {
                        System.err.println("Server antwortete mit Code: " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Network and decoding failures are only printed, so the entry keeps its empty
                    // icon.
                    e.printStackTrace();
                }
            }).start();           
        }
        return thumbnailIcon;
    }

}
