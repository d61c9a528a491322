/*
 * Provides a WebView that loads the bundled form page, then hands the page to a version-specific
 * script loader and runs the scripts that loader builds. setWebViewActivity must be called before
 * init, because init and every later load post their work to that activity's UI thread. When the
 * page first finishes loading, the NFWebView that NFWebViewFactory chose at construction calls
 * back into loadUrl(ArrayList, String), which loads plain URLs and joins javascript: entries into
 * one evaluated script. A horizontal fling becomes a changePage call on the page. A static writer
 * shared by all instances records console messages and flow logs between openLogFlow and
 * closeLogFlow.
 */
package net.qualavik.naturalforms.nfWebView;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.ui.FormActivity;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.LogUtil;

public class NFWebViewBase extends WebView{
    /**
     * CONTEXT_NAME, CONTEXT_DATA and TEMPLATE_ID are keys read from the init settings, while
     * CONTEXT_DOCUMENT and CONTEXT_SUBMIT are context names that the loaders compare against.
     */
    public static String CONTEXT_NAME = "context";
    public static String CONTEXT_DOCUMENT = "document";
    public static String CONTEXT_SUBMIT= "submit";
    public static String CONTEXT_DATA = "contextData";
    public static String TEMPLATE_ID = "templateId";

    /**
     * Set once the page has finished loading and the loader has run, and it keeps the loader from
     * running again on later page loads; it is public because NFWebViewV2 also sets it.
     */
    public boolean webViewLoaded = false;
    /**
     * Set by a page-turning fling so that onTouchEvent consumes that event instead of passing it
     * on to the WebView.
     */
    private boolean flinged = false;
    protected Context context;
    /**
     * Static, so every instance writes to the same log; it is null while no flow is open.
     */
    private static BufferedWriter logBufferedWriter;
    /**
     * Distance and drift limits are in pixels, and the velocity limit is in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 350;
    private static final int SWIPE_MAX_OFF_PATH = 350;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private GestureDetector gestureDetector;

    private NFWebView nfWebView;

    GestureDetector.SimpleOnGestureListener swipeListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final int rotation = display.getRotation();
            // In landscape, let horizontal scrolling happen while the view is not at either edge.
            if(rotation == 1 || rotation == 3){
                // While scrollX lies strictly between 0 and range minus extent, the fling scrolls
                // the page; at either edge it may turn the page. For example, with range 2000 and
                // extent 1000, scrollX 500 scrolls, while scrollX 0 or 1000 can turn the page.
                if(getScrollX()>0 && getScrollX() < (computeHorizontalScrollRange()-computeHorizontalScrollExtent())){
                    return false;
                }
            }

            // A fling that drifts more than 350 px vertically is not treated as a page swipe.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH){
                return false;
            }

            // For a right-to-left swipe from x 900 to x 400, the distance is 500, which is more
            // than 350, so with |velocityX| above 200 the page moves LEFT. FormActivity's current
            // page indicator is passed along.
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            loadUrl("javascript:changePage('LEFT','"+FormActivity.previousSelectedPageIndicator+"')");

                flinged = true;
            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

            loadUrl("javascript:changePage('RIGHT','"+FormActivity.previousSelectedPageIndicator+"')");

                flinged = true;
            }
            // Returns true even when no page was turned; only flinged decides whether onTouchEvent
            // consumes the event.
            return true;
        }
    };

    public NFWebViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        gestureDetector = new GestureDetector(context, swipeListener);
        // Picks the V1 or V2 loader now, from the clientDelta command version at construction
        // time.
        nfWebView = NFWebViewFactory.CreateNFSWebView(this);

        webViewLoaded = false;

    }

    public NFWebViewBase(Context context) {
        super(context);

        this.context = context;
        gestureDetector = new GestureDetector(context, swipeListener);
        nfWebView = NFWebViewFactory.CreateNFSWebView(this);

        // Only this constructor marks the view as background, which makes init open the
        // "initwebview" flow log. The false initializer below runs before this body, so true stays
        // set.
        inBackground = true;
        webViewLoaded = false;
    }

//Log utlities

    public static void openLogFlow(String flowName){
        // Opens a named log through LogUtil and makes it the shared writer used by logFlow and by
        // console messages.
        logBufferedWriter = LogUtil.openLog(flowName);
    }

    public static void logFlow(String logString, Exception e){
        LogUtil.log(logString, e, logBufferedWriter);
    }

    public static void closeLogFlow(){
        // Clears the shared writer, so later logFlow calls pass null to LogUtil until another flow
        // is opened.
        LogUtil.closeLog(logBufferedWriter);
        logBufferedWriter = null;
    }
    private boolean inBackground = false;
    private Activity webViewActivity = null;
    public void setWebViewActivity(Activity webViewActivity){
        this.webViewActivity = webViewActivity;
    }

    public void init(final JsonNode initSettings){

        this.setVerticalScrollBarEnabled(true);
        this.setHorizontalScrollBarEnabled(true);

        // Precondition: setWebViewActivity must have been called, because webViewActivity is
        // dereferenced here.
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                    if(inBackground){
                        openLogFlow("initwebview");
                    }
                // Clears the cache, including disk files, before the form page is loaded.
                clearCache(true);

                WebSettings webSettings = getSettings();;
                webSettings.setSavePassword(false);
                webSettings.setSaveFormData(false);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setAllowContentAccess(true);
                webSettings.setAllowFileAccess(true); // page images are file:// paths; off by default from API 30
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(NaturalFormsApplication.isDebug());
                }
                setWebChromeClient(new MyWebChromeClient());
                loadUrl("file:///android_asset/form.html");
                // Runs the loader only on the first page finish; later page finishes only close
                // the flow log.
                setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        if(!webViewLoaded)
                            nfWebView.init(initSettings);
                        webViewLoaded = true;

                        // Closes the shared log on every page finish, whether or not this view
                        // opened it.
                        closeLogFlow();
                    }
                });
            }
        });
    }

    /**
     * Confirms JavaScript alerts at once without showing a dialog, and writes console messages to
     * the shared flow log.
     */
    private final class MyWebChromeClient extends android.webkit.WebChromeClient {
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                result.confirm();

                return true;
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogUtil.log("invoked: onConsoleMessage() - " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " - " + consoleMessage.message(), null, logBufferedWriter);
            return true;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Once the context is dropped, loadAssetScript and fling handling can no longer use it
        // after destroy.
        context = null;
        System.gc();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes to the gesture detector first; only an event that completed a
        // page-turning fling is consumed here.
        gestureDetector.onTouchEvent(ev);
        if(flinged) {

            flinged = false;

            return  true;
        }else {
            return super.onTouchEvent(ev);
        }

    }
    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    /**
     * Reads a bundled asset line by line and ends each line with "\n". If the asset cannot be
     * opened or read, the error is printed and whatever was read so far is returned, which may be
     * an empty string.
     */
    String loadAssetScript(String assetName ){

        String result = "";
        StringBuilder sb = new StringBuilder();
        try (InputStream stream = context.getAssets().open(assetName);
             InputStreamReader myInputStreamReader = new InputStreamReader(stream);
             BufferedReader myBufferedReader = new BufferedReader(myInputStreamReader)) {

            String textLine = "";
            while (true) {
                textLine = myBufferedReader.readLine();
                if (textLine==null)
                    break;
                sb.append(textLine).append("\n");
            }

        } catch(Exception e) {

            e.printStackTrace();
        }

        result = sb.toString();
        return result;
    }

    /**
     * Loads a list of entries plus an optional extra url, which is appended to the caller's own
     * list; a null list is treated as empty. Entries that start with "javascript:" lose that
     * 11-character prefix and are joined with newlines into one script, so "javascript:var a=1;"
     * contributes "var a=1;". Other entries are posted for loading at once, in list order, before
     * the joined script is posted.
     */
    public void loadUrl(ArrayList<String> urlList, String url){

        if(urlList == null){
            urlList = new ArrayList<String>();
        }
        if(url != null){
            urlList.add(url);
        }

        Boolean jsFound = false;

        // Script entries are joined and evaluated together; other entries are loaded as URLs.
        StringBuilder stringBuilder = new StringBuilder();
        for (String nsUrl : urlList) {
            if(nsUrl.startsWith("javascript:")){
                stringBuilder.append(nsUrl.substring(11));
                stringBuilder.append("\n");
                jsFound = true;
            }else{
                nfsLoadUrl(nsUrl);
            }

        }

        if(jsFound) {
            // In debug builds the joined script is also written to formScript.js under the form
            // script path, where it can be inspected.
            if(NaturalFormsApplication.isDebug()){
                File myFile = new File(FileUtil.getFormScriptPath(),"formScript.js");
                if(!myFile.exists()){
                    myFile.delete();
                }
                if(!myFile.getParentFile().exists()){
                    myFile.getParentFile().mkdirs();
                }
                PrintWriter writer = null;
                try {
                    writer = new PrintWriter(myFile.getAbsolutePath());
                    writer.println(stringBuilder.toString());
                    writer.flush();
                    writer.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                // All script entries run in a single evaluation, in list order.
                nfsEvalJS(stringBuilder.toString());

        }
    }

    /**
     * Posts the work to the activity's UI thread, because WebView calls must run there.
     */
    private void nfsLoadUrl(final String url){
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrl(url);
            }
        });
    }

    private void nfsEvalJS(final String  jsString){
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(jsString, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String returnVal) {
                        // The value the script returns is written to the shared flow log.
                        logFlow(returnVal, null);
                    }});
            }
        });
    }

    public boolean onScaleEnd(ScaleGestureDetector detector) {
        return true;
    }
}
