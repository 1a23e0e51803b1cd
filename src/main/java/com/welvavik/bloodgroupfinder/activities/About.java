/*
 * Loads the About or Privacy page at start, depending on the launching intent's "choice" extra,
 * and lets the menu switch to Contact, About or Privacy. Two clients share the hasError and
 * isLoaded flags. The WebViewClient sets hasError on failures and retitles the toolbar from each
 * URL it follows. The WebChromeClient drives a progress bar scaled to 0..10000, sets isLoaded,
 * swaps the refresh icon and shifts the WebView under the toolbar. The menu's refresh action reads
 * both flags, and the refresh item exists only after onCreateOptionsMenu has run.
 */
package com.welvavik.bloodgroupfinder.activities;

import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;

/**
 * Shows pages under Host in a WebView. The title follows the page, and one menu item reloads after
 * an error or a finished load, or stops a load in progress.
 */
public class About extends AppCompatActivity {


    /**
     * These URLs are built by concatenation once, at class initialisation, so reassigning
     * domain_name later does not change the others. Host ends with a slash, so the page names are
     * appended directly.
     */
    public  static String domain_name="http://www.app-host.example/";
    public  static String img_url=domain_name+"img/uploads/";
    public static String thumb_url=img_url+"thumbs/";
    public static String services_url=domain_name+"webservices/";
    public static String Host=domain_name+"Homes/";
    ProgressBar pb;
    WebView wv;
    /**
     * Set by the SSL and load-error callbacks, cleared when a new URL is followed. While it is
     * true, the progress callback leaves the margin and progress bar alone.
     */
    boolean hasError=false;
    /**
     * True once the progress bar reaches its maximum of 10000, which means page progress of 100.
     */
    boolean isLoaded=false;
    /**
     * Null until the menu is created, which is why the progress callback checks it before changing
     * the icon.
     */
    MenuItem refresh;
    /**
     * 0 opens the About page; any other value opens Privacy.
     */
    int choice=0;
    ViewGroup.MarginLayoutParams mlp;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about_menu, menu);


        refresh= menu.findItem(R.id.refresh);

        // The menu starts with the clear icon because a load is normally already running; the
        // progress callback switches it to refresh when the load completes.
        refresh.setIcon(R.drawable.ic_clear_white_24dp);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
        finish();
        handled=true;
        }
        else
        {
        switch (item.getItemId()) {
            case R.id.contact:
                wv.loadUrl(Host+"contact");
             getSupportActionBar().setTitle("Contact Us");
                break;
            case R.id.about:
                wv.loadUrl(Host+"about");
                getSupportActionBar().setTitle("About Us");
                break;
            case R.id.pri:
                wv.loadUrl(Host+"privacy");
                getSupportActionBar().setTitle("Terms & Privacy");
                break;
            case R.id.refresh:

                // reload after an error or a finished load, otherwise stop the current load
                if(hasError || isLoaded)

                wv.reload();
                    else
                     wv.stopLoading();
                break;
            default:
                break;
        }
            // The returned value comes from the superclass even for items handled in the switch
            // above.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Loading stops only when the activity is really finishing; a plain pause keeps the page
        // loading.
        if(isFinishing())
            wv.stopLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        if(getIntent().getExtras()!=null)
            choice=getIntent().getIntExtra("choice", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pb=(ProgressBar)findViewById(R.id.progressBar);
        // The maximum is 10000 because onProgressChanged reports 0..100 and multiplies it by 100.
        pb.setMax(10000);
        wv=(WebView)findViewById(R.id.webView1);

        wv.getSettings().setJavaScriptEnabled(false);

        wv.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // On an SSL error the bar is hidden and the top margin reset to 0 so the error
                // page is not pulled under the toolbar. The superclass default then cancels the
                // load.
                pb.setVisibility(View.GONE);
                hasError=true;
                ViewGroup.MarginLayoutParams mlp= (ViewGroup.MarginLayoutParams) wv.getLayoutParams();
                mlp.topMargin=0;
                wv.setLayoutParams(mlp);
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(final WebView view,
                                        int errorCode, String description, String failingUrl) {
                hasError=true;
                // The view changes are posted to the UI thread.
                About.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        pb.setVisibility(View.GONE);

                        ViewGroup.MarginLayoutParams mlp= (ViewGroup.MarginLayoutParams) wv.getLayoutParams();
                        mlp.topMargin= CommonFunctions.dp(0);
                        wv.setLayoutParams(mlp);
                    }
                });

            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                hasError=true;
                // Forwards to the older overload, which posts the same margin reset, and then
                // applies it directly as well.
                onReceivedError(view, err.getErrorCode(), err.getDescription().toString(), req.getUrl().toString());
                pb.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams mlp= (ViewGroup.MarginLayoutParams) wv.getLayoutParams();
                mlp.topMargin=0;
                wv.setLayoutParams(mlp);

                super.onReceivedError(view, req, err);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Clearing the flag lets the progress callback resume moving the margin and
                // showing the bar for the new page.
                hasError=false;
                if(url.contains("/")) {
                    // The title is taken from the last path segment. For example,
                    // ".../Homes/contact" gives "contact", which becomes "Contact Us". The checks
                    // run in order, so a segment containing both "about" and "login" becomes
                    // "About Us", and anything unmatched becomes "Home".
                    String title= url.substring(url.lastIndexOf("/") + 1);
                    if(title.contains("about"))
                        title="About Us";
                    else
                        if(title.contains("contact"))
                            title="Contact Us";
                        else
                            if(title.contains("privacy"))
                                title="Terms & Privacy";
                            else
                                    if(title.contains("login"))
                                        title="Login";
                                    else
                                        title="Home";
                    getSupportActionBar().setTitle(title);
                }
                else
                    getSupportActionBar().setTitle("Home");
                // The superclass returns false, so the WebView itself loads the URL.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        wv.loadUrl(Host + (choice == 0 ? "about" : "privacy"));

        // The first title reads "About", while the menu and URL handling use "About Us".
        getSupportActionBar().setTitle(choice==0? "About" : "Terms & Privacy");
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                 super.onProgressChanged(view, progress);

                pb.setProgress(progress * 100);
                // Progress 100 gives 10000, the bar's maximum, so isLoaded turns true only at a
                // complete load.
                isLoaded=pb.getProgress() >= 10000;
                if(refresh!=null)
                    refresh.setIcon(isLoaded?R.drawable.ic_refresh_black_24dp: R.drawable.ic_clear_white_24dp);
                if(!hasError) {
                    // pull the page up under the toolbar while there is no error
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) wv.getLayoutParams();
                    // A margin of -86dp shifts the page up by that amount. Error callbacks set it
                    // back to 0.
                    mlp.topMargin = CommonFunctions.dp(-86);
                    wv.setLayoutParams(mlp);


                    // The bar is hidden at full progress and shown at any lower value.
                    pb.setVisibility(pb.getProgress() >= 10000? View.GONE: View.VISIBLE );
                }
            }
        });


    }


}
