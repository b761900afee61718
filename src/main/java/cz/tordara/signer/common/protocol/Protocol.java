/*
 * Frames byte messages on streams. encapsulationProtocol writes STX, a four-byte big-endian
 * length, the payload and ETX. decapsulationProtocol reads one such frame back and checks the
 * length against a limit given by the caller. The private helpers turn the length into four
 * big-endian bytes and back, so both ends must use the same byte order.
 */
package cz.tordara.signer.common.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Protocol  {

    // Frame layout: STX (0x02), 4-byte big-endian payload length, payload, ETX (0x03).
    public static void encapsulationProtocol (OutputStream encapsulatedMessage, byte[] rawMessage) throws IOException {
        // A null payload writes nothing and does not flush.
        if (rawMessage != null) {
            // The six extra bytes hold STX, the length and ETX, so the 3-byte payload ABC becomes
            // 02 00 00 00 03 A B C 03.
            final byte[] out = new byte[rawMessage.length + 6];
            byte[] bigend = Protocol.toByteArray(rawMessage.length);
            out[0] = 0x02;
            out[1] = bigend[0];
            out[2] = bigend[1];
            out[3] = bigend[2];
            out[4] = bigend[3];
            for (int i = 0; i < rawMessage.length; i++) {
                out[i + 5] = rawMessage[i];
            }
            out[rawMessage.length + 5] = 0x03;
            encapsulatedMessage.write(out);
            encapsulatedMessage.flush();
        }
    }

    public static byte[] decapsulationProtocol (InputStream encapsulatedMessage, int maxLen) throws ProtocolFormatException, IOException {
        byte[] in = new byte[1];
        byte[] bigend = new byte[4];
        byte[] rawMessage = null;
        int readedCount = 0;
        int messagePosition = 0;
        int len = 0;

        // Reading one byte at a time lets the method stop right after ETX and leaves any following
        // frame unread in the stream.
        while (encapsulatedMessage.read(in) > -1) {
            readedCount++;
            if (readedCount < 6) {
                switch (readedCount) {
                    case 1: {
                        if (in[0] != 0x02) {
                            throw new ProtocolFormatException(ProtocolFormatException.Message.MISSING_STX);
                        }
                        break;
                    }
                    case 2: {
                        bigend[0] = in[0];
                        break;
                    }
                    case 3: {
                        bigend[1] = in[0];
                        break;
                    }
                    case 4: {
                        bigend[2] = in[0];
                        break;
                    }
                    case 5: {
                        bigend[3] = in[0];
                        len = Protocol.fromByteArray(bigend);
                        // The cap bounds the allocation below. A first length byte of 0x80 or more
                        // gives a negative int, and that is rejected too.
                        if (len < 0 || len > maxLen) {
                            throw new ProtocolFormatException(ProtocolFormatException.Message.TOO_BIG_MESSAGE);
                        }
                        rawMessage = new byte[len];
                        break;
                    }
                    default: {
                        throw new ProtocolFormatException(ProtocolFormatException.Message.UNKNOWN);
                    }
                }
            } else {
                // For len 3, bytes 6 to 8 are payload and byte 9 must be ETX. For len 0, byte 6
                // itself must be ETX, and an empty array is returned.
                if (readedCount < len + 6) {
                    rawMessage[messagePosition++] = in[0];
                } else {
                    if (in[0] == 0x03) return rawMessage;
                    else {
                        rawMessage = null;
                        throw new ProtocolFormatException(ProtocolFormatException.Message.MISSING_ETX);
                    }
                }
            }
        }
        // Null is returned when the stream ends before the fifth header byte, which includes an
        // empty stream; once the length has been read, an early end throws.
        if (rawMessage == null) return null;
        else throw new ProtocolFormatException(ProtocolFormatException.Message.REACH_END_WITHOUT_FOOTER);
    }

    private static int fromByteArray(byte[] bytes) {
       if (bytes.length >= 4) {
           // The top byte needs no mask because its sign bits shift out past bit 31. The other
           // bytes are masked so sign extension cannot set high bits. For example, 00 00 01 2C
           // gives 300.
           return (bytes[0] << 24)
              | ((bytes[1] & 0xFF) << 16)
              | ((bytes[2] & 0xFF) << 8)
              | (bytes[3] & 0xFF);
       } else return 0;
    }


    private static byte[] toByteArray(int value) {
        return new byte[] {
                (byte)(value >> 24),
                (byte)(value >> 16),
                (byte)(value >> 8),
                (byte)value};
    }
}
