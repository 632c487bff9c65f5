/*
 * Reader wraps a received byte array in a ByteBuffer and takes values off in call order, so
 * callers must read fields in exactly the order the sender wrote them. Strings, byte arrays and
 * lists all start with a VarInt length that readLength checks before anything is allocated. Writer
 * appends to an in-memory stream and returns itself so calls chain, ending with toByteArray. A
 * truncated payload surfaces as the buffer's BufferUnderflowException, not as
 * IllegalArgumentException.
 */
package net.quatazo.server.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes plugin-message payloads: big-endian, Minecraft-style VarInts,
 * VarInt-length-prefixed UTF-8 strings and byte arrays, and VarInt-counted lists.
 */
public final class ByteIO {

    /**
     * Five 7-bit groups cover 35 bits, enough for any 32-bit int, including the negative values
     * Writer emits as five bytes.
     */
    private static final int MAX_VARINT_BYTES = 5;

    private ByteIO() {
    }

    /** One mod as the client reports it; sha256 is "" when unknown. */
    public record ModEntry(String id, String name, String version, String sha256) {
    }

    /** Reads a payload; a truncated packet, a negative length or an over-long VarInt throws. */
    public static final class Reader {

        private final ByteBuffer buffer;

        public Reader(byte[] data) {
            this.buffer = ByteBuffer.wrap(data);
        }

        public int readVarInt() {
            int value = 0;
            for (int i = 0; i < MAX_VARINT_BYTES; i++) {
                byte b = buffer.get();
                // Groups arrive lowest first: the bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 44 +
                // 256 = 300.
                value |= (b & 0x7F) << (7 * i);
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
            throw new IllegalArgumentException("VarInt is longer than " + MAX_VARINT_BYTES + " bytes");
        }

        public byte[] readBytes() {
            byte[] bytes = new byte[readLength()];
            buffer.get(bytes);
            return bytes;
        }

        public String readString() {
            return new String(readBytes(), StandardCharsets.UTF_8);
        }

        public List<ModEntry> readModEntryList() {
            int count = readLength();
            List<ModEntry> mods = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                mods.add(new ModEntry(readString(), readString(), readString(), readString()));
            }
            return mods;
        }

        public List<String> readStringList() {
            int count = readLength();
            List<String> values = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                values.add(readString());
            }
            return values;
        }

        /** A length or count: never negative, and never more than the bytes left (each item takes one or more). */
        private int readLength() {
            int length = readVarInt();
            // Comparing with the bytes left keeps a bad count from allocating a large array or
            // list before the data runs out.
            if (length < 0 || length > buffer.remaining()) {
                throw new IllegalArgumentException("Bad length " + length + " with " + buffer.remaining() + " bytes left");
            }
            return length;
        }
    }

    /** Builds a payload. */
    public static final class Writer {

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Writer writeVarInt(int value) {
            // The unsigned shift lets negative values finish: -1 is written as four 0xFF bytes
            // followed by a final 0x0F.
            while ((value & ~0x7F) != 0) {
                out.write((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write(value);
            return this;
        }

        public Writer writeString(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(bytes.length);
            out.writeBytes(bytes);
            return this;
        }

        public Writer writeDouble(double value) {
            // ByteBuffer.allocate defaults to big-endian, so the eight bytes of the double go out
            // most significant first.
            out.writeBytes(ByteBuffer.allocate(Double.BYTES).putDouble(value).array());
            return this;
        }

        public byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
