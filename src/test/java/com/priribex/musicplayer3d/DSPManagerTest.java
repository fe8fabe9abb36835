package com.priribex.musicplayer3d;

import static org.junit.Assert.*;

import com.priribex.musicplayer3d.DSPManager.BandLimit;
import com.priribex.musicplayer3d.UI.PanelSoundEffects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DSPManager as Engine creates and feeds it: interleaved 16-bit stereo at 44.1 kHz. */
@RunWith(RobolectricTestRunner.class)
public class DSPManagerTest {
    static final int FS = 44100;
    final List<List<Object>> heard = new ArrayList<>();
    DSPManager dsp;

    @Before
    public void setUp() {
        // SoundPresetStore finds its folder through the running AppService; the store is a singleton that
        // outlives each test's app, so it is pointed at this one's folder as its constructor would
        Robolectric.buildService(AppService.class).create();
        SoundPresetStore.getInstance().directory = SoundPresetStore.getEffectsDirectory();
        dsp = newDsp((String) Preferences.PrefKey.LastSelectedPresetName.defaultValue);
    }

    /** As Engine: its listener, then configure with the last selected preset when a track opens. */
    DSPManager newDsp(String presetName) {
        DSPManager d = new DSPManager((Engine.EngineListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Engine.EngineListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onEffectChanged")) heard.add(Arrays.asList(a));
                    return null;
                }));
        d.configure(FS, "0", "0", presetName, Engine.class);
        return d;
    }

    static short[] sine(double f, double amp, int frames, double phaseR) {
        short[] p = new short[frames * 2];
        for (int i = 0; i < frames; i++) {
            p[2 * i] = (short) Math.round(amp * Math.sin(2 * Math.PI * f * i / FS));
            p[2 * i + 1] = (short) Math.round(amp * Math.sin(2 * Math.PI * f * i / FS + phaseR));
        }
        return p;
    }

    /** RMS of one channel over the second half (filters settled). */
    static double rms(short[] p, int ch) {
        double s = 0;
        int n = 0;
        for (int i = p.length / 2 + ch; i < p.length; i += 2, n++) s += (double) p[i] * p[i];
        return Math.sqrt(s / n);
    }

    double gainAt(double f, int ch) {
        short[] in = sine(f, 3000, FS / 2, 0);
        return rms(dsp.process(in.clone(), 2), ch) / rms(in, ch);
    }

    void set(BandLimit band, float gain) {
        dsp.setEnabled(band.index, true, getClass());
        dsp.setGain(band.index, gain, getClass());
    }

    @Test
    public void eqBandActsAtItsFrequencyAndDisabledBandsPassUnchanged() {
        short[] in = sine(440, 20000, 4096, 1);
        assertArrayEquals(in, dsp.process(in.clone(), 2));

        set(BandLimit.EqFre_1000Hz, 12);
        assertEquals(Math.pow(10, 12 / 20.0), gainAt(1000, 0), 0.1);
        assertEquals(1.0, gainAt(8000, 0), 0.1);
        assertEquals(1.0, gainAt(125, 1), 0.1);
        set(BandLimit.EqFre_1000Hz, -12);
        assertEquals(Math.pow(10, -12 / 20.0), gainAt(1000, 1), 0.03);
        set(BandLimit.EqFre_1000Hz, 0);
        set(BandLimit.EqFre_16000Hz, 12);
        assertTrue(gainAt(16000, 0) > 3.5 && gainAt(1000, 0) < 1.05);

        // every band at its maximum but switched off: the samples pass bit for bit
        for (BandLimit b : BandLimit.values()) {
            set(b, b.maxValue);
            dsp.setEnabled(b.index, false, getClass());
        }
        assertArrayEquals(in, dsp.process(in.clone(), 2));
    }

    @Test
    public void effectsChangeThePcmTheWayTheyShould() {
        set(BandLimit.Gain, 6);
        assertEquals(2.0, gainAt(500, 0), 0.01);
        set(BandLimit.Gain, 0);

        set(BandLimit.Pan, 0.5f); // panner's +50 %: towards the right
        assertEquals(0.5, gainAt(500, 0), 0.01);
        assertEquals(1.0, gainAt(500, 1), 0.001);
        set(BandLimit.Pan, -1f);
        assertEquals(0.0, gainAt(500, 1), 0.001);
        set(BandLimit.Pan, 0);

        set(BandLimit.BassBoost, 1000);
        assertTrue(gainAt(50, 0) > 3.5);
        assertEquals(1.0, gainAt(8000, 0), 0.05);
        set(BandLimit.BassBoost, 0);
        set(BandLimit.TrebleBoost, 1000);
        assertTrue(gainAt(14000, 0) > 3.5);
        assertEquals(1.0, gainAt(60, 0), 0.05);
        set(BandLimit.TrebleBoost, 0);

        // Virtual 3D widens: the difference between channels grows, their sum stays
        short[] in = sine(700, 5000, 8192, 1.0);
        set(BandLimit.Virtual3D, 100);
        short[] out = dsp.process(in.clone(), 2);
        double diffIn = 0, diffOut = 0, sumErr = 0;
        for (int i = 0; i < in.length; i += 2) {
            diffIn += Math.abs(in[i] - in[i + 1]);
            diffOut += Math.abs(out[i] - out[i + 1]);
            sumErr = Math.max(sumErr, Math.abs((in[i] + in[i + 1]) - (out[i] + out[i + 1])));
        }
        assertTrue(diffOut > 2.5 * diffIn);
        assertTrue(sumErr <= 2);
        dsp.setEnabled(BandLimit.Virtual3D.index, false, getClass());

        // reverb: an impulse leaves a tail on both channels
        set(BandLimit.ReverbLevel, 100);
        short[] impulse = new short[FS * 2];
        impulse[0] = impulse[1] = 20000;
        short[] tail = dsp.process(impulse, 2);
        int[] late = new int[2];
        for (int i = FS / 10 * 2; i < tail.length; i++) late[i % 2] = Math.max(late[i % 2], Math.abs(tail[i]));
        assertTrue(late[0] > 10 && late[1] > 10);
    }

    @Test
    public void clippingClampsWithoutWrapAround() {
        set(BandLimit.Gain, 12);
        short[] out = dsp.process(new short[]{20000, -20000, 5000, -5000}, 2);
        assertArrayEquals(new short[]{Short.MAX_VALUE, Short.MIN_VALUE, (short) Math.round(5000 * Math.pow(10, 0.6)),
                (short) -Math.round(5000 * Math.pow(10, 0.6))}, out);

        // everything up on a full-scale tone: still clamped, the sign follows the input
        for (BandLimit b : BandLimit.values()) if (b != BandLimit.Pan) set(b, b.maxValue);
        dsp.setEnabled(BandLimit.ReverbLevel.index, false, getClass());
        short[] in = sine(1000, 32767, FS / 4, 0);
        out = dsp.process(in.clone(), 2);
        for (int i = in.length / 2; i < in.length; i++)
            if (Math.abs(in[i]) > 16000) assertEquals(i + ": " + in[i] + " -> " + out[i], in[i] > 0, out[i] > 0);
    }

    @Test
    public void normaliserScalesTheTrackPeakToHalfOfFullScale() {
        // NormalizerThread: peak of the decoded samples (or of a bucket), then applyNormalizedValue
        short[] in = sine(500, 8000, FS / 2, 0);
        in[3] = Short.MIN_VALUE;
        assertEquals(Short.MAX_VALUE, dsp.getMaxSampleValue(in, 0, in.length));
        assertEquals(8000, dsp.getMaxSampleValue(in, 4, in.length - 4));
        assertEquals(0, dsp.getMaxSampleValue(in, 0, 0));

        dsp.applyNormalizedValue(dsp.getMaxSampleValue(in, 4, in.length - 4));
        short[] out = dsp.process(sine(500, 8000, FS / 2, 0), 2);
        assertEquals(Short.MAX_VALUE / 2, dsp.getMaxSampleValue(out, out.length / 2, out.length / 2), 150);
        // nothing decoded (the thread's initial Short.MIN_VALUE) means no scaling
        dsp.applyNormalizedValue(Short.MIN_VALUE);
        dsp.process(new short[FS * 2], 2);
        short[] after = sine(500, 8000, 1000, 0), afterOut = dsp.process(after.clone(), 2);
        for (int i = 0; i < after.length; i++) assertEquals(after[i], afterOut[i], 1f);
    }

    @Test
    public void aBoostedBandOnAFullScaleToneAfterAQuietTrackDoesNotClip() {
        // a quiet track plays normalised, as Engine opens it and the normalizer then gives its peak
        dsp.resetNormalizedValue();
        dsp.applyNormalizedValue((short) 2000);
        dsp.process(sine(1000, 2000, FS, 0), 2);
        // the next track, a full-scale tone with its EQ band boosted: from its first sample (before the normalizer
        // has its peak) to when it has it
        set(BandLimit.EqFre_1000Hz, 5);
        dsp.resetNormalizedValue();
        short[] in = sine(1000, Short.MAX_VALUE, FS, 0), out = dsp.process(in.clone(), 2);
        dsp.applyNormalizedValue(dsp.getMaxSampleValue(in, 0, in.length));
        short[] later = dsp.process(in.clone(), 2);
        int clipped = 0;
        for (short[] p : new short[][]{out, later})
            for (short v : p) if (v == Short.MAX_VALUE || v == Short.MIN_VALUE) clipped++;
        assertEquals(0, clipped);
        assertTrue(dsp.getMaxSampleValue(later, 0, later.length) > 25000);
    }

    @Test
    public void presetsSaveLoadAndListenersHearChanges() {
        // the bundled presets are copied into the app's folder on first listing
        List<String> names = Arrays.asList(SoundPresetStore.getInstance().listPresetNames());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Speaker", "Rock 3D")));
        assertTrue(newDsp("Rock 3D").isEnabled(BandLimit.Virtual3D.index));

        // a change is heard as (false, null, band, sender); PanelSoundEffects' sliders 0..10 are the EQ bands and Gain
        heard.clear();
        dsp.setGain(BandLimit.EqFre_250Hz.index, 7, PanelSoundEffects.class);
        dsp.setEnabled(BandLimit.Virtual3D.index, true, Engine.class);
        assertEquals(Arrays.asList(Arrays.asList(false, null, BandLimit.EqFre_250Hz.value, PanelSoundEffects.class),
                Arrays.asList(false, null, BandLimit.Virtual3D.value, Engine.class)), heard);
        for (int i = 0; i <= 10; i++)
            assertTrue(BandLimit.fromIndex(i).name().startsWith("EqFre_") == (i < 10));
        assertSame(BandLimit.Gain, BandLimit.fromIndex(10));

        // save as PanelSoundEffects.syncSettings does, change everything, load back
        SoundPresetStore.EffectBand[] bands = new SoundPresetStore.EffectBand[BandLimit.values().length];
        for (BandLimit b : BandLimit.values()) {
            dsp.setEnabled(b.index, b.index % 3 != 0, getClass());
            dsp.setGain(b.index, b.minValue + (b.maxValue - b.minValue) * (b.index + 1) / 20f, getClass());
            bands[b.index] = new SoundPresetStore.EffectBand(dsp.isEnabled(b.index), dsp.getGain(b.index));
        }
        SoundPresetStore.getInstance().savePreset(bands);
        for (BandLimit b : BandLimit.values()) {
            dsp.setEnabled(b.index, b.index % 3 == 0, getClass());
            dsp.setGain(b.index, b.minValue, getClass());
        }
        heard.clear();
        dsp.loadPreset(SoundPresetStore.customPresetName, true, PanelSoundEffects.class);
        for (BandLimit b : BandLimit.values()) {
            assertEquals(b.name(), bands[b.index].enabled, dsp.isEnabled(b.index));
            assertEquals(b.name(), bands[b.index].gain, dsp.getGain(b.index), 0f);
        }
        assertEquals(Arrays.asList(Arrays.asList(true, "Custom", null, PanelSoundEffects.class)), heard);
        assertEquals("Custom", Preferences.getInstance(CommonUtils.getAppContext())
                .get(Preferences.PrefKey.LastSelectedPresetName, String.class));
        assertTrue(Arrays.asList(SoundPresetStore.getInstance().listPresetNames()).contains("Custom"));

        // a new engine's DSP picks up the last selected preset on configure; a missing preset changes nothing
        DSPManager next = newDsp(Preferences.getInstance(CommonUtils.getAppContext())
                .get(Preferences.PrefKey.LastSelectedPresetName, String.class));
        assertEquals(bands[BandLimit.Pan.index].gain, next.getGain(BandLimit.Pan.index), 0f);
        heard.clear();
        assertFalse(next.applyPreset("No such preset", true, Engine.class));
        assertEquals(bands[BandLimit.Pan.index].gain, next.getGain(BandLimit.Pan.index), 0f);
        assertTrue(heard.isEmpty());
    }
}
