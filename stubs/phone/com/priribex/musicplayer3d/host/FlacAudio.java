/*
 * Stand-in for the FLAC support of a phone, used by the start and by tests: a phone's
 * MediaExtractor turns a FLAC file into 16-bit PCM (MIME audio/raw), and this class does the same
 * for PhoneMediaExtractor, decoding with jflac. It also writes the sample tones as FLAC files
 * (uncompressed verbatim frames).
 */
package com.priribex.musicplayer3d.host;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

final class FlacAudio {
    int sampleRate;
    int channels;
    /** Interleaved 16-bit little-endian samples. */
    byte[] pcm;

    /** Decodes a whole 16-bit FLAC file; throws on anything that is not one. */
    static FlacAudio decode(File file) throws IOException {
        FlacAudio f = new FlacAudio();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            FLACDecoder decoder = new FLACDecoder(in);
            decoder.addPCMProcessor(new PCMProcessor() {
                @Override
                public void processStreamInfo(StreamInfo info) {
                    f.sampleRate = info.getSampleRate();
                    f.channels = info.getChannels();
                }

                @Override
                public void processPCM(ByteData data) {
                    out.write(data.getData(), 0, data.getLen());
                }
            });
            decoder.decode();
            if (out.size() == 0 || decoder.getBadFrames() > 0) throw new IOException("not FLAC: " + file);
        }
        f.pcm = out.toByteArray();
        return f;
    }

    /** Writes a 16-bit FLAC file of a sine tone (same in every channel), without tags. */
    static void writeTone(File file, double hz, double seconds, int sampleRate, int channels) throws IOException {
        int total = (int) Math.round(seconds * sampleRate);
        int block = 4096;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'f', 'L', 'a', 'C', (byte) 0x80, 0, 0, 34});
        long info = ((long) sampleRate << 44) | ((long) (channels - 1) << 41) | (15L << 36) | total;
        write(out, ((long) block << 16) | block, 4);
        write(out, 0, 6);
        write(out, info, 8);
        out.write(new byte[16]);
        for (int start = 0, n = 0; start < total; start += block, n++) {
            int size = Math.min(block, total - start);
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(new byte[]{(byte) 0xFF, (byte) 0xF8, 0x70, (byte) ((channels - 1) << 4 | 4 << 1)});
            if (n < 0x80) f.write(n);
            else f.write(new byte[]{(byte) (0xC0 | n >> 6), (byte) (0x80 | n & 0x3F)});
            write(f, size - 1, 2);
            f.write(crc(f.toByteArray(), 8, 0x07));
            for (int c = 0; c < channels; c++) {
                f.write(0x02);
                for (int i = start; i < start + size; i++) {
                    write(f, (int) Math.round(Math.sin(2 * Math.PI * hz * i / sampleRate) * 8000), 2);
                }
            }
            write(f, crc(f.toByteArray(), 16, 0x8005), 2);
            f.writeTo(out);
        }
        Files.write(file.toPath(), out.toByteArray());
    }

    private static void write(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) out.write((int) (value >> (8 * i)));
    }

    private static int crc(byte[] bytes, int width, int poly) {
        int crc = 0;
        int top = 1 << (width - 1);
        int mask = (1 << width) - 1;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << (width - 8);
            for (int k = 0; k < 8; k++) crc = ((crc & top) != 0 ? (crc << 1) ^ poly : crc << 1) & mask;
        }
        return crc;
    }
}
