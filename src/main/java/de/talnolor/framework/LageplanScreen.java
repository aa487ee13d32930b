/*
 * Shows a station plan as a grid of image tiles in a WebView. The constructor posts
 * LageplanViewBuilder to the UI thread to create the views, and loadLevel builds the request URL
 * from configuration and a per-station table. onShowContent starts a background thread that
 * fetches a property list describing the grid, turns it into an HTML table of tile images and
 * hands that to the WebView on the UI thread. Any failure in that thread leaves the view empty.
 */
package de.talnolor.framework;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.talnolor.main.ConfigResolver;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.Location2;

import java.util.Hashtable;

public class LageplanScreen extends TalnolorFragment implements ActionListener, Runnable {
    private final Command backCommand;
    private String requestUrl;
    private String baseUrl;
    WebView webView;
    private Location2 station;
    private TalnolorFragment parentScreen;
    FrameLayout frameLayout;
    LinearLayout contentLayout;
    ProgressBar progressBar;
    protected boolean finished;
    private Exception initError;

    /**
     * Table shared by isAvailable across screens; it is loaded once and cleared when isAvailable
     * gets a null location.
     */
    private static Hashtable lageplanCache = null;

    public LageplanScreen(AppContext context, Location2 station, TalnolorFragment parentScreen) throws Exception {
        super(context);
        this.webView = null;
        this.station = null;
        this.parentScreen = null;
        this.backCommand = new Command(Texts.getText("CMD_BACK"), Command.BACK, 1);
        this.frameLayout = null;
        this.contentLayout = null;
        this.progressBar = null;
        this.finished = false;
        this.initError = null;
        this.station = station;
        this.parentScreen = parentScreen;
        this.addMenuItem(this.backCommand);
        this.setMenuListener(this);
        // When the constructor runs off the UI thread, this only posts the builder, so webView and
        // the layouts may still be null when the constructor returns.
        this.talnolorContext.getTalnolorApp().runOnUiThread(new LageplanViewBuilder(this));
        if (this.initError != null) {
            throw this.initError;
        }
    }

    @Override
    public View getContentView() {
        return this.frameLayout;
    }

    /**
     * Builds requestUrl from the URL_BASE_LAGEPLAN value plus the station's entry in the
     * haf_lageplan table, with [EBENE] replaced by l and [ZOOM] by the ZOOM1 setting. It returns
     * false when the table, station, base URL, station entry or ZOOM1 is missing. It must succeed
     * before the screen is shown, because run reads requestUrl and baseUrl.
     */
    public boolean loadLevel(int l) {
        Hashtable t = Texts.loadTextTable(this.talnolorContext, "haf_lageplan");
        if (t == null) {
            return false;
        } else if (this.station == null) {
            return false;
        } else {
            String s = this.talnolorContext.getController().getConfig("URL_BASE_LAGEPLAN");
            if (s == null) {
                return false;
            } else {
                this.requestUrl = s;
                this.baseUrl = s;
                Object o = t.get(this.station.getName());
                if (o == null) {
                    return false;
                } else {
                    this.requestUrl = this.requestUrl + this.applyLevel((String)o, l);
                    this.requestUrl = this.applyZoom(this.requestUrl, 1);
                    return this.requestUrl != null;
                }
            }
        }
    }

    @Override
    public void onCommand(Command cmd, TalnolorFragment screen) {
        if (cmd.equals(this.backCommand)) {
            this.talnolorContext.getTalnolorApp().navigateInCurrentStack(this.parentScreen, this, 9);
        }

    }

    @Override
    public void onShowContent() {
        (new Thread(this)).start();
    }

    @Override
    public void run() {
        try {
            HttpRequestTask requestTask = new HttpRequestTask(this.talnolorContext);
            byte[] data = requestTask.fetch(this.requestUrl);
            if (data == null) {
                return;
            }

            Hashtable mapConfig = TalnolorUtils.parseProperties(data);

            if (mapConfig == null){
                return;
            }
            else{

                Object errorValue = mapConfig.get("Error");
                if(errorValue == null){
                    errorValue = mapConfig.get("error");
                }
                // An Error or error key with any value other than "0" aborts; a missing key counts
                // as success.
                if (errorValue != null && !errorValue.equals("0")){
                    return;
                }

                // X1 and Y1 give the grid size. A missing or non-numeric value throws, and the
                // exception is swallowed below.
                int columns = Integer.parseInt((String)mapConfig.get("X1"));
                int rows = Integer.parseInt((String)mapConfig.get("Y1"));
                String tileUrl = (String)mapConfig.get("TileUrl");
                String tileBaseUrl = this.baseUrl + tileUrl;
                // Each tile URL starts from the base URL plus TileUrl, passed through
                // ConfigResolver.applyLanguage.
                String tileUrlTemplate = ConfigResolver.applyLanguage(this.talnolorContext, tileBaseUrl);
                StringBuilder htmlBuilder = new StringBuilder();
                htmlBuilder.append("<html><body><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
                for(int row = 0; row < rows; ++row) {
                    htmlBuilder.append("<tr>");

                    for(int col = 0; col < columns; ++col) {
                        htmlBuilder.append("<td>");
                        // Without a [TILENUMBER] placeholder no HTML is produced. Tiles are
                        // numbered row by row, so with 4 columns, row 2 column 1 gets tile 9.
                        int pos = tileUrlTemplate.indexOf("[TILENUMBER]");
                        if (pos < 0) {
                            return;
                        }

                        // 12 is the length of the "[TILENUMBER]" placeholder
                        String url = tileUrlTemplate.substring(0, pos) + (row * columns + col) + tileUrlTemplate.substring(pos + 12);

                        htmlBuilder.append("<img src=\"");
                        htmlBuilder.append(url);
                        htmlBuilder.append("\" />");
                        htmlBuilder.append("</td>");
                    }

                    htmlBuilder.append("</tr>");
                }

                htmlBuilder.append("</table></body></html>");
                // The WebView is updated on the UI thread.
                final String html = htmlBuilder.toString();
                this.talnolorContext.getTalnolorApp().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LageplanScreen.this.webView.loadData(html, "text/html", "UTF-8");
                        LageplanScreen.this.webView.requestFocus();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when the station name has an entry in the cached haf_lageplan table. A null location
     * returns false and drops the cache, so the next call reloads it.
     */
    public static boolean isAvailable(AppContext context, Location2 loc) {
        if (loc == null) {
            lageplanCache = null;
            return false;
        } else {
            if (lageplanCache == null) {
                lageplanCache = Texts.loadTextTable(context, "haf_lageplan");
            }

            return lageplanCache != null && lageplanCache.get(loc.getName()) != null;
        }
    }

    /**
     * Replaces the first [ZOOM], six characters long, with the ZOOM<zoom> setting; URLs without
     * the placeholder pass unchanged. A missing or empty setting returns null, which makes
     * loadLevel return false.
     */
    private String applyZoom(String url, int zoom) {
        int pos = url.indexOf("[ZOOM]");
        if (pos == -1) {
            return url;
        } else {
            String s = this.talnolorContext.getController().getConfig("ZOOM" + zoom);
            if (s != null && s.length() != 0) {
                return url.substring(0, pos) + s + url.substring(pos + 6);
            } else {
                System.out.println("Kein ZOOM" + zoom + " definiert!");
                return null;
            }
        }
    }

    /**
     * Replaces only the first [EBENE], seven characters long, with the level number.
     */
    private String applyLevel(String url, int level) {
        int pos = url.indexOf("[EBENE]");
        return pos == -1 ? url : url.substring(0, pos) + level + url.substring(pos + 7);
    }
}
