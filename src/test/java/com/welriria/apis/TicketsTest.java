/*
 * Robolectric tests of the tickets screen, opened from the main menu against the local server.
 * TicketStore is a singleton that persists across tests, so setup clears its tickets. Teardown
 * waits until its pending lookups reach 0, so no answer lands in the next test. Tickets are added
 * by code, either through the create dialog or directly with addTicketCode. A lookup then fills in
 * the ticket and saves the list under "RT-Tickets". Rows are addressed by section and row: section
 * 0 row 0 opens the create dialog, and section 1 lists the tickets or a placeholder.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welriria.SNT.R;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.account.AppPrefs;
import app.account.TicketStore;
import data.DataList;
import data.DataMap;
import run.AppTest;
import tickets.Ticket;
import ui.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest extends AppTest {

    TicketListFragment list;

    /** Opens the tickets screen from the main menu. */
    @Before
    public void openTickets() throws Exception {
        TicketStore.instance().tickets.clear();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        for (int i = 0; i < host.viewItems.size(); i++) {
            if ("TicketListFragment".equals(host.viewItems.getMap(i).getString("controllerName"))) {
                host.menuList.performItemClick(null, i, i);
            }
        }
        idle();
        list = (TicketListFragment) host.currentFragment();
        // With no item animator, changed rows are bound right away, so view holders can be looked
        // up just after an idle.
        list.recyclerView.setItemAnimator(null);
    }

    /** Lookups still under way are answered before the next test starts. */
    @After
    public void answerLookups() throws Exception {
        waitFor(() -> TicketStore.instance().pending == 0);
    }

    RecyclerView.ViewHolder holder(int section, int row) {
        idle();
        // flatPosition turns a section and row into the adapter position of the flat list. The
        // lookup gives null for a row that is not laid out.
        return list.recyclerView.findViewHolderForAdapterPosition(list.rootAdapter.flatPosition(new IndexPath(section, row)));
    }

    String rowText(int section, int row) {
        TicketRowHolder holder = (TicketRowHolder) holder(section, row);
        return ((TextView) holder.contentView).getText() + "|" + ((TextView) holder.detailView).getText();
    }

    /** A tap on the row, past the list's guard against double taps. */
    void tap(int section, int row) {
        // Moves the clock 1100 ms first, so a tap soon after the previous one is not dropped by
        // the guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        holder(section, row).itemView.performClick();
        idle();
    }

    void addTicket(String code) throws InterruptedException {
        // Waits until the list grows, so a code with no ticket makes waitFor fail rather than
        // return.
        int count = TicketStore.instance().tickets.size();
        TicketStore.instance().addTicketCode(code);
        waitFor(() -> TicketStore.instance().tickets.size() > count);
    }

    TicketCodeDialogFragment openCreateDialog() {
        tap(0, 0);
        return (TicketCodeDialogFragment) host.getSupportFragmentManager().findFragmentByTag("createTicket");
    }

    static String latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aTicketCreatedFromItsCodeIsSavedAndListed() throws Exception {
        assertTrue(((MessageRowHolder) holder(1, 0)).label.getText().toString().startsWith("No saved tickets"));
        TicketCodeDialogFragment dialog = openCreateDialog();
        // The code is entered in capitals, but the row shows it in lower case, and the saved map
        // holds the serial the server returned.
        dialog.ticketField.setText("SR4K9T2M7QX");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> TicketStore.instance().tickets.size() == 1);

        assertEquals("Snowridge Value Card\nAlex Moreno [sr4k9t2m7qx]|Active\nTap to open your Direct-To-Lift code", rowText(1, 0));
        DataList saved = (DataList) AppPrefs.getObject("RT-Tickets");
        assertEquals("SNR-0042-7781-3306", saved.getMap(0).getString("serial"));
    }

    @Test
    public void theCreateButtonWaitsForElevenLettersOrDigits() {
        TicketCodeDialogFragment dialog = openCreateDialog();
        Button create = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(create.isEnabled());
        // Ten characters, a hyphen in place of the eleventh, and twelve characters all keep the
        // button disabled. Eleven lower-case letters and digits enable it.
        dialog.ticketField.setText("SR4K9T2M7Q");
        assertFalse(create.isEnabled());
        dialog.ticketField.setText("SR4K9T2M7Q-");
        assertFalse(create.isEnabled());
        dialog.ticketField.setText("SR4K9T2M7QXY");
        assertFalse(create.isEnabled());
        dialog.ticketField.setText("sr4k9t2m7qx");
        assertTrue(create.isEnabled());
    }

    @Test
    public void theTicketShowsItsSerialAsAQrCodeWhileScreenshotsAreBlocked() throws Exception {
        addTicket("sr4k9t2m7qx");
        tap(1, 0);
        TicketDialogFragment shown = (TicketDialogFragment) host.getSupportFragmentManager().findFragmentByTag("showTicket");
        AlertDialog dialog = (AlertDialog) shown.getDialog();
        WindowManager.LayoutParams window = host.getWindow().getAttributes();
        // While the ticket shows, FLAG_SECURE is set on the window and the brightness is forced to
        // 1. After closing, -1 restores the system brightness.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, window.flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(1f, window.screenBrightness, 0f);

        Bitmap code = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.codeImage)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The QR bitmap is decoded from its raw pixels. PURE_BARCODE tells the reader the image
        // holds just the code.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals("SNR-0042-7781-3306", new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
        assertEquals("SNR-0042-7781-3306", ((TextView) dialog.findViewById(R.id.ticketSerial)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        window = host.getWindow().getAttributes();
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(-1f, window.screenBrightness, 0f);
    }

    @Test
    public void aSwipedTicketIsDeleted() throws Exception {
        addTicket("sr4k9t2m7qx");
        addTicket("sr2h6n5c9vl");
        // Swiping the first of two tickets deletes it from the store, from the saved list and from
        // the rows.
        GroupedListController.getSwipeHelper(list).onSwiped(holder(1, 0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(1, TicketStore.instance().tickets.size());
        assertEquals("sr2h6n5c9vl", ((DataList) AppPrefs.getObject("RT-Tickets")).getMap(0).getString("code"));
        assertTrue(rowText(1, 0).startsWith("Day Ticket"));
    }

    @Test
    public void anUnknownCodeIsReportedAndNothingSaved() throws Exception {
        TicketStore.instance().addTicketCode("zz00000000z");
        waitFor(() -> TicketStore.instance().pending == 0);
        // The dialog shows the unknown code in capitals, and nothing is added or saved.
        assertEquals("No ticket has the code ZZ00000000Z.", latestMessage());
        assertTrue(TicketStore.instance().tickets.isEmpty());
        assertNull(AppPrefs.getObject("RT-Tickets"));
        // The placeholder row of an empty list cannot be swiped away.
        assertFalse(list.canEditItemAt(new IndexPath(1, 0)));
    }

    @Test
    public void onlyAnActiveTicketOpens() throws Exception {
        addTicket("sr2h6n5c9vl");
        // An expired ticket's row shows its end date and is disabled, so it cannot be opened.
        assertEquals("Day Ticket\n[sr2h6n5c9vl]|Expired (valid until 2023-12-27)", rowText(1, 0));
        assertFalse(holder(1, 0).itemView.isEnabled());
    }

    @Test
    public void pullToRefreshBringsTheSavedTicketsUpToDate() throws Exception {
        DataMap stale = new DataMap();
        stale.putString("sr4k9t2m7qx", "code");
        stale.putString("BLOCKED", "status");
        stale.putString("Old Card", "title");
        // A stale BLOCKED ticket is put straight into the store. The refresh looks up the code
        // again and replaces it with the server's ACTIVE card.
        TicketStore.instance().tickets.add(new Ticket(stale));
        list.dataUpdated();
        new SwipeResultListener(list, 2).onRefresh();
        waitFor(() -> TicketStore.instance().pending == 0);
        assertEquals("ACTIVE", TicketStore.instance().tickets.get(0).status);
        assertTrue(rowText(1, 0).startsWith("Snowridge Value Card"));
    }
}
