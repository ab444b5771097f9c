/*
 * Drives a USB smart card reader that speaks the CCID bulk protocol and reads and writes files on
 * a card through it. connectToReader finds the first interface of class 0x0B, opens it and records
 * its endpoints. initializeReader then powers the card off and on through sendCcidCommand and
 * parses the returned ATR. transmit wraps each APDU in a message from buildCcidMessage, collects
 * the reply and splits off the status word, and readFile, readBinary, updateBinary and
 * selectTachoApp build their APDUs on top of it. The connection, endpoints, sequenceNumber and
 * cardInserted are shared fields, so these calls must run in that order, and saveToStream writes
 * the results as length-prefixed records.
 */
package app.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.zip.Deflater;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.helpers.ccid.CCIDException;

/**
 * Holds one reader connection at a time; the fields are public and are set, read and reset by the
 * methods below rather than passed between them.
 */
public final class SmartCardReader {

    public Context context;
    public UsbManager usbManager;
    public UsbDevice usbDevice;
    public UsbInterface usbInterface;
    /**
     * Null until connectToReader opens a device with permission; every transfer method
     * dereferences it and the endpoints, so they need a prior successful connect.
     */
    public UsbDeviceConnection deviceConnection;
    public UsbEndpoint bulkInEndpoint;
    public UsbEndpoint bulkOutEndpoint;
    public UsbEndpoint interruptEndpoint;
    public PendingIntent permissionIntent;

    /**
     * Slot used in the power-on message; set only for vendor 0x08E6 devices and otherwise left at
     * its previous value (0 by default).
     */
    public byte slotNumber;
    /**
     * Written as the sequence byte of each message built by buildCcidMessage and incremented after
     * every build; it wraps from 127 to -128, which the & 0xff turns into 128 on the wire.
     */
    public byte sequenceNumber = 0;
    public boolean readerConnected = false;
    /**
     * Refreshed from the low two bits of the status byte of each complete CCID reply and true only
     * when both are 0; receiveResponse throws while it is false.
     */
    public boolean cardInserted = false;

    /**
     * Static, so the value detected from the first parsed ATR persists across instances; 0 means
     * not yet detected, 1 is set for protocol T=0 or no TD1, 2 for T=1.
     */
    public static int readerType = 0;

    public SmartCardReader(Context context, UsbManager usbManager, PendingIntent permissionIntent) {
        this.usbManager = usbManager;
        this.permissionIntent = permissionIntent;
        this.context = context;
    }


    /**
     * Decoded CCID reply: payload is the bytes after the 10-byte header, minus the trailing count
     * the caller asks to drop, or null when none remain; status is the reply's status byte.
     */
    public final class CcidResponse {
        public byte[] payload;
        public byte status;
    }


    /**
     * Static bit set OR-ed by initializeReader from each ATR: 1 for T=0, 2 for T=1, 8 for T=15;
     * bits are only ever added, never cleared here.
     */
    public static int statusFlags = 0x00;

    /**
     * Result of one APDU or of a whole file read: statusWord holds SW1SW2 as 0..0xFFFF and data
     * the reply bytes without the status word; fileId and hash are filled only by readBinary.
     */
    public final class ApduResponse {

        public int statusWord;
        public byte[] hash;
        public int fileId;
        public byte[] data;
    }

    /**
     * Parses a card holder record from fixed offsets: byte 0 is skipped and the holder name is
     * built from the 71 bytes that follow.
     */
    public static final class CardHolderIdentification {
        public final DataCodec decoder = new DataCodec(3);
        public HolderName holderName;

        public CardHolderIdentification(byte[] data) {
            holderName = new HolderName(decoder.copyRange(data, 1, 71));
            decoder.toHex(data, 72, 2).concat("-")
                    .concat(decoder.toHex(data, 74, 1)).concat("-")
                    .concat(decoder.toHex(data, 75, 1));
            decoder.toAsciiString(decoder.copyRange(data, 76, 2));
        }

        public final class HolderName {
            public String surname;
            public String firstNames;

            /**
             * Surname comes from bytes 0..34 and first names from bytes 36..70, each trimmed of
             * surrounding whitespace.
             */
            public HolderName(byte[] data) {
                // two name fields separated by one byte
                surname = decoder.toAsciiString(decoder.copyRange(data, 0, 35)).trim();
                firstNames = decoder.toAsciiString(decoder.copyRange(data, 36, 35)).trim();
            }
        }
    }

    /**
     * Takes the 16 bytes starting at offset 1 as the card number; cardType decides how that number
     * is split.
     */
    public static final class CardIdentification {
        public final DataCodec decoder = new DataCodec(3);
        public CardNumber cardNumber;

        public CardIdentification(byte[] data, short cardType) {
            byte firstByte = data[0];
            cardNumber = new CardNumber(decoder.copyRange(data, 1, 16), cardType);
            decoder.toAsciiString(decoder.copyRange(data, 17, 36));
            decoder.readInt(data, 53);
            decoder.readInt(data, 57);
            decoder.readInt(data, 61);
        }

        public final class CardNumber {
            public String identification;

            /**
             * Only cardType 1 fills identification, from the first 14 bytes; for any other type it
             * ends up as an empty string.
             */
            public CardNumber(byte[] data, short cardType) {
                // card type 1 uses a 14 byte identification, other types 13 bytes
                if (cardType == 1) {
                    identification = decoder.toAsciiString(decoder.copyRange(data, 0, 14));
                    decoder.toAsciiString(decoder.copyRange(data, 14, 1));
                    decoder.toAsciiString(decoder.copyRange(data, 15, 1));
                } else {
                    decoder.toAsciiString(decoder.copyRange(data, 0, 13));
                    decoder.toAsciiString(decoder.copyRange(data, 13, 1));
                    decoder.toAsciiString(decoder.copyRange(data, 14, 1));
                    decoder.toAsciiString(decoder.copyRange(data, 15, 1));
                    identification = "";
                }
            }
        }
    }

    /**
     * Deflates the whole input at best compression into an in-memory zlib stream and returns null
     * for null input. finish() must come before the loop so that deflate eventually reports
     * finished; each pass moves up to 1024 bytes. Closing a ByteArrayOutputStream has no effect,
     * so the catch only maps a declared IOException to the write-failure message.
     */
    public final ByteArrayOutputStream compressZlib(byte[] data) throws CCIDException {

        if (data == null)
            return null;

        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_COMPRESSION);
        compressor.setInput(data);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        compressor.finish();
        byte[] buf = new byte[1024];
        while (!compressor.finished())
            bos.write(buf, 0, compressor.deflate(buf));
        try {
            bos.close();
        } catch (IOException e) {
            LogFiles.logMessage("(zlib_Compress:) ", e);
            throw new CCIDException(context.getString(R.string.ddd_cannot_write_DDD_file));
        }
        return bos;
    }

    /**
     * Scans attached USB devices and stops at the first interface of class 0x0B. Returns false
     * when usbManager is null, no such interface exists or openDevice returns null; every other
     * outcome returns true, including a failed claim, missing endpoints and a permission request,
     * so callers must check readerConnected rather than the result.
     */
    public final boolean connectToReader() {

        if (usbManager == null) {
            LogFiles.logMessage("(connectToCCIDReader) usbManager == null", null);
            return false;
        }
        // Reset first so a scan that finds nothing leaves the reader marked as disconnected with
        // no card.
        cardInserted = false;
        readerConnected = false;

        Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();
        itertab:
        for (UsbDevice usbDeviceTemp : usbDevices) {

            for (int intf = 0; intf < usbDeviceTemp.getInterfaceCount(); intf++) {

                UsbInterface usbInterfaceTemp = usbDeviceTemp.getInterface(intf);
                // 0x0B: smart card (CCID) interface class
                if (usbInterfaceTemp.getInterfaceClass() == 0x0B) {

                    // Stored even before permission is known; closeConnection clears them again.
                    usbDevice = usbDeviceTemp;
                    usbInterface = usbInterfaceTemp;
                    // Example: vendor 0x08E6 with product 0x3437 gets slot 0x02, any other product
                    // of that vendor gets slot 0x00.
                    if (usbDeviceTemp.getVendorId() == 0x08E6) {
                        if (usbDeviceTemp.getProductId() != 0x3437) {
                            slotNumber = 0x00;
                        } else {
                            slotNumber = 0x02;
                        }
                    }

                    if (usbManager.hasPermission(usbDevice)) {
                        deviceConnection = usbManager.openDevice(usbDevice);
                        if (deviceConnection == null) {
                            break itertab;
                        }

                        String errorMessage = "";
                        // Claimed with force set to true, which detaches any kernel driver bound
                        // to the interface.
                        if (!deviceConnection.claimInterface(usbInterface, true)) {
                            errorMessage = "(connectToCCIDReader) claimInterface == false";

                        } else {
                            // If an interface lists several endpoints of one kind, the last one
                            // wins.
                            for (int epid = 0; epid < usbInterface.getEndpointCount(); epid++) {

                                UsbEndpoint ep = usbInterface.getEndpoint(epid);
                                switch (ep.getType()) {
                                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                                        if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                                            bulkInEndpoint = ep;
                                        else if ((ep.getDirection() == UsbConstants.USB_DIR_OUT))
                                            bulkOutEndpoint = ep;
                                        break;
                                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                                        interruptEndpoint = ep;
                                        break;
                                }
                            }
                            // Connection succeeds when any one of the three endpoints was found.
                            if (bulkInEndpoint == null && bulkOutEndpoint == null && interruptEndpoint == null) {
                                errorMessage = "(connectToCCIDReader) usbEndpoints == null";
                            }
                            else {
                                // reader is connected
                                readerConnected = true;
                                return true;
                            }
                        }
                        LogFiles.logMessage(errorMessage, null);

                    } else
                    // ask for permission
                    if (permissionIntent != null)
                        usbManager.requestPermission(usbDevice, permissionIntent);
                    // Reached after a logged claim or endpoint failure, or after asking for
                    // permission; readerConnected stays false in all these cases.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Releases the claimed interface before closing the connection, then drops the endpoint and
     * device references so the next connectToReader starts from scratch; a second call only
     * reassigns nulls. readerConnected and cardInserted keep their values.
     */
    public final void closeConnection() {
        if (deviceConnection != null) {
            if (usbInterface != null) {
                deviceConnection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            deviceConnection.close();
            deviceConnection = null;
        }
        bulkInEndpoint = null;
        bulkOutEndpoint = null;
        interruptEndpoint = null;
        if (usbDevice != null) {
            usbDevice = null;
        }
    }

    /**
     * Builds a CCID bulk-out message: byte 0 the type, bytes 1..4 the payload length
     * little-endian, byte 5 zero, byte 6 the sequence number, byte 7 the slot argument, bytes 8
     * and 9 zero, then the payload. Example: a 7-byte payload gives 17 bytes with length bytes 07
     * 00 00 00; a null payload gives just the 10 header bytes. Each call also advances
     * sequenceNumber.
     */
    public final byte[] buildCcidMessage(byte msgType, byte slot, byte[] payload) {

        //10 bytes header

        int len = (payload != null) ? payload.length : 0;
        ByteBuffer messageBuff = ByteBuffer.allocate(10 + len);
        messageBuff.put(msgType);
        messageBuff.put((byte) (len & 0xff));
        messageBuff.put((byte) ((len >> 8) & 0xff));
        messageBuff.put((byte) ((len >> 16) & 0xff));
        messageBuff.put((byte) ((len >> 24) & 0xff));
        messageBuff.put((byte) (0));
        messageBuff.put((byte) (sequenceNumber & 0xff));
        messageBuff.put(slot);
        messageBuff.put((byte) (0));
        //msg spec param
        messageBuff.put((byte) (0));
        //payload
        if (payload != null)
            messageBuff.put(payload);

        sequenceNumber++;
        return messageBuff.array();
    }

    /**
     * Reads the little-endian length from bytes 1..4 and subtracts respHeaderLen, so passing 2
     * keeps a trailing status word out of payload. Example: length 0x0A with respHeaderLen 2
     * copies 8 bytes from offset 10. A result of zero or less gives a null payload, as does a
     * length running past arr, because the copy failure is caught.
     */
    public final CcidResponse parseCcidResponse(byte[] arr, int respHeaderLen) {
        CcidResponse ccidResponse = new CcidResponse();

        byte bMsgType = arr[0];
        int dwLen = (arr[1] & 0xFF) + ((arr[2] & 0xFF) << 8) + ((arr[3] & 0xFF) << 16) + ((arr[4] & 0xFF) << 24);
        dwLen = dwLen - respHeaderLen;
        byte bSPE = arr[5];
        byte bSeq = arr[6];
        //status byte and Error code
        ccidResponse.status = arr[7];
        byte bErr = arr[8];
        //chain parameter
        byte bChn = arr[9];
        if (dwLen > 0) {
            ccidResponse.payload = new byte[dwLen];
            try {
                System.arraycopy(arr, 10, ccidResponse.payload, 0, dwLen);
            } catch (Exception e) {
                ccidResponse.payload = null;
            }
        } else {
            ccidResponse.payload = null;
        }

        return ccidResponse;
    }


    /**
     * Sends a CCID command with no payload, as used for power off and power on, and returns the
     * reply payload, such as the ATR, or null when there is none. Synchronized on this object
     * together with receiveResponse so two exchanges cannot interleave on the endpoints.
     */
    public final synchronized byte[] sendCcidCommand(byte msgType, byte slot) throws CCIDException {

        int HEADER_LEN = 10;
        int BYTE_ARRAY_LEN = HEADER_LEN + 273;

        //drain any garbage left on the bulk-in endpoint
        byte[] garbArr = new byte[BYTE_ARRAY_LEN];
        // Starts at 1 so the loop runs at least once; each read waits up to 50 ms and the loop
        // ends on the first read returning 0 or a negative error.
        int garbageRead = 1;
        while (garbageRead > 0) {
            garbageRead = deviceConnection.bulkTransfer(bulkInEndpoint, garbArr, garbArr.length, 50);
        }

        // command carries no payload
        byte[] ccidReqArr = buildCcidMessage(msgType, slot, null);

        // Anything short of the whole message, including a negative error result, counts as a
        // failed send.
        int bytesSent = deviceConnection.bulkTransfer(bulkOutEndpoint, ccidReqArr, ccidReqArr.length, 500);
        if (bytesSent != ccidReqArr.length) {
            LogFiles.logMessage("" + context.getString(R.string.ddd_reading_error) + " (1) msg: " + String.format("%02X", msgType), null);
            throw new CCIDException(context.getString(R.string.ddd_reading_error) + " (1)");
        }
        byte[] returnArr = null;

        // Reads in packet-sized pieces and treats a short read as the end of the reply, so a reply
        // that fills whole packets costs one more read of up to 1000 ms that returns 0 or less.
        byte[] resBuff = new byte[bulkOutEndpoint.getMaxPacketSize()];
        // Collects up to 271 bytes (10-byte header plus 261); ByteBuffer.put throws
        // BufferOverflowException past that.
        ByteBuffer byteBuffer = ByteBuffer.allocate(HEADER_LEN + 261);

        int recBytes = 0;
        do {
            recBytes = deviceConnection.bulkTransfer(bulkInEndpoint, resBuff, resBuff.length, 1000);
            if (recBytes > 0) {
                byteBuffer.put(resBuff, 0, recBytes);
            }
        } while (recBytes == resBuff.length);

        int bytesRead = byteBuffer.position();
        // Fewer than 10 bytes means no complete CCID header, which is also the case when every
        // read failed.
        if (bytesRead < 0 || bytesRead < 10) {
            LogFiles.logMessage("" + context.getString(R.string.ddd_reading_error) + " (2) msg: " + String.format("%02X", msgType), null);
            throw new CCIDException(context.getString(R.string.ddd_reading_error) + " (2)");
        }

        // respHeaderLen 0 keeps every payload byte, since the power commands return no status
        // word; refreshing cardInserted here is how initializeReader learns whether a card is
        // present.
        CcidResponse ccidResponse = parseCcidResponse(byteBuffer.array(), 0);
        cardInserted = ((ccidResponse.status & 0x03) == 0x00);
        returnArr = ccidResponse.payload;
        return returnArr;
    }

    /**
     * Every failure from receiveResponse, its own CCIDException messages and runtime errors alike,
     * is replaced by one cancellation message, so callers cannot tell the causes apart.
     */
    public final ApduResponse transmit(byte[] apdu) throws CCIDException {
        try {
            return receiveResponse(apdu);
        } catch (Exception e) {
            throw new CCIDException(context.getString(R.string.ddd_reading_canceled));
        }
    }

    /**
     * Sends one APDU as a CCID message of type 0x6F, always on slot 0, and reads until the
     * buffered bytes reach 10 plus the length from the reply header. The deadline is 12 s after
     * the last received data, so a reader that keeps sending is waited for, while a silent one
     * fails after about 12 s. The last two reply bytes become statusWord and the rest becomes
     * data.
     */
    public final synchronized ApduResponse receiveResponse(byte[] apdu) throws CCIDException {
        byte msgType = (byte) 0x6F;
        byte slot = 0;
        int apduRespLen;
        int HEADER_LEN = 10;
        int BYTE_ARRAY_LEN = HEADER_LEN + 261;
        byte bError;
        long maxWait = 1000 * 12; // milliseconds to wait for further data from the reader
        int lFileLen;
        int transferLimit = BYTE_ARRAY_LEN;

        //drain any garbage left on the bulk-in endpoint
        byte[] garbArr = new byte[283];
        // garbArr holds 283 bytes, the same size sendCcidCommand uses for draining.
        int garbageRead = 1;
        while (garbageRead > 0) {
            garbageRead = deviceConnection.bulkTransfer(bulkInEndpoint, garbArr, garbArr.length, 50);
        }

        byte[] ccidReqArr = buildCcidMessage(msgType, slot, apdu);
        int bytesRead, bytesSent;

        bytesSent = deviceConnection.bulkTransfer(bulkOutEndpoint, ccidReqArr, ccidReqArr.length, 500);
        if (bytesSent != ccidReqArr.length) {
            LogFiles.logMessage("" + context.getString(R.string.ddd_smartcard_not_responding) + " msg: " + String.format("%02X", msgType), null);
            throw new CCIDException(context.getString(R.string.ddd_smartcard_not_responding));
        }

        byte[] resBuff = new byte[BYTE_ARRAY_LEN];
        ByteBuffer byteBuffer = ByteBuffer.allocate(BYTE_ARRAY_LEN);
        int recBytes;

        long lTime = SystemClock.elapsedRealtime(); //timestamp of last received data
        while (SystemClock.elapsedRealtime() <= lTime + maxWait) {

            // Checked on every pass, but cardInserted changes only when a complete reply is
            // parsed, so this reflects the previous exchange or the power-on.
            if (!cardInserted) {
                LogFiles.logMessage("" + context.getString(R.string.ddd_smartcard_remove_detected), null);
                throw new CCIDException(context.getString(R.string.ddd_smartcard_remove_detected));
            }

            try {
                // Each read waits up to 1000 ms, so the overall deadline is rechecked about once a
                // second while the reader is silent.
                recBytes = deviceConnection.bulkTransfer(bulkInEndpoint, resBuff, transferLimit, 1000);
            } catch (Exception e) {
                LogFiles.logMessage("" + context.getString(R.string.ddd_reading_error) + " (1) msg: " + String.format("%02X", msgType), null);
                throw new CCIDException(context.getString(R.string.ddd_reading_error) + " (1)");
            }
            if (recBytes > 0) {
                byteBuffer.put(resBuff, 0, recBytes);
                lTime = SystemClock.elapsedRealtime(); //update timestamp of data receipt
            }

            bytesRead = byteBuffer.position();
            // Until a whole header has arrived the target is just the header length, which a
            // partial header cannot reach. Example: a reply length of 12 (10 data bytes plus 90
            // 00) sets the target to 22 bytes.
            apduRespLen = HEADER_LEN;
            if (bytesRead >= HEADER_LEN) {
                // expected length: header plus dwLength from bytes 1..4
                lFileLen = (byteBuffer.get(1) & 0xFF) + ((byteBuffer.get(2) & 0xFF) << 8)
                        + ((byteBuffer.get(3) & 0xFF) << 16) + ((byteBuffer.get(4) & 0xFF) << 24);
                apduRespLen = HEADER_LEN + lFileLen;
                // Byte 8 of the reply header is the error byte.
                bError = (byte) (byteBuffer.get(8) & 0xFF);
            } else {
                bError = 0;
            }
            // an error reported by the reader discards the received data
            if (bError != 0) {
                // clear() resets the position to 0, so waiting restarts for a fresh reply within
                // the same deadline.
                byteBuffer.clear();
                bError = 0;
            }

            bytesRead = byteBuffer.position();
            // Completes as soon as the target length is buffered; statusWord is then taken from
            // the last two buffered bytes.
            if (bytesRead >= apduRespLen && bError == 0) {
                // response long enough to end with a status word
                boolean hasStatusWord = bytesRead >= HEADER_LEN + 2;
                if (bError != 0 || bytesRead < apduRespLen) {
                    LogFiles.logMessage("" + context.getString(R.string.ddd_reading_error) + " (3) msg: " + String.format("%02X", msgType), null);
                    throw new CCIDException(context.getString(R.string.ddd_reading_error) + " (3)");
                }

                int respEnd = byteBuffer.position();
                // Dropping 2 from the reply length keeps the status word out of data. Example:
                // length 12 yields 10 data bytes and the status word from bytes 20 and 21.
                CcidResponse ccidResponse = parseCcidResponse(byteBuffer.array(), hasStatusWord ? 2 : 0);
                cardInserted = ((ccidResponse.status & 0x03) == 0x00);
                ApduResponse respApdu = new ApduResponse();
                if (hasStatusWord) {
                    byteBuffer.position(0);
                    int status_word_less_length = (byteBuffer.get(respEnd - 2) & 0xFF) << 8;
                    int status_word_lowest_byte = (byteBuffer.get(respEnd - 1) & 0xFF);
                    // Example: trailing bytes 0x90 0x00 give statusWord 0x9000.
                    respApdu.statusWord = (status_word_less_length + status_word_lowest_byte) & 0xFFFF;
                } else {
                    respApdu.statusWord = 0;
                }
                // data stays null when the reply carries nothing but the status word.
                if (ccidResponse.payload != null) {
                    respApdu.data = ccidResponse.payload;
                }
                return respApdu;
            }
        }

        // Reached when 12 s pass without new bytes before a complete reply has arrived.
        LogFiles.logMessage("" + context.getString(R.string.ddd_smartcard_stopped_responding), null);
        throw new CCIDException(context.getString(R.string.ddd_smartcard_stopped_responding));
    }

    /**
     * Sends SELECT (INS A4) by file identifier with P1 02 and P2 0C and the identifier as two
     * big-endian bytes. Example: fileID 0x0520 gives 00 A4 02 0C 02 05 20. Any status other than
     * 9000 throws, with the decimal status word as the cause's message.
     */
    public final ApduResponse readFile(int fileID) throws CCIDException {

        ApduResponse apduResponse = transmit(new byte[]{0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, (byte) (fileID >> 8), (byte) fileID});
        if (apduResponse.statusWord != 0x9000) {
            LogFiles.logMessage("" + String.format("%04X", apduResponse.statusWord), null);
            throw new CCIDException(context.getString(R.string.ddd_reading_error), new Throwable(String.valueOf(apduResponse.statusWord)));
        }

        return apduResponse;
    }

    /**
     * Selects the file, and with withHash sends 80 2A 90 00 first, then reads dataLength bytes
     * with READ BINARY (B0) using the running offset as big-endian P1P2. Example: dataLength 500
     * asks for 243 at offset 0, 243 at 243, then 14 at 486. Each step advances by the bytes
     * actually returned, so a short reply is followed by a request for the rest. With withHash it
     * finally sends 00 2A 9E 9A 80 and stores that reply in hash.
     */
    public final ApduResponse readBinary(int fileID, int dataLength, boolean withHash) throws CCIDException {

        //read file and save into array
        ApduResponse apduResponse;
        apduResponse = readFile(fileID);
        //If hash is to be made, send another command
        if (withHash) {
            apduResponse = transmit(new byte[]{(byte) 0x80, 0x2A, (byte) 0x90, 0x00});
            if (apduResponse.statusWord != 0x9000) {
                LogFiles.logMessage("(apdu_PERFORM_HASH) SW = " + String.format("%04X", apduResponse.statusWord), null);
                throw new CCIDException(context.getString(R.string.ddd_reading_error));
            }
        }
        // Largest chunk per request; Le is a single byte, so this must stay below 256.
        int maxChunkLen = 243;
        int readSize;
        ApduResponse respApdu = new ApduResponse();
        respApdu.fileId = fileID;
        int bytesRead = 0;
        int bytesLeft = dataLength;
        readSize = Math.min(maxChunkLen, bytesLeft);
        // Sized from dataLength; a dataLength of 0 skips the loop and returns an empty array.
        respApdu.data = new byte[dataLength];

        while (bytesLeft > 0) {
            apduResponse = transmit(new byte[]{0x00, (byte) 0xB0, (byte) (bytesRead >> 8), (byte) bytesRead, (byte) readSize});
            // 0x6100 is accepted alongside 0x9000; 0x6982 gets its own security message and every
            // other status the generic read error.
            if (apduResponse.statusWord != 0x9000 && apduResponse.statusWord != 0x6100) {
                LogFiles.logMessage("(apdu_READ_BINARY) SW = " + String.format("%04X", apduResponse.statusWord), null);
                if (apduResponse.statusWord == 0x6982) {
                    LogFiles.logMessage("(apdu_READ_BINARY) " + context.getString(R.string.ddd_security_status_not_satisfied), null);
                    throw new CCIDException(context.getString(R.string.ddd_security_status_not_satisfied));
                } else {
                    LogFiles.logMessage("(apdu_READ_BINARY) " + context.getString(R.string.ddd_reading_error), null);
                    throw new CCIDException(context.getString(R.string.ddd_reading_error));
                }
            }
            //transfer datachunk into respApdu.data
            System.arraycopy(apduResponse.data, 0, respApdu.data, bytesRead, apduResponse.data.length);
            bytesRead += apduResponse.data.length;
            bytesLeft -= apduResponse.data.length;
            readSize = Math.min(maxChunkLen, bytesLeft);
        }

        if (withHash) {
            apduResponse = transmit(new byte[]{0x00, 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80});
            if (apduResponse.statusWord != 0x9000) {
                LogFiles.logMessage("(apdu_PERFORM_DIGITAL_SIGNATURE) SW = " + String.format("%04X", apduResponse.statusWord), null);
                throw new CCIDException(context.getString(R.string.ddd_reading_error));
            } else
                respApdu.hash = (apduResponse.data != null ? apduResponse.data.clone() : null);
        }

        return respApdu;
    }

    /**
     * Writes response at offset 0 of the currently selected file with UPDATE BINARY (D6); Lc is
     * the data length cast to one byte, so only data of up to 255 bytes is described correctly.
     * Example: 4 bytes give 00 D6 00 00 04 followed by the data. Any status but 9000 throws the
     * write-error message.
     */
    public final ApduResponse updateBinary(byte[] response) throws CCIDException {

        byte iHeader[] = {0x00, (byte) 0xD6, 0x00, 0x00, (byte) response.length};
        ApduResponse rspnsApdu;

        //pack header and data into one buffer
        ByteBuffer iApduBuffer = ByteBuffer.allocate(response.length + 5);
        iApduBuffer.put(iHeader); //add header
        iApduBuffer.put(response);
        rspnsApdu = transmit(iApduBuffer.array());
        if (rspnsApdu.statusWord != 0x9000) {
            LogFiles.logMessage("(apdu_UPDATE_BINARY) SW = " + String.format("%04X", rspnsApdu.statusWord), null);
            throw new CCIDException(context.getString(R.string.ddd_writing_error));
        }

        return rspnsApdu;
    }


    /**
     * Selects an application by name (SELECT with P1 04 and P2 0C) whose 6-byte identifier is 0xFF
     * followed by the bytes of "TACHO"; any status other than 9000 throws.
     */
    public final void selectTachoApp() throws CCIDException {

        byte[] apduDDDPath;
        ApduResponse rspnsApdu;
        byte[] aidBytes = "TACHO".getBytes();

        // 6 covers the 5 command header bytes plus the leading 0xFF, giving an 11-byte command.
        apduDDDPath = new byte[6 + aidBytes.length];
        apduDDDPath[0] = 0x00;
        apduDDDPath[1] = (byte) 0xA4;
        apduDDDPath[2] = 0x04;
        apduDDDPath[3] = 0x0C;
        // Lc: 0xFF followed by "TACHO"
        apduDDDPath[4] = 0x06;
        apduDDDPath[5] = (byte) 0xFF;
        System.arraycopy(aidBytes, 0, apduDDDPath, 6, aidBytes.length);
        rspnsApdu = transmit(apduDDDPath);
        if (rspnsApdu.statusWord != 0x9000) {
            LogFiles.logMessage("(apdu_SELECT_FILE) SW = " + String.format("%04X", rspnsApdu.statusWord), null);
            throw new CCIDException(context.getString(R.string.ddd_reading_error));
        }
    }

    /**
     * Writes a record of a 5-byte header plus data with type 0x00, then, when includeHash is set
     * and a hash exists, a second record with type 0x01; nothing is written when data is null.
     */
    public final void saveToStream(OutputStream dataStream, ApduResponse apduResponse, boolean includeHash) throws CCIDException {
        // write downloaded data, optionally followed by its hash
        if (apduResponse.data != null) {
            try {
                writeHeader(dataStream, apduResponse, apduResponse.data.length, (byte) 0x00);
                dataStream.write(apduResponse.data);
            } catch (IOException e) {
                LogFiles.logMessage("(saveToStream:writeToFile) " + e.getMessage(), null);
                throw new CCIDException(context.getString(R.string.ddd_cannot_write_DDD_file));
            }
            if (includeHash && (apduResponse.hash != null)) {
                try {
                    writeHeader(dataStream, apduResponse, apduResponse.hash.length, (byte) 0x01);
                    dataStream.write(apduResponse.hash);
                } catch (IOException e) {
                    LogFiles.logMessage("(saveToStream:writeHASH) " + e.getMessage(), null);
                    throw new CCIDException(context.getString(R.string.ddd_cannot_write_DDD_file));
                }
            }
        }
    }

    /**
     * Header layout: file id in 2 big-endian bytes, the type byte, then the length in 2 big-endian
     * bytes, so only the low 16 bits of fileId and dataLength survive. Example: fileId 0x0501,
     * type 0, length 300 gives 05 01 00 01 2C. Writes nothing when data is null, matching
     * saveToStream.
     */
    public final void writeHeader(OutputStream dataStream, ApduResponse apduResponse, int dataLength, byte dataType) throws IOException {
        if (apduResponse.data != null) {
            dataStream.write((byte) ((apduResponse.fileId & 0xFF00) >> 8));            //fileId maks 2 bytes
            dataStream.write((byte) (apduResponse.fileId & 0x00FF));
            dataStream.write(dataType);                                                          //type, prompt if DATA(0x00) or HASH(0x01)
            dataStream.write((byte) ((dataLength & 0xFF00) >> 8));            //dataLength maks 2 bytes
            dataStream.write((byte) (dataLength & 0x00FF));
        }
    }


    /**
     * Returns false without any I/O unless connectToReader set readerConnected. Powers the card
     * off on slot 0, waits 200 ms, then powers it on at slotNumber; the power-on reply must report
     * a card and carry a non-empty ATR. If the ATR starts with 0x3B or 0x3F, its interface bytes
     * set readerType and statusFlags.
     */
    public final boolean initializeReader() throws CCIDException {

        byte pIccPowerOff = 0x63;
        byte pIccPowerOn = 0x62;
        byte[] arrRes;

        if (readerConnected == false) {
            return false;
        }

        arrRes = sendCcidCommand(pIccPowerOff, (byte) 0x00);
        try {
            // Interrupting the 200 ms pause aborts initialization with the connection-break
            // message.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            LogFiles.logMessage("(initializeCCIDReader) " + context.getString(R.string.ddd_connection_break), null);
            throw new CCIDException(context.getString(R.string.ddd_connection_break));
        }
        //Power on command, returns ATR reply
        arrRes = sendCcidCommand(pIccPowerOn, slotNumber);
        if (cardInserted == false) {
            LogFiles.logMessage("(initializeCCIDReader) " + context.getString(R.string.ddd_no_smartcard_avail), null);
            throw new CCIDException(context.getString(R.string.ddd_no_smartcard_avail));
        }
        if (arrRes == null || arrRes.length == 0) {
            LogFiles.logMessage("(initializeCCIDReader) " + context.getString(R.string.ddd_no_atr_response), null);
            throw new CCIDException(context.getString(R.string.ddd_no_atr_response));
        }

        if (arrRes[0] == (byte) 0x3F || arrRes[0] == (byte) 0x3B) { // TS byte: 0x3B direct, 0x3F inverse convention

            byte T_0;
            byte CTL_DE;
            byte TA_1;
            byte TB_1;
            byte TC_1;
            byte TD_1;
            int i = 0;
            T_0 = arrRes[i++];
            // Example: a second byte of 0x9F has high nibble 9, so TA1 is at index 2 and TD1 at
            // index 3, leaving i at 4.
            CTL_DE = (byte) ((arrRes[i++] & 0xFF) >> 4);
            if ((CTL_DE & 1) != 0) // TA - Protocol parameters
                TA_1 = arrRes[i++];
            if ((CTL_DE & 2) != 0) // TB - Protocol parameters
                TB_1 = arrRes[i++];
            if ((CTL_DE & 4) != 0) // TC - Protocol parameters
                TC_1 = arrRes[i++];
            if ((CTL_DE & 8) != 0) { // TD - Protocol type
                TD_1 = arrRes[i++];
            } else {
                TD_1 = -1;
            }
            // Count of ATR bytes read up to and including TD1 when it is present.
            byte minPossibleATRLength = (byte) (i);
            //TD_1 not available, so T=0 and we are done here
            if ((CTL_DE & 8) != 0) {
                // The low nibble of TD1 names the protocol: 0 for T=0, 1 for T=1, 15 for global
                // interface bytes.
                byte TD_1_low = (byte) (TD_1 & 0xf);
                // readerType is set only while still 0; on that first detection an unknown
                // protocol returns true at once and leaves statusFlags unchanged.
                if (readerType == 0) {
                    if (0 == TD_1_low)
                        readerType = 1;
                    else if (1 == TD_1_low)
                        readerType = 2;
                    else { // unknown or RFU
                        return true;
                    }
                }
                // Runs on every initialization with a TD1 byte, so flags from successive cards
                // accumulate.
                if (0 == TD_1_low) {
                    statusFlags = statusFlags | 1;
                } else if (1 == TD_1_low) {
                    statusFlags = statusFlags | 2;
                } else if (15 == TD_1_low) {
                    statusFlags = statusFlags | 8;
                }
            }
            // readerType falls back to 1 with flag 1 only while still undetected; a first T=1 ATR
            // has already set it to 2 above.
            if (minPossibleATRLength <= arrRes.length) {
                if (readerType == 0) {
                    readerType = 1;
                    statusFlags = statusFlags | 1;
                }
            }
        }

        // Also returned for an ATR whose first byte is neither 0x3B nor 0x3F, in which case
        // nothing is parsed.
        return true;
    }

}
