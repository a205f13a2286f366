package com.talbeza.android.sh_naruto.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ZzProbeTest {
    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try { if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { }
        System.out.println("PROBE" + ind + v.getClass().getSimpleName() + id + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    void probe(Class<? extends Activity> c, Intent i) throws Exception {
        StubServer server = StubServer.shared();
        ScreenTestSupport.prepareStorage();
        int before = server.requests.size();
        ((PBApplication) RuntimeEnvironment.getApplication()).getNetworkConnection().start();
        ScreenTestSupport.waitForRequest(server.requests, before, "/v1/contents");
        try {
            Activity a = Robolectric.buildActivity(c, i).setup().get();
            ScreenTestSupport.waitForRequest(server.requests, server.requests.size(), "never");
            System.out.println("PROBE " + c.getSimpleName() + " requests " + server.requests.subList(before, server.requests.size()));
            dump(a.getWindow().getDecorView(), " ");
        } catch (Throwable t) {
            System.out.println("PROBE " + c.getSimpleName() + " FAILED " + t);
            t.printStackTrace(System.out);
        }
    }
    @Test public void shelf() throws Exception { probe(ShelfActivity.class, null); }
    @Test public void series() throws Exception {
        probe(com.talbeza.android.sh_naruto.series.SeriesScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(), com.talbeza.android.sh_naruto.series.SeriesScreenActivity.class).putExtra("KEY_WORK_ID_TOKEN", "w0001"));
    }
    @Test public void folder() throws Exception { probe(com.talbeza.android.sh_naruto.browsefile.FolderActivity.class, null); }
}
