// The backend's stand-in: media computed from requests (PNG images, WAV speech and music, SRT
// subtitles, small MP4 files). Plain placeholders, not real generation.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

final class Media {
    /** Sample rate of every WAV made here. */
    static final int RATE = 8000;

    /** A colour taken from the text's hash, so the same text always gives the same colour. */
    static int colour(String text) {
        int hash = Store.sha256(text.getBytes(StandardCharsets.UTF_8)).hashCode();
        return 0x404040 | (hash & 0xbfbfbf);
    }

    /** A solid RGB PNG. Its deflate stream uses stored blocks, so its bytes are the same on every machine. */
    static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", zlibStored(raw));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static byte[] zlibStored(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x78); out.write(0x01);
        int offset = 0;
        do {
            int length = Math.min(65535, data.length - offset);
            out.write(offset + length >= data.length ? 1 : 0);
            out.write(length & 0xff); out.write(length >> 8); out.write(~length & 0xff); out.write((~length >> 8) & 0xff);
            out.write(data, offset, length);
            offset += length;
        } while (offset < data.length);
        Adler32 adler = new Adler32();
        adler.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) adler.getValue()).array());
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A mono 16-bit 8 kHz WAV tone of {@code seconds}, its pitch in Hz, at {@code volume} 0..1. */
    static byte[] wav(double seconds, double pitch, double volume) {
        short[] samples = new short[Math.max(1, (int) Math.round(seconds * RATE))];
        double amplitude = 12000 * Math.max(0, Math.min(1, volume));
        for (int i = 0; i < samples.length; i++) samples[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * pitch * i / RATE));
        return wav(samples);
    }

    /** A mono 16-bit 8 kHz WAV of {@code samples}. */
    static byte[] wav(short[] samples) {
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.length * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.length * 2);
        for (short sample : samples) out.putShort(sample);
        return out.array();
    }

    /** The length in seconds of a WAV made by {@link #wav}, or 0. */
    static double wavSeconds(byte[] wav) {
        if (wav.length < 44 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return 0;
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = in.getInt(24), blockAlign = in.getShort(32);
        return blockAlign <= 0 || rate <= 0 ? 0 : (wav.length - 44) / (double) (rate * blockAlign);
    }

    /** SRT subtitles: the text split into sentences spread over {@code seconds}. */
    static String srt(String text, double seconds) {
        String[] lines = text.trim().split("(?<=[。！？.!?\\n])");
        StringBuilder out = new StringBuilder();
        double step = seconds / Math.max(1, lines.length), at = 0;
        int index = 1;
        for (String line : lines) {
            if (line.isBlank()) continue;
            out.append(index++).append('\n').append(time(at)).append(" --> ").append(time(at + step)).append('\n').append(line.trim()).append("\n\n");
            at += step;
        }
        return out.toString();
    }

    private static String time(double seconds) {
        long ms = Math.round(seconds * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /** A minimal MP4 (ftyp, an mdat holding the request's text and a moov stub). Players are stand-ins here too. */
    static byte[] mp4(String text, int seconds) {
        byte[] payload = (text + "\n" + seconds + "s").getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(24 + 8 + payload.length + 8);
        out.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII)).putInt(512)
                .put("isom".getBytes(StandardCharsets.US_ASCII)).put("mp41".getBytes(StandardCharsets.US_ASCII));
        out.putInt(8 + payload.length).put("mdat".getBytes(StandardCharsets.US_ASCII)).put(payload);
        out.putInt(8).put("free".getBytes(StandardCharsets.US_ASCII));
        return out.array();
    }

    private Media() {
    }
}
