/*
 * Checks Protocol's framing in both directions. encapsulationProtocol writes frames back to back
 * into one stream, and decapsulationProtocol reads them one at a time, returning null once the
 * stream is used up. Malformed input makes decapsulationProtocol throw ProtocolFormatException,
 * and the exception's message names the fault. The error helper reduces each malformed case to one
 * comparison of messages.
 */
package cz.tordara.signer;

import static org.junit.jupiter.api.Assertions.*;

import cz.tordara.signer.common.protocol.Protocol;
import cz.tordara.signer.common.protocol.ProtocolFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** The wire framing every server job rests on: STX, 4-byte big-endian length, payload, ETX. */
class ProtocolTest {

    /**
     * Decodes frame with a limit of maxLen and returns the message of the ProtocolFormatException
     * it must throw. assertThrows fails the test if decoding succeeds or throws another type.
     */
    private static String error(byte[] frame, int maxLen) {
        return assertThrows(ProtocolFormatException.class,
                () -> Protocol.decapsulationProtocol(new ByteArrayInputStream(frame), maxLen)).getMessage();
    }

    @Test
    void framesRoundTripOneAfterAnother() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "první" is 5 chars but 6 UTF-8 bytes, so the round trip shows that the length counts
        // bytes, not characters.
        Protocol.encapsulationProtocol(out, "první".getBytes("UTF-8"));
        // 300 is 0x012C, so this frame needs more than the lowest length byte.
        Protocol.encapsulationProtocol(out, new byte[300]);
        byte[] wire = out.toByteArray();
        assertEquals(0x02, wire[0]);
        assertEquals(0x03, wire[wire.length - 1]);
        ByteArrayInputStream in = new ByteArrayInputStream(wire);
        assertEquals("první", new String(Protocol.decapsulationProtocol(in, 1000), "UTF-8"));
        assertEquals(300, Protocol.decapsulationProtocol(in, 1000).length);
        // A stream that ends exactly between frames gives null, not an exception.
        // SigningServerStub.read relies on this to end a session.
        assertNull(Protocol.decapsulationProtocol(in, 1000));
    }

    @Test
    void malformedFramesAreRefused() {
        assertEquals(ProtocolFormatException.Message.MISSING_STX.getMessage(), error(new byte[] {0x01, 0, 0, 0, 0, 0x03}, 10));
        // Length 11 is one over maxLen 10 and is refused from the header alone, with no payload
        // bytes present.
        assertEquals(ProtocolFormatException.Message.TOO_BIG_MESSAGE.getMessage(), error(new byte[] {0x02, 0, 0, 0, 11}, 10));
        // A high byte of 0xFF makes a length far over the limit (negative as a signed int), and it
        // is still reported as too big.
        assertEquals(ProtocolFormatException.Message.TOO_BIG_MESSAGE.getMessage(), error(new byte[] {0x02, (byte) 0xFF, 0, 0, 0}, 10));
        // Length 1 and payload 'a' are valid, but the closing byte 0x04 is not ETX.
        assertEquals(ProtocolFormatException.Message.MISSING_ETX.getMessage(), error(new byte[] {0x02, 0, 0, 0, 1, 'a', 0x04}, 10));
        // Length 2 promises two payload bytes, but the stream ends after one. This gives
        // REACH_END_WITHOUT_FOOTER rather than null.
        assertEquals(ProtocolFormatException.Message.REACH_END_WITHOUT_FOOTER.getMessage(), error(new byte[] {0x02, 0, 0, 0, 2, 'a'}, 10));
    }
}
