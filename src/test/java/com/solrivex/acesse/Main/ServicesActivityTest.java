/*
 * Tests the portal services screen against the stub API, signed in before each test. Each test
 * starts the screen by Intent, waits for the grid RecyclerView to fill, and reads item names by
 * adapter position. The style button switches between grid and list, a list row tap must start a
 * view Intent for that service, and a moved base URL brings up the error dialog whose positive
 * button retries.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubapi.ApiServer;
import stubapi.PortalArea;

/** The portal services screen, started by Intent after a log-in, as the host would. */
@RunWith(RobolectricTestRunner.class)
public class ServicesActivityTest {

    private ApiServer api;

    @Before
    public void startHost() throws Exception {
        api = AppHost.start();
        AppHost.signIn("100200", "sunrise42");
    }

    @After
    public void stopHost() {
        api.stop();
    }

    @Test
    public void servicesShowAsGridOrListAndATapOpensTheServicesLink() throws Exception {
        ServicesActivity services = start();
        RecyclerView grid = services.findViewById(R.id.recyclerview);
        RecyclerView list = services.findViewById(R.id.recyclerview_agenda);
        // The stub offers four services; the wait also makes sure the rows are laid out before
        // name() looks up their view holders.
        AppHost.idleUntil(() -> grid.getChildCount() == 4);
        assertEquals("Academy", name(grid, 0, R.id.tv_linke_service));
        assertEquals("Games", name(grid, 3, R.id.tv_linke_service));

        // The same button switches to the list and, pressed again below, back to the grid; 200 ms
        // are let pass for each switch.
        services.findViewById(R.id.recycler_view_style).performClick();
        AppHost.pass(200);
        assertEquals(View.GONE, grid.getVisibility());
        assertTrue(list.isShown());
        assertEquals("Travel", name(list, 1, R.id.tv_name_events));

        AppHost.tapRow(list, 1);
        // Tapping the second list row (Travel) must open that service's address in the browser.
        Intent open = shadowOf(services).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://travel.portal.example/", open.getDataString());

        services.findViewById(R.id.recycler_view_style).performClick();
        AppHost.pass(200);
        assertTrue(grid.isShown());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void retryOnTheServiceErrorDialogLoadsTheServices() throws Exception {
        String base = ApiEndpoints.baseUrl;
        // baseUrl is static and shared by the whole app, so the test restores it below before the
        // final retry.
        ApiEndpoints.baseUrl = base + "moved/"; // the portal is not where the app asks: 404
        ServicesActivity services = start();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(services.getString(R.string.error_service),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Two retries while the portal is still moved: each OK must close the dialog and show a
        // new one, and the Volley thread count must not grow, so the retries reuse a queue.
        long threads = AppHost.volleyThreads();
        for (int retry = 0; retry < 2; retry++) {
            Dialog shown = error;
            ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
            error = ShadowDialog.getLatestDialog();
        }
        assertTrue(AppHost.volleyThreads() <= threads);

        // With the address restored, one more retry loads the four services.
        ApiEndpoints.baseUrl = base;
        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView grid = services.findViewById(R.id.recyclerview);
        AppHost.idleUntil(() -> grid.getChildCount() == 4);
        assertEquals("Shop", name(grid, 2, R.id.tv_linke_service));
    }

    @Test
    public void aServiceWithoutALinkIsLeftOutOfTheLists() throws Exception {
        // The stub gets a fifth entry made only of address, name and icon; the adapter still
        // counts four, so that entry is dropped.
        api.area(PortalArea.class).addService(new JSONObject().put("address", "http://portal.example/img/list/radio.png")
                .put("name", "Radio").put("icon", "http://portal.example/img/grid/radio.png"));
        ServicesActivity services = start();
        RecyclerView grid = services.findViewById(R.id.recyclerview);
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("Games", name(grid, 3, R.id.tv_linke_service));
    }

    private static ServicesActivity start() {
        // The extras the screen reads, as strings, with TimeToken the current time as yyyy/MM/dd
        // HH:mm:ss.
        Intent intent = new Intent().putExtra("Token", AppState.authToken).putExtra("Staff", "false")
                .putExtra("TimeToken", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        return Robolectric.buildActivity(ServicesActivity.class, intent).setup().get();
    }

    private static String name(RecyclerView view, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so callers wait for
        // the rows first.
        return ((TextView) view.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
