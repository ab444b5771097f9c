package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.DddFilesFragment;
import app.ui.LogFiles;
import app.ui.SmartCardReader;
import pl.renrovel.atrax_kt_mobile.R;
import standin.ccid.CcidReader;
import standin.ccid.DriverCard;

/** Driver card reading over a USB CCID reader (stubs/ccid-reader) to a .ddd file on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesPresent.class, UsbCardReader.class})
public class DddTest extends StandInTest
{
    /** Logs jkowalski in, plugs the reader in and opens the DDD files screen. */
    private DddFilesFragment openWith(CcidReader reader, boolean permitted) throws Exception
    {
        // Integer.MAX_VALUE leaves bulk-IN transfers uncapped, because UsbCardReader hands the
        // reader the smaller of the requested length and this size, so each answer arrives in a
        // single transfer.
        return openWith(reader, permitted, Integer.MAX_VALUE);
    }

    private DddFilesFragment openWith(CcidReader reader, boolean permitted, int transferSize) throws Exception
    {
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
        assertTrue(run.await(() -> run.service().sleeping));
        UsbCardReader.plugIn(reader, permitted, transferSize);
        // The screen is opened only after plugIn, so the UsbManager already lists the device when
        // the fragment first appears; the first test asserts the connected message with no click
        // in between.
        run.main.showMessage("MENU_ID_DDD_FILES");
        // await keeps polling while the lookup yields null, so this returns once the fragment
        // tagged with the same menu id has been added.
        return run.await(() -> (DddFilesFragment) run.main.getSupportFragmentManager().findFragmentByTag("MENU_ID_DDD_FILES"));
    }

    // The fragment's message view shows both the reader state before a read and the result after
    // it.
    private static String shown(DddFilesFragment screen)
    {
        return screen.messageView.getText().toString();
    }

    @Test
    public void aCardReadIsUploadedAsADddFile() throws Exception
    {
        DddFilesFragment screen = openWith(UsbCardReader.withCard(), true);
        assertEquals(run.main.getString(R.string.ddd_reader_connected), shown(screen));
        screen.readingLayout.performClick();

        JsonObject upload = run.await(() -> server.received("uploads").isEmpty() ? null : server.received("uploads").get(0));
        String name = upload.getAsJsonObject("headers").get("Renrovel-filename").getAsString();
        // The name must be "C_", an 8-digit and a 4-digit field, the driver's name and the card
        // number; the name is also the assertion message, so a mismatch shows the actual value.
        assertTrue(name, name.matches("C_\\d{8}_\\d{4}_J_KOWALSKI_PL123456789012\\.ddd"));
        assertEquals("DDDcard", upload.getAsJsonObject("headers").get("Renrovel-transfer").getAsString());
        assertTrue(run.await(() -> run.main.getString(R.string.ddd_readingSucess).equals(shown(screen))));
        // AES blocks of the compressed card data, the RSA-wrapped key (1024 bits), the compressed size
        byte[] file = Files.readAllBytes(Paths.get(LogFiles.internalDir, "usr_data", "jkowalski", "ddd_files", name));
        // The last four bytes hold the compressed size in little-endian order.
        int compressed = ByteBuffer.wrap(file, file.length - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // The AES part is the compressed size rounded up to the next multiple of 16, with a whole
        // extra block when it is already aligned: 1000 gives (62 + 1) * 16 = 1008, plus 128 + 4
        // makes 1140 bytes.
        assertEquals((compressed / 16 + 1) * 16 + 128 + 4, file.length);
        // The size reported with the upload must match the stored file byte for byte.
        assertEquals(file.length, upload.get("size").getAsInt());
    }

    @Test
    public void aReadWritesTheDownloadTimeToTheCardInSeconds() throws Exception
    {
        DriverCard card = new DriverCard(DriverCard.image(Paths.get("stubs/ccid-reader/card.json")));
        DddFilesFragment screen = openWith(new CcidReader(card), true);
        long before = System.currentTimeMillis() / 1000;
        screen.readingLayout.performClick();
        assertTrue(run.await(() -> run.main.getString(R.string.ddd_readingSucess).equals(shown(screen))));

        // The tachograph application's EF Card_Download (0x050E) holds the time as four bytes.
        card.process(new byte[] {0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F});
        card.process(new byte[] {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x05, 0x0E});
        // ByteBuffer reads big-endian by default, and the mask turns the int into an unsigned
        // value, so a time past Integer.MAX_VALUE stays positive.
        long written = ByteBuffer.wrap(card.process(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x04}), 0, 4).getInt() & 0xFFFFFFFFL;
        // before is taken in seconds ahead of the click, and the upper bound is taken after the
        // read succeeded, so the written time must fall inside the read.
        assertTrue(before + " <= " + written, written >= before && written <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void aT1CardIsReadThroughAReaderThatSendsLongAnswersInPackets() throws Exception
    {
        // The ATR's TD1 (0x81) announces T=1 and has its high bit set; each bulk-IN transfer ends
        // with one 64-byte packet, so a long read answer comes in several transfers.
        JsonObject image = DriverCard.image(Paths.get("stubs/ccid-reader/card.json"));
        image.addProperty("atr", "3B808131FE458B");
        // readerType is static and carries over from earlier tests; resetting it means the 2
        // asserted below can only have been set by this read.
        SmartCardReader.readerType = 0;
        // 64 caps every bulk-IN transfer at one packet, so the app has to join long answers from
        // several transfers.
        DddFilesFragment screen = openWith(new CcidReader(new DriverCard(image)), true, 64);
        screen.readingLayout.performClick();
        assertTrue(run.await(() -> run.main.getString(R.string.ddd_readingSucess).equals(shown(screen))));
        assertEquals(2, SmartCardReader.readerType);
    }

    @Test
    public void anEmptyReaderShowsNoCard() throws Exception
    {
        // A reader built with a null card stands for an empty slot.
        openWith(new CcidReader(null), true).readingLayout.performClick();
        assertEquals(run.main.getString(R.string.ddd_no_smartcard_avail), StandIn.dialogMessage());
    }

    @Test
    public void aCardWithoutTheTachographsIccFileIsNotATachographCard() throws Exception
    {
        JsonObject image = DriverCard.image(Paths.get("stubs/ccid-reader/card.json"));
        // Drops entry "0002" from the image's "mf" object, leaving the rest of the card in place.
        image.getAsJsonObject("mf").remove("0002");
        openWith(new CcidReader(new DriverCard(image)), true).readingLayout.performClick();
        assertEquals(run.main.getString(R.string.ddd_not_tacho_card), StandIn.dialogMessage());
        // A card that is rejected must not produce an upload.
        assertTrue(server.received("uploads").isEmpty());
    }

    @Test
    public void aReaderTheDriverRefusedIsNoReader() throws Exception
    {
        // With permitted false the UsbManager lists the device without permission, so the screen
        // reports the reader as missing although it is attached.
        DddFilesFragment screen = openWith(UsbCardReader.withCard(), false);
        assertEquals(run.main.getString(R.string.ddd_reader_missing_connect), shown(screen));
        screen.readingLayout.performClick();
        assertEquals(run.main.getString(R.string.ddd_no_smartcard_reader_avail), StandIn.dialogMessage());
    }
}
