import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Small resource files written in a test: big-endian values as the game reads them, and PNGs. */
final class Bytes {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buffer);

    Bytes bytes(int... values) throws IOException {
        for (int value : values) {
            out.writeByte(value);
        }
        return this;
    }

    Bytes shorts(int... values) throws IOException {
        for (int value : values) {
            out.writeShort(value);
        }
        return this;
    }

    Bytes utf(String... values) throws IOException {
        for (String value : values) {
            out.writeUTF(value);
        }
        return this;
    }

    Bytes raw(byte[] data) throws IOException {
        out.write(data);
        return this;
    }

    /** A length as a short, then the data. */
    Bytes block(byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
        return this;
    }

    byte[] array() {
        return buffer.toByteArray();
    }

    DataInputStream in() {
        return new DataInputStream(new ByteArrayInputStream(array()));
    }

    /**
     * A PNG of one colour. Its image data is stored, not compressed, so PNGs of the same size have
     * the same length and differ only in their pixel and check bytes.
     */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(pixels, new Deflater(Deflater.NO_COMPRESSION))) {
            for (int y = 0; y < height; y++) {
                zip.write(0);
                for (int x = 0; x < width; x++) {
                    zip.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        Bytes header = new Bytes();
        header.out.writeInt(width);
        header.out.writeInt(height);
        header.bytes(8, 2, 0, 0, 0);
        Bytes png = new Bytes().bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
        png.chunk("IHDR", header.array()).chunk("IDAT", pixels.toByteArray()).chunk("IEND", new byte[0]);
        return png.array();
    }

    private Bytes chunk(String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return this;
    }
}
