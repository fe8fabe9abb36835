/*
 * Stand-in for the video support of a phone, used by tests: writes a small AVI file (RIFF: one
 * uncompressed 24-bit video stream and one 16-bit PCM audio stream, interleaved one frame and its
 * sound at a time) and reads one back into its frames and its PCM, which PhoneMediaExtractor gives
 * as a video/raw and an audio/raw track, as a phone's extractor would give the decoded streams.
 */
package com.priribex.musicplayer3d.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

final class AviVideo {
    int width;
    int height;
    int framesPerSecond;
    int sampleRate;
    int channels;
    /** The frames, one after another, each width * height * 3 bytes. */
    final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    /** Interleaved 16-bit little-endian samples. */
    final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

    int frameSize() {
        return width * height * 3;
    }

    /** Reads an AVI file written by write(); throws on anything that is not one. */
    static AviVideo read(File file) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (in.getInt(0) != fourCc("RIFF") || in.getInt(8) != fourCc("AVI ")) throw new IOException("not AVI: " + file);
        AviVideo avi = new AviVideo();
        avi.readChunks(in, 12, in.capacity(), "");
        if (avi.frames.size() == 0 || avi.pcm.size() == 0) throw new IOException("no streams: " + file);
        return avi;
    }

    /** Walks the chunks from start to end: LISTs are entered, stream headers and data are kept. */
    private String readChunks(ByteBuffer in, int start, int end, String streamType) {
        for (int at = start; at + 8 <= end; ) {
            int id = in.getInt(at), size = in.getInt(at + 4), data = at + 8;
            if (id == fourCc("LIST")) streamType = readChunks(in, data + 4, data + size, streamType);
            else if (id == fourCc("avih")) {
                framesPerSecond = Math.round(1000000f / in.getInt(data));
                width = in.getInt(data + 32);
                height = in.getInt(data + 36);
            } else if (id == fourCc("strh")) streamType = new String(in.array(), data, 4);
            else if (id == fourCc("strf") && streamType.equals("auds")) {
                channels = in.getShort(data + 2);
                sampleRate = in.getInt(data + 4);
            } else if (id == fourCc("00db")) frames.write(in.array(), data, size);
            else if (id == fourCc("01wb")) pcm.write(in.array(), data, size);
            at = data + size + (size & 1);
        }
        return streamType;
    }

    /** Writes an AVI of width x height frames (a bar moving across grey) with a 44.1 kHz stereo tone. */
    static void write(File file, int width, int height, int framesPerSecond, double seconds) throws IOException {
        int frameCount = (int) Math.round(seconds * framesPerSecond), rate = 44100, perFrame = rate / framesPerSecond;
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        for (int f = 0; f < frameCount; f++) {
            ByteBuffer frame = ByteBuffer.allocate(width * height * 3);
            for (int p = 0; p < width * height; p++) {
                byte shade = (byte) (p % width == f % width ? 255 : 128);
                frame.put(shade).put(shade).put(shade);
            }
            chunk(movi, "00db", frame.array());
            ByteBuffer sound = ByteBuffer.allocate(perFrame * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = f * perFrame; i < (f + 1) * perFrame; i++) {
                short s = (short) Math.round(Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
                sound.putShort(s).putShort(s);
            }
            chunk(movi, "01wb", sound.array());
        }
        ByteBuffer avih = le(56).putInt(1000000 / framesPerSecond).putInt(0).putInt(0).putInt(0).putInt(frameCount)
                .putInt(0).putInt(2).putInt(width * height * 3).putInt(width).putInt(height);
        ByteBuffer videoHeader = le(56).putInt(fourCc("vids")).putInt(0).putInt(0).putInt(0).putInt(0).putInt(1)
                .putInt(framesPerSecond).putInt(0).putInt(frameCount).putInt(width * height * 3);
        ByteBuffer bitmapInfo = le(40).putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(width * height * 3);
        ByteBuffer audioHeader = le(56).putInt(fourCc("auds")).putInt(0).putInt(0).putInt(0).putInt(0).putInt(4)
                .putInt(rate * 4).putInt(0).putInt(frameCount * perFrame).putInt(perFrame * 4).putInt(0).putInt(4);
        ByteBuffer waveFormat = le(16).putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4)
                .putShort((short) 4).putShort((short) 16);
        byte[] hdrl = list("hdrl", join(chunk(new ByteArrayOutputStream(), "avih", avih.array()).toByteArray(),
                list("strl", join(chunk(new ByteArrayOutputStream(), "strh", videoHeader.array()).toByteArray(),
                        chunk(new ByteArrayOutputStream(), "strf", bitmapInfo.array()).toByteArray())),
                list("strl", join(chunk(new ByteArrayOutputStream(), "strh", audioHeader.array()).toByteArray(),
                        chunk(new ByteArrayOutputStream(), "strf", waveFormat.array()).toByteArray()))));
        byte[] body = join(hdrl, list("movi", movi.toByteArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(le(12).putInt(fourCc("RIFF")).putInt(4 + body.length).putInt(fourCc("AVI ")).array());
        out.write(body);
        Files.write(file.toPath(), out.toByteArray());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int fourCc(String id) {
        return le(4).put(id.getBytes()).getInt(0);
    }

    private static ByteArrayOutputStream chunk(ByteArrayOutputStream out, String id, byte[] data) {
        out.writeBytes(le(8).putInt(fourCc(id)).putInt(data.length).array());
        out.writeBytes(data);
        if ((data.length & 1) != 0) out.write(0);
        return out;
    }

    private static byte[] list(String type, byte[] content) {
        return chunk(new ByteArrayOutputStream(), "LIST", join(type.getBytes(), content)).toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
