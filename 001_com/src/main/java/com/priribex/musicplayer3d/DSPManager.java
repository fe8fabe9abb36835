package com.priribex.musicplayer3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The sound engine. Engine's producer thread passes every decoded chunk of interleaved 16-bit PCM through process
 * while the UI changes bands, so every method that reads or writes the band state locks this object and a change
 * lands between two chunks.
 * <p>
 * Chain per frame: normaliser, ten peaking EQ filters, bass (low shelf), treble (high shelf), Virtual 3D (mid/side
 * widening), reverb (Freeverb-like: four combs and two allpasses per channel), pan, gain, then rounding and clamping
 * to 16 bits. A disabled band, or one at its neutral gain, is skipped, so with nothing active the samples pass
 * unchanged.
 */
public class DSPManager {

    /**
     * The bands in preset-file order (SoundPresetStore writes one enabled flag and one gain per band, in this order).
     * id, index and value are the same number, the band's position: the band methods take it, and value is what
     * listeners receive as the band that changed. PanelSoundEffects uses the index of the ten EQ bands and Gain as
     * slider slots 0..10, so those come first and the six effect pages follow.
     * <p>
     * Ranges: EQ bands and Gain are whole dB steps of the EqView sliders (-maxValue..maxValue). BassBoost and
     * TrebleBoost are strengths 0..1000 (the circular seek bar maps 0..100 % onto them), 1000 giving a 12 dB shelf.
     * Virtual3D, ReverbLevel and ReverbSpread are 0..100 (the surround dial's 0..1 fractions). Pan is -1..1 (the
     * panner's signed percentage / 100, negative is left).
     */
    public enum BandLimit {
        EqFre_32Hz(32, -12, 12, 0),
        EqFre_64Hz(64, -12, 12, 0),
        EqFre_125Hz(125, -12, 12, 0),
        EqFre_250Hz(250, -12, 12, 0),
        EqFre_500Hz(500, -12, 12, 0),
        EqFre_1000Hz(1000, -12, 12, 0),
        EqFre_2000Hz(2000, -12, 12, 0),
        EqFre_4000Hz(4000, -12, 12, 0),
        EqFre_8000Hz(8000, -12, 12, 0),
        EqFre_16000Hz(16000, -12, 12, 0),
        Gain(0, -12, 12, 0),
        Virtual3D(0, 0, 100, 50),
        ReverbLevel(0, 0, 100, 30),
        ReverbSpread(0, 0, 100, 50),
        BassBoost(150, 0, 1000, 0),
        TrebleBoost(4000, 0, 1000, 0),
        Pan(0, -1, 1, 0);

        public final int id;
        public final int index;
        public final int value;
        public final float minValue;
        public final float maxValue;
        private final float frequency;
        private final float defaultGain;

        BandLimit(float frequency, float minValue, float maxValue, float defaultGain) {
            id = index = value = ordinal();
            this.frequency = frequency;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.defaultGain = defaultGain;
        }

        /**
         * Where a gain lies in the band's range, 0 at minValue and 1 at maxValue.
         */
        public float gainToValue(float gain) {
            return (gain - minValue) / (maxValue - minValue);
        }

        public static BandLimit getBand(int id) {
            return fromIndex(id);
        }

        /**
         * Returns null for an index that no band has.
         */
        public static BandLimit fromIndex(int index) {
            final BandLimit[] bands = values();
            for (int i = 0; i < bands.length; i++) {
                if (bands[i].index == index)
                    return bands[i];
            }
            return null;
        }
    }

    private static final int EQ_BANDS = 10;
    private static final int BASS = EQ_BANDS, TREBLE = EQ_BANDS + 1;

    private volatile Engine.EngineListener listener;
    private final boolean[] enabled = new boolean[BandLimit.values().length];
    private final float[] gains = new float[BandLimit.values().length];
    private boolean presetLoaded = false;

    private int sampleRate = 0;
    private boolean dirty = true;
    // per channel: the ten EQ filters, then bass and treble
    private final Biquad[][] filters = new Biquad[2][EQ_BANDS + 2];
    private Reverb[] reverbs = null;
    private float width, reverbWet, reverbSpread, pan, gain;
    private float normalizeTarget = 1f, normalize = 1f;

    public DSPManager(Engine.EngineListener listener) {
        this.listener = listener;
        for (BandLimit band : BandLimit.values()) {
            gains[band.index] = band.defaultGain;
            // the two effects the player's quick buttons toggle start off
            enabled[band.index] = band != BandLimit.Virtual3D && band != BandLimit.ReverbLevel;
        }
        for (int c = 0; c < 2; c++) {
            for (int f = 0; f < filters[c].length; f++)
                filters[c][f] = new Biquad();
        }
    }

    public static void release(DSPManager dspManager) {
        if (dspManager == null) return;
        synchronized (dspManager) {
            dspManager.listener = null;
            dspManager.reverbs = null;
            dspManager.sampleRate = 0;
        }
    }

    /**
     * MediaCodec output is PCM in native byte order, read from the buffer's position.
     */
    public static short[] toShortArray(ByteBuffer buffer, int size) {
        short[] samples = new short[size / 2];
        buffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Names of the two entries of the app's package whose CRCs Engine reads and passes to configure.
     */
    public String getDump() {
        return "z1";
    }

    public String getDump2() {
        return "z2";
    }

    /**
     * Called for every opened track and after a format change. Filters and reverb are rebuilt for a new sample rate.
     * The named preset is loaded only until one has been loaded, so a device preset or live changes stay in force
     * from track to track; it is loaded silently because this runs on the producer thread. The two CRCs are taken as
     * given.
     */
    public void configure(float sampleRate, String dumpCrc, String dump2Crc, String presetName, Class sender) {
        boolean loadPreset;
        synchronized (this) {
            loadPreset = !presetLoaded;
            if (Math.round(sampleRate) != this.sampleRate || reverbs == null) {
                this.sampleRate = Math.round(sampleRate);
                reverbs = new Reverb[]{new Reverb(this.sampleRate, 0), new Reverb(this.sampleRate, 23)};
                for (int c = 0; c < 2; c++) {
                    for (Biquad filter : filters[c])
                        filter.active = false;
                }
                dirty = true;
            }
        }
        if (loadPreset)
            applyPreset(presetName, false, sender);
    }

    public synchronized boolean isEnabled(int index) {
        return enabled[index];
    }

    public synchronized float getGain(int index) {
        return gains[index];
    }

    /**
     * Listeners hear (false, null, band, sender).
     */
    public void setEnabled(int index, boolean isEnabled, Class sender) {
        synchronized (this) {
            enabled[index] = isEnabled;
            dirty = true;
        }
        notifyListener(false, null, BandLimit.fromIndex(index).value, sender);
    }

    public void setGain(int index, float gain, Class sender) {
        synchronized (this) {
            gains[index] = gain;
            dirty = true;
        }
        notifyListener(false, null, BandLimit.fromIndex(index).value, sender);
    }

    /**
     * Sets every band from the preset file; a missing or short file leaves the bands as they are and returns false.
     * With notify, listeners hear (true, presetName, null, sender).
     */
    public boolean applyPreset(String presetName, boolean notify, Class sender) {
        SoundPresetStore.EffectBand[] effectBands = SoundPresetStore.getInstance().readPreset(presetName);
        if (effectBands == null) return false;
        synchronized (this) {
            for (int i = 0; i < effectBands.length; i++) {
                enabled[i] = effectBands[i].enabled;
                gains[i] = effectBands[i].gain;
            }
            presetLoaded = true;
            dirty = true;
        }
        if (notify)
            notifyListener(true, presetName, null, sender);
        return true;
    }

    /**
     * The user's choice: applies the preset and keeps its name as the last selected one, which configure loads and
     * the route changes fall back to.
     */
    public void loadPreset(String presetName, boolean notify, Class sender) {
        if (applyPreset(presetName, notify, sender))
            Preferences.getInstance(CommonUtils.getAppContext())
                    .put(Preferences.PrefKey.LastSelectedPresetName, presetName, true);
    }

    private void notifyListener(boolean presetChanged, String presetName, Integer band, Class sender) {
        Engine.EngineListener l = listener;
        if (l != null)
            l.onEffectChanged(presetChanged, presetName, band, sender);
    }

    /**
     * Peak magnitude of count samples from offset, at most Short.MAX_VALUE; 0 for none.
     */
    public short getMaxSampleValue(short[] samples, int offset, int count) {
        int max = 0;
        for (int i = offset; i < offset + count; i++) {
            int v = Math.abs(samples[i]);
            if (v > max) max = v;
        }
        return (short) Math.min(max, Short.MAX_VALUE);
    }

    /**
     * Takes the track's peak from the normalizer: from then on the track is scaled so that the peak reaches half of
     * full scale (-6 dBFS, headroom for the boosts that follow), eased in over some 50 ms. A peak of 0 or less means
     * no scaling.
     */
    public synchronized void applyNormalizedValue(short maxSampleValue) {
        normalizeTarget = maxSampleValue > 0 ? Short.MAX_VALUE / 2f / maxSampleValue : 1f;
    }

    /**
     * A track opens: until the normalizer has its peak, it plays at once at the level of a full-scale track, not at
     * the previous track's.
     */
    public synchronized void resetNormalizedValue() {
        normalize = normalizeTarget = 0.5f;
    }

    /**
     * Processes interleaved PCM with the given channel count in place and returns it. Mono gets all but Virtual 3D
     * and pan; with more than two channels the first two are processed. Before configure it passes the samples
     * through.
     */
    public synchronized short[] process(short[] pcm, int channels) {
        if (sampleRate <= 0 || reverbs == null) return pcm;
        if (dirty) update();

        final boolean stereo = channels >= 2;
        final Biquad[] left = filters[0], right = filters[1];
        final float ease = 20f / sampleRate;
        final float wet1 = reverbWet * (reverbSpread / 2f + 0.5f), wet2 = reverbWet * ((1f - reverbSpread) / 2f);

        for (int i = 0; i + channels <= pcm.length; i += channels) {
            normalize += (normalizeTarget - normalize) * ease;
            double l = pcm[i] * normalize;
            double r = stereo ? pcm[i + 1] * normalize : 0;

            for (int f = 0; f < left.length; f++) {
                if (!left[f].active) continue;
                l = left[f].run(l);
                if (stereo) r = right[f].run(r);
            }

            if (stereo && width != 0) {
                double mid = (l + r) / 2, side = (l - r) / 2 * (1 + 2 * width);
                l = mid + side;
                r = mid - side;
            }

            if (reverbWet != 0) {
                double in = (stereo ? l + r : 2 * l) * 0.015;
                double reverbL = reverbs[0].run(in), reverbR = reverbs[1].run(in);
                if (stereo) {
                    l += reverbL * wet1 + reverbR * wet2;
                    r += reverbR * wet1 + reverbL * wet2;
                } else {
                    l += (reverbL + reverbR) * (wet1 + wet2) / 2;
                }
            }

            if (stereo && pan != 0) {
                if (pan > 0) l *= 1 - pan;
                else r *= 1 + pan;
            }

            pcm[i] = clamp(l * gain);
            if (stereo) pcm[i + 1] = clamp(r * gain);
        }
        return pcm;
    }

    private static short clamp(double sample) {
        long v = Math.round(sample);
        return (short) (v > Short.MAX_VALUE ? Short.MAX_VALUE : (v < Short.MIN_VALUE ? Short.MIN_VALUE : v));
    }

    /**
     * Turns the band state into filter coefficients and mix levels.
     */
    private void update() {
        dirty = false;
        BandLimit[] bands = BandLimit.values();
        for (int b = 0; b < EQ_BANDS; b++)
            design(b, Biquad.PEAK, bands[b].frequency, level(bands[b]));
        // strength 1000 is a 12 dB shelf
        design(BASS, Biquad.LOW_SHELF, BandLimit.BassBoost.frequency, level(BandLimit.BassBoost) * 0.012);
        design(TREBLE, Biquad.HIGH_SHELF, BandLimit.TrebleBoost.frequency, level(BandLimit.TrebleBoost) * 0.012);

        width = level(BandLimit.Virtual3D) / 100f;
        // Freeverb's wet scale of 3
        float wet = level(BandLimit.ReverbLevel) / 100f * 3f;
        if (wet != 0 && reverbWet == 0) {
            reverbs[0].clear();
            reverbs[1].clear();
        }
        reverbWet = wet;
        reverbSpread = level(BandLimit.ReverbSpread) / 100f;
        pan = level(BandLimit.Pan);
        gain = (float) Math.pow(10, level(BandLimit.Gain) / 20.0);
    }

    /**
     * The gain a band acts with: its own while enabled, else none. ReverbSpread, which does nothing alone, then
     * keeps its default.
     */
    private float level(BandLimit band) {
        if (enabled[band.index]) return gains[band.index];
        return band == BandLimit.ReverbSpread ? band.defaultGain : 0;
    }

    private void design(int slot, int type, double frequency, double db) {
        for (int c = 0; c < 2; c++) {
            Biquad filter = filters[c][slot];
            if (db == 0) {
                filter.active = false;
                continue;
            }
            if (!filter.active) filter.z1 = filter.z2 = 0;
            filter.set(type, sampleRate, Math.min(frequency, sampleRate * 0.45), db);
            filter.active = true;
        }
    }

    /**
     * One RBJ-cookbook biquad (transposed direct form II).
     */
    private static class Biquad {
        static final int PEAK = 0, LOW_SHELF = 1, HIGH_SHELF = 2;
        // one-octave bands
        static final double Q = 1.41;

        boolean active;
        double b0, b1, b2, a1, a2, z1, z2;

        void set(int type, double fs, double f, double db) {
            double a = Math.pow(10, db / 40), w = 2 * Math.PI * f / fs, cos = Math.cos(w), sin = Math.sin(w);
            double a0;
            if (type == PEAK) {
                double alpha = sin / (2 * Q);
                b0 = 1 + alpha * a;
                b1 = -2 * cos;
                b2 = 1 - alpha * a;
                a0 = 1 + alpha / a;
                a1 = -2 * cos;
                a2 = 1 - alpha / a;
            } else {
                // shelf slope 1
                double beta = Math.sqrt(2 * a) * sin;
                double sign = type == LOW_SHELF ? 1 : -1;
                b0 = a * ((a + 1) - sign * (a - 1) * cos + beta);
                b1 = sign * 2 * a * ((a - 1) - sign * (a + 1) * cos);
                b2 = a * ((a + 1) - sign * (a - 1) * cos - beta);
                a0 = (a + 1) + sign * (a - 1) * cos + beta;
                a1 = -sign * 2 * ((a - 1) + sign * (a + 1) * cos);
                a2 = (a + 1) + sign * (a - 1) * cos - beta;
            }
            b0 /= a0;
            b1 /= a0;
            b2 /= a0;
            a1 /= a0;
            a2 /= a0;
        }

        double run(double x) {
            double y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            return y;
        }
    }

    /**
     * One channel of a small Freeverb: four damped combs in parallel, then two allpasses. Delay lengths are
     * Freeverb's at 44.1 kHz, scaled to the sample rate; the right channel's are 23 samples longer.
     */
    private static class Reverb {
        private static final int[] COMBS = {1116, 1188, 1277, 1356};
        private static final int[] ALLPASSES = {556, 441};
        private static final double FEEDBACK = 0.84, DAMP = 0.2;

        private final double[][] combs = new double[COMBS.length][];
        private final double[][] allpasses = new double[ALLPASSES.length][];
        private final int[] combPos = new int[COMBS.length], allpassPos = new int[ALLPASSES.length];
        private final double[] combStore = new double[COMBS.length];

        Reverb(int sampleRate, int offset) {
            double scale = sampleRate / 44100.0;
            for (int i = 0; i < COMBS.length; i++)
                combs[i] = new double[Math.max(1, (int) ((COMBS[i] + offset) * scale))];
            for (int i = 0; i < ALLPASSES.length; i++)
                allpasses[i] = new double[Math.max(1, (int) ((ALLPASSES[i] + offset) * scale))];
        }

        void clear() {
            for (int i = 0; i < combs.length; i++) {
                Arrays.fill(combs[i], 0);
                combStore[i] = 0;
            }
            for (double[] allpass : allpasses)
                Arrays.fill(allpass, 0);
        }

        double run(double in) {
            double out = 0;
            for (int i = 0; i < combs.length; i++) {
                double y = combs[i][combPos[i]];
                combStore[i] = y * (1 - DAMP) + combStore[i] * DAMP;
                combs[i][combPos[i]] = in + combStore[i] * FEEDBACK;
                if (++combPos[i] >= combs[i].length) combPos[i] = 0;
                out += y;
            }
            for (int i = 0; i < allpasses.length; i++) {
                double buffered = allpasses[i][allpassPos[i]];
                allpasses[i][allpassPos[i]] = out + buffered * 0.5;
                if (++allpassPos[i] >= allpasses[i].length) allpassPos[i] = 0;
                out = buffered - out;
            }
            return out;
        }
    }
}
