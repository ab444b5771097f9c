/*
 * Stand-in for a USB smart-card reader of the CCID class (USB interface class 0x0B) with one slot,
 * which can't be had here; the card in it is a DriverCard, or none. It takes the reader's bulk-OUT
 * messages (PC_to_RDR_IccPowerOn 0x62, PC_to_RDR_IccPowerOff 0x63, PC_to_RDR_GetSlotStatus 0x65,
 * PC_to_RDR_XfrBlock 0x6F at the short-APDU exchange level) and queues its answers for the
 * bulk-IN pipe (RDR_to_PC_DataBlock 0x80, RDR_to_PC_SlotStatus 0x81) with the slot's status and
 * the CCID error codes, as USB CCID rev. 1.1 describes them. A bulk-IN transfer ends with a
 * message; one shorter than the message gets the rest in the next transfer; with nothing to send
 * it times out.
 */
package standin.ccid;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Unlike a real CCID reader, this one never sends anything on the interrupt endpoint. Card
 * insertion or removal is never announced, and the card in the slot is fixed for the reader's
 * life.
 */
public final class CcidReader {

    /** bmICCStatus of bStatus; bmCommandStatus "failed" is 0x40. */
    private static final int ICC_ACTIVE = 0, ICC_INACTIVE = 1, NO_ICC = 2, FAILED = 0x40;
    /** bError: the slot does not exist (offset of bSlot), the card does not answer, command not supported. */
    private static final int BAD_SLOT = 5, ICC_MUTE = 0xFE, CMD_NOT_SUPPORTED = 0;

    private final DriverCard card;
    private boolean powered;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    /** How much of the first answer went out already. */
    private int sent;

    /** A reader with this card in its slot; null for an empty slot. */
    public CcidReader(DriverCard card) {
        this.card = card;
    }

    /** A transfer on the bulk-OUT pipe: the bytes of one or more messages (or part of one). */
    public synchronized int bulkOut(byte[] buffer, int offset, int length) {
        received.write(buffer, offset, length);
        byte[] bytes = received.toByteArray();
        int at = 0;
        while (bytes.length - at >= 10) {
            int dataLength = (bytes[at + 1] & 0xFF) | (bytes[at + 2] & 0xFF) << 8 | (bytes[at + 3] & 0xFF) << 16 | (bytes[at + 4] & 0xFF) << 24;
            if (bytes.length - at - 10 < dataLength) {
                break;
            }
            answers.add(answer(Arrays.copyOfRange(bytes, at, at + 10 + dataLength)));
            at += 10 + dataLength;
        }
        received.reset();
        received.write(bytes, at, bytes.length - at);
        notifyAll();
        return length;
    }

    /** A transfer on the bulk-IN pipe: at most length bytes of the next answer, or -1 once the timeout passed without one. */
    public synchronized int bulkIn(byte[] buffer, int offset, int length, int timeout) {
        // A timeout of 0 or less waits about 1 ms here, while Android's bulkTransfer treats 0 as
        // no limit.
        long end = System.currentTimeMillis() + Math.max(timeout, 1);
        while (answers.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        byte[] answer = answers.peek();
        int count = Math.min(length, answer.length - sent);
        System.arraycopy(answer, sent, buffer, offset, count);
        sent += count;
        if (sent == answer.length) {
            answers.remove();
            sent = 0;
        }
        return count;
    }

    private byte[] answer(byte[] message) {
        int type = message[0] & 0xFF;
        int slot = message[5] & 0xFF;
        byte sequence = message[6];
        if (slot != 0) {
            return message(type == 0x63 || type == 0x65 ? 0x81 : 0x80, 0, sequence, FAILED | NO_ICC, BAD_SLOT, new byte[0]);
        }
        switch (type) {
            case 0x62:
                if (card == null) {
                    return message(0x80, slot, sequence, FAILED | NO_ICC, ICC_MUTE, new byte[0]);
                }
                powered = true;
                // The voltage asked for in the message's bPowerSelect byte is ignored, where a
                // real reader applies it.
                return message(0x80, slot, sequence, ICC_ACTIVE, 0, card.reset());
            case 0x63:
                powered = false;
                return message(0x81, slot, sequence, iccStatus(), 0, new byte[0]);
            case 0x65:
                return message(0x81, slot, sequence, iccStatus(), 0, new byte[0]);
            case 0x6F:
                if (!powered || card == null) {
                    return message(0x80, slot, sequence, FAILED | iccStatus(), ICC_MUTE, new byte[0]);
                }
                return message(0x80, slot, sequence, ICC_ACTIVE, 0, card.process(Arrays.copyOfRange(message, 10, message.length)));
            default:
                return message(0x81, slot, sequence, FAILED | iccStatus(), CMD_NOT_SUPPORTED, new byte[0]);
        }
    }

    private int iccStatus() {
        return card == null ? NO_ICC : powered ? ICC_ACTIVE : ICC_INACTIVE;
    }

    /** A bulk-IN message; the last header byte is bChainParameter (DataBlock) or bClockStatus (SlotStatus: 0 running, 3 stopped). */
    private static byte[] message(int type, int slot, byte sequence, int status, int error, byte[] data) {
        byte[] message = new byte[10 + data.length];
        message[0] = (byte) type;
        message[1] = (byte) data.length;
        message[2] = (byte) (data.length >> 8);
        message[5] = (byte) slot;
        message[6] = sequence;
        message[7] = (byte) status;
        message[8] = (byte) error;
        message[9] = (byte) (type == 0x81 && (status & 3) != ICC_ACTIVE ? 3 : 0);
        System.arraycopy(data, 0, message, 10, data.length);
        return message;
    }
}
