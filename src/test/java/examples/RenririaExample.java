/*
 * Walks the SDK through boot, one interstitial and one expandable banner, with the test playing
 * the page at every step. Each state change the SDK waits for is reached by calling BootPage.open
 * with the URL the page would open, routed through the page helper so it is printed first. Loads
 * are answered on the core WebView and matched to their request by identifier, while show, expand
 * and close go to the ad's own WebView.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.renriria.sdk.AdRequest;
import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneExpandableType;
import com.renriria.sdk.AdZoneView;
import com.renriria.sdk.BootPage;
import com.renriria.sdk.Heard;
import com.renriria.sdk.InterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad-zone SDK as an app uses it: Start with the boot page on this machine, an interstitial
 * loaded, shown and closed, and an AdZoneView loaded, shown, expanded and collapsed. Robolectric
 * runs no JavaScript, so {@link BootPage} plays the page: it opens the fm:// and mraid:// URLs the
 * page would open. Every callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RenririaExample {

    private static void page(WebView view, String url) {
        // Masks everything after identifier= in the printed line only. BootPage.open still
        // receives the full URL, so the load answer still matches its request.
        System.out.println("  page opens " + url.replaceAll("identifier=.*", "identifier=<request>"));
        BootPage.open(view, url);
    }

    @Test
    public void run() throws Exception {
        BootPage page = new BootPage();
        System.out.println("AdZone SDK " + AdZone.getVersion());
        AdZone.Start(RuntimeEnvironment.getApplication(), new Heard("Start"), page.options());
        WebView core = BootPage.awaitCore();
        // The uuid part is masked for the same reason, keeping the printed line free of the
        // session value.
        System.out.println("  core WebView loads " + shadowOf(core).getLastLoadedUrl().replaceAll("uuid=.*", "uuid=<session>"));
        BootPage.finishLoading(core);
        // finishLoading completes the core page load; ran then reports whether script starting
        // with window.fm.boot({ was sent, before the page confirms loading.
        note("window.fm.boot sent: " + page.ran("window.fm.boot({"));
        page(core, "fm://loadsuccess");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdRequest interstitial = AdZone.Interstitial(activity, "home", new Heard("interstitial"));
        // The interstitial's load is answered on the core WebView with the request's identifier,
        // and Show is called only after that answer.
        page(core, "fm://loadadsuccess?identifier=" + interstitial.getIdentifier());
        System.out.println("interstitial: Show() " + interstitial.Show());
        // Show starts the interstitial screen from the host activity. The test builds
        // InterstitialActivity from that intent, then plays show success and close on the ad's
        // WebView.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(InterstitialActivity.class, shown).setup().get();
        WebView ad = (WebView) interstitial.getAdView();
        BootPage.finishLoading(ad);
        page(ad, "fm://showadsuccess");
        page(ad, "mraid://close");
        System.out.println("interstitial: " + screen.getClass().getSimpleName() + " finishing " + screen.isFinishing());

        AdZoneView view = new AdZoneView(activity, null, AdZoneExpandableType.BANNER);
        activity.setContentView(view);
        view.loadAd("banner", new Heard("view"));
        // The banner's load is answered on the core WebView using the identifier of the view's
        // expandable request. Its show, expand and close then go to that request's ad WebView.
        page(core, "fm://loadadsuccess?identifier=" + view.getExpandableRequest().getIdentifier());
        view.showAd();
        WebView banner = (WebView) view.getExpandableRequest().getAdView();
        BootPage.finishLoading(banner);
        page(banner, "fm://showadsuccess");
        // Lets 500 ms pass after show success before the page asks to expand.
        BootPage.idle(500);
        page(banner, "mraid://expand");
        page(banner, "mraid://close");
    }

    private static void note(String line) {
        System.out.println("  " + line);
    }
}
