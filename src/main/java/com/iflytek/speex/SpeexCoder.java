/*
 * Speex-backed coder. The constructor parses key-value params, loads the native library named by
 * lib_name and instantiates the codec class registered under lib. Encode and decode each keep
 * separate state: they initialise it on their first chunk using the configured mode, pass each
 * chunk through process, and finish the session on the chunk flagged isLast. Every call
 * synchronizes on the shared static lock. Each direction reuses a single CoderResult, so the next
 * call in that direction overwrites a returned result.
 */
package com.iflytek.speex;

import android.text.TextUtils;

import com.iflytek.keyvalue.KeyValueConfig;
import com.iflytek.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class SpeexCoder extends AudioCoder {
    /**
     * Maps a lib key to its codec class; the static block at the end of the class fills it with
     * the single "speex" entry.
     */
    private static final Map<String, Class<?>> CODECS = new HashMap<>();
    private Codec codec = null;
    private KeyValueConfig config = new KeyValueConfig();
    /**
     * Passed to every codec encode call; it stays 0 unless the "level" key is set, and the default
     * params set it to 7.
     */
    private short level = 0;
    private boolean encoderReady = false;
    private Codec.CodecState encoderState = new Codec.CodecState();
    /**
     * Staging copy of the input chunk; process rejects chunks longer than this 32768-byte array.
     */
    private byte[] encodeBuffer = new byte[32768];
    private AudioCoder.CoderResult encodeResult = new AudioCoder.CoderResult();
    private boolean decoderReady = false;
    private Codec.CodecState decoderState = new Codec.CodecState();
    private byte[] decodeBuffer = new byte[32768];
    private AudioCoder.CoderResult decodeResult = new AudioCoder.CoderResult();

    public SpeexCoder(String params) {
        super(params);
        this.config.reset(params);
        // Null when the native library fails to load or lib has no registered class; create then
        // discards the coder.
        this.codec = findCodec(this.config.getOrDefault("lib", "speex"), this.config.get("lib_name"));
        this.level = (short) this.config.getInt("level", this.level);
    }

    public static AudioCoder createDefault() {
        return create(defaultParams());
    }

    private static String defaultParams() {
        KeyValueConfig params = new KeyValueConfig();
        params.put("lib", "speex");
        params.put("mode", "1");
        params.put("level", "7");
        params.put("lib_name", "speex");
        return params.toString();
    }

    public static AudioCoder create(String params) {
        Logger.debug("AudioCoder", "Create coder enter,  param: " + params);
        SpeexCoder coder;
        synchronized (lock) {
            coder = new SpeexCoder(params);
            // Without a loaded codec the coder is unusable
            if (coder.codec == null) {
                coder = null;
            }
        }
        Logger.debug("AudioCoder", "Create coder leave.");
        return coder;
    }

    @Override
    public AudioCoder.CoderResult encode(byte[] audioData, int off, int len, boolean isLast) {
        Logger.debug("AudioCoder", "Encode enter, buffer: " + audioData + ", offset: " + off + ", length: " + len + ", iaLast: " + isLast);
        synchronized (lock) {
            try {
                if (!this.encoderReady && this.codec != null) {
                    // Falls back to 0 when "mode" is absent; the default params supply 1.
                    short mode = (short) this.config.getInt("mode", 0);
                    this.encodeResult.status = this.codec.initEncoder(this.encoderState, mode);
                    Logger.debug("AudioCoder", "encode init ret:" + this.encoderState.returnCode);
                    // Readiness follows the state's returnCode, not the status returned by
                    // initEncoder. On failure the chunk is skipped and initialisation is retried
                    // on the next call.
                    this.encoderReady = this.encoderState.returnCode == 0;
                }

                if (this.encoderReady) {
                    this.process(audioData, off, len, isLast, true);
                }

                // The last chunk closes the encoder session
                if (isLast && this.codec != null && this.encoderReady) {
                    // Runs after process so the final chunk is encoded before the session closes;
                    // the next encode call starts a new session.
                    this.codec.finishEncoder(this.encoderState);
                    Logger.debug("AudioCoder", "encode fini ret:" + this.encoderState.returnCode);
                    this.encoderReady = false;
                }
            } catch (Exception e) {
                // The exception is swallowed and the caller gets encodeResult in whatever state it
                // reached.
                Logger.error("AudioCoder", "speex code failed");
            }
        }

        Logger.debug("AudioCoder", "Encode leave encode buffer is: " + this.encodeResult.data);
        return this.encodeResult;
    }

    @Override
    public AudioCoder.CoderResult decode(byte[] audioData, int off, int len, boolean isLast) {
        Logger.debug("AudioCoder", "Decode enter, buffer: " + audioData + ", offset: " + off + ", length: " + len + ", iaLast: " + isLast);
        synchronized (lock) {
            // Unlike encode there is no try/catch here, so exceptions from init or finish
            // propagate to the caller.
            if (!this.decoderReady && this.codec != null) {
                short mode = (short) this.config.getInt("mode", 0);
                this.decodeResult.status = this.codec.initDecoder(this.decoderState, mode);
                Logger.debug("AudioCoder", "decode init ret:" + this.decoderState.returnCode);
                this.decoderReady = this.decoderState.returnCode == 0;
            }

            if (this.decoderReady) {
                this.process(audioData, off, len, isLast, false);
            }

            // The last chunk closes the decoder session
            if (isLast && this.codec != null && this.decoderReady) {
                this.codec.finishDecoder(this.decoderState);
                Logger.debug("AudioCoder", "decode fini ret:" + this.decoderState.returnCode);
                this.decoderReady = false;
            }
        }

        Logger.debug("AudioCoder", "Decode leave");
        return this.decodeResult;
    }

    @Override
    public boolean destroy() {
        Logger.debug("AudioCoder", "Destroy coder enter");
        synchronized (lock) {
            if (this.codec != null) {
                if (this.encoderReady) {
                    this.codec.finishEncoder(this.encoderState);
                }

                if (this.decoderReady) {
                    this.codec.finishDecoder(this.decoderState);
                }

                // With codec null, later encode/decode calls skip initialisation and process is
                // never reached.
                this.codec = null;
            }

            // Clears the shared instance so the next getInstance builds a fresh coder.
            instance = null;
        }

        Logger.debug("AudioCoder", "Destroy coder leave");
        return true;
    }

    private static Codec findCodec(String lib, String libName) {
        // The library is loaded first; if that fails, no class is instantiated.
        return loadLibrary(libName) ? instantiate(CODECS.get(lib)) : null;
    }

    private static Codec instantiate(Class<?> codecClass) {
        Codec result = null;

        try {
            if (codecClass != null) {
                // Requires a public no-arg constructor; any reflection failure is logged and null
                // is returned.
                Object created = codecClass.getConstructor().newInstance();
                if (created != null && created instanceof Codec) {
                    result = (Codec) created;
                }
            } else {
                Logger.error("AudioCoder", "create Codec cls is null !");
            }
        } catch (Exception e) {
            Logger.error("AudioCoder", e.getLocalizedMessage());
        }

        return result;
    }

    private static boolean loadLibrary(String libName) {
        // An empty or null name skips loading and still counts as success.
        if (!TextUtils.isEmpty(libName)) {
            try {
                Logger.debug("AudioCoder", "loadLibrary :" + libName);
                System.loadLibrary(libName);
            } catch (Exception | LinkageError e) {
                Logger.error("AudioCoder", "Load library failed.");
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private static final void clearResult(AudioCoder.CoderResult result) {
        result.data = null;
        result.status = 0;
        result.length = 0;
        result.offset = 0;
    }

    // Runs one chunk through the codec; status 0 = ok, 1 = invalid input, 2 = no codec
    private void process(byte[] buffer, int offset, int length, boolean isLast, boolean isEncode) {
        // Constructed anew for every chunk, with 4194304 as its size argument.
        Codec.BitBuffer output = new Codec.BitBuffer(4194304);
        AudioCoder.CoderResult result = isEncode ? this.encodeResult : this.decodeResult;
        byte[] input = isEncode ? this.encodeBuffer : this.decodeBuffer;
        Codec.CodecState state = isEncode ? this.encoderState : this.decoderState;
        output.reset();
        // Clearing means the result reflects only this chunk, which overwrites any init status
        // stored earlier.
        clearResult(result);
        Logger.debug("AudioCoder", "code ,buffer is: " + buffer + " ,length is: " + length + " ,offset is: " + offset + " ,buffer.length : " + (buffer == null ? 0 : buffer.length));
        if (this.codec == null) {
            Logger.error("AudioCoder", "code error: codec is null!");
            result.status = 2;
        } else if (buffer != null && length > 0 && this.encodeBuffer.length >= length && offset >= 0 && buffer.length - offset >= length) {
            try {
                System.arraycopy(buffer, offset, input, 0, length);
                Logger.debug("AudioCoder", "audioData buffer=" + output.data + ", len=" + output.data.length + ", mLevel=" + this.level);
                if (isEncode) {
                    result.status = this.codec.encode(state, input, length, output, this.level);
                } else {
                    result.status = this.codec.decode(state, input, length, output);
                }

                // Data and length are filled only on success; on a nonzero status result.data
                // stays null.
                if (result.status == 0) {
                    result.data = output.data;
                    result.length = output.length;
                }
            } catch (Exception e) {
                // On an exception, status keeps whatever the codec call set (or 0 if it never
                // returned) and data stays null.
                Logger.error("AudioCoder", "speex code error:" + result.status + " ," + e);
            }
        } else if (isLast) {
            // An empty or invalid final chunk is not an error, so the session can still be
            // finished cleanly.
            result.status = 0;
        } else {
            result.status = 1;
        }

    }

    static {
        CODECS.put("speex", SpeexCodec.class);
    }
}
