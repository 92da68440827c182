/*
 * Plays a one-second tone pattern through an AudioTrack, records one second through an
 * AudioRecord, and decodes bytes from the recording by timing signal cycles. startGetData stops
 * and joins earlier readers, then starts a GetDataThread whose loop alternates playTone and
 * readFrame. The loop runs until the shared volatile running flag is cleared by relesetDevice,
 * stopMessage or the next startGetData. Each decoded frame whose status byte is not STATUS_FAIL
 * goes to the Handler from setHandler as a MsgGetData, marked STATUS_FAIL when its checksum
 * disagrees. The reader releases both devices itself when its loop ends.
 */
package com.jalnefen.t3_lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class T3Device {

	// path of a recording file (not used)
	private static final String record_filename = Environment.getExternalStorageDirectory().getPath() + "/T3Demo_v1_0_" + Build.BRAND + "_" + Build.DEVICE + "_" + Build.MODEL + ".pcm";

	/**
	 * Created on the first playTone call, used only by the reader thread, and released and nulled
	 * by releaseDevices.
	 */
	private AudioTrack audioTrack = null;
	private AudioRecord audioRecord = null;
	/**
	 * Polled by the reader loop and by every sample-reading and decoding loop, so clearing it also
	 * cuts a pending readFrame short.
	 */
	private volatile boolean running = false;
	private Handler handler;
	

	// message ID
	public static final int MESSAGE_GET_DATA = 0;


	// get data status
	public static final byte STATUS_FAIL = (byte)0xFF;

	
	/**
	 * Eagerly built singleton; all readers share its devices, flag and thread map.
	 */
	private static T3Device instance = new T3Device();
	public static T3Device getInstance() {
		return instance;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Only clears the flag; the reader thread sees it, leaves its loop and releases the devices
	 * itself.
	 */
	public void relesetDevice() {
		running = false;
	}
	
	/**
	 * Next id handed out by the GetDataThread constructor; starts at 1 and only grows.
	 */
	protected static int max_thread_id = 1;

	/**
	 * Live readers by id: added by startGetData before start, removed by the reader when its loop
	 * ends, and joined by the next startGetData.
	 */
	protected Map<Integer, GetDataThread> m_threads = new ConcurrentHashMap<Integer, GetDataThread>();
	
	
	/**
	 * msgId is the reader's thread id, data the 48 payload bytes, status the frame's status byte
	 * or STATUS_FAIL on a checksum mismatch.
	 */
	public class MsgGetData {
		public int msgId;
        public byte data[];
        public byte status;
	}
	
	
	/**
	 * Opens a 44.1 kHz mono 16-bit recorder with twice the minimum buffer and starts it; returns
	 * false only when starting throws IllegalStateException.
	 */
	private boolean startRecording() {// 开始录音流程
		boolean bRet = false;
		int sampleRate = 44100;
		
		final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		int audioRecBufSize = minBufferSize << 1;
		audioRecord = new AudioRecord(AudioSource.DEFAULT, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				audioRecBufSize);

		try {
			audioRecord.startRecording();
			bRet = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	private short[] samples;
	private int samples_count;
	/**
	 * Reads sampleRate*len/52 samples, so 44100 (one second) for the call in readLoop, and looks
	 * for 53 bytes that start with 0x3C and end with 0x03. On success the 52 bytes after the 0x3C
	 * go into frame and it returns true. The window is decoded up to four times, by zero crossings
	 * and then by slope turning points, each starting on either edge direction.
	 */
	private boolean readFrame(int len, byte[] frame, int sampleRate)// 从录音设备读取数据，存放到 byte数组
	{
		samples = new short[sampleRate * len / 52];
		samples_count = samples.length;
		short[] temp = new short[sampleRate * len / 52];
		short[] shortBuffer = samples;
		int readSampleCountTotal = 0;// 录音设备共读到的sample数目
		int readOffset = 0;
		final int shortBufferLen = samples_count;
		
		if (Build.VERSION.SDK_INT < 20) {
			while (readSampleCountTotal < shortBufferLen && running) {
				readSampleCountTotal += audioRecord.read(shortBuffer,
						readSampleCountTotal, shortBufferLen
								- readSampleCountTotal);
			}
		} else if ((Build.VERSION.SDK_INT == 20)
				|| (Build.VERSION.SDK_INT == 21)) {
			while (readSampleCountTotal < shortBufferLen && running) {
				readOffset = readSampleCountTotal / 2;
				readSampleCountTotal += audioRecord.read(shortBuffer,
						readOffset, shortBufferLen
								- readSampleCountTotal);
			}
		} else {
			// Each read lands at index 0 of temp and is copied onto the end of samples.
			int readSampleCount = 0;
			while (readSampleCountTotal < shortBufferLen && running) {
				readSampleCount = audioRecord.read(temp, 0, shortBufferLen
						- readSampleCountTotal);
				for (int i = 0; i < readSampleCount; i++) {
					samples[readSampleCountTotal + i] = temp[i];
				}
				readSampleCountTotal += readSampleCount;
			}
		}
		
		// ---midifilter (in place, each sample averaged with the already filtered previous one)
		for(int p =1 ; p < samples.length;p++)
		{
			// Example: samples 0, 1000, 1000 become 0, 500, 750, which damps single-sample spikes
			// that would add false crossings.
			samples[p] = (short)((samples[p]+samples[p-1])/2);
		}

		// parse the audio sample: first try, zero crossings of the signal
		byte[] arr_opp = new byte[53];
		int j = 0;
		byte sum = 0;
		int tagcount = 0;
		boolean findtag = false;
		boolean length29 = false;
		int shortcount = 0;
		int bit = 0;
		boolean polarity = false;
		boolean expand = false;
		// k = 0 locks onto rising crossings and k = 1 onto falling ones; shortcount measures one
		// full cycle between two crossings of that direction, while crossings the other way only
		// flip polarity.
		for (int k = 0; k < 2; k++) {
			findtag = false;
			boolean even = k % 2 == 0;
			short last = samples[0];
			int i = 0;
			while (i < samples_count && running) {
				short v = samples[i];
			
				if (!findtag) {
					// Locking on also needs a jump of more than 500 between the two samples.
					if (even ? last < 0 && v >= 0 && v - last > 500
							: last > 0 && v <= 0 && last - v > 500) {
						findtag = true;
						polarity = even ? false : true;
						j = 0;
						expand = false;
						length29 = false;
						shortcount = 0;
						tagcount = 0;
						bit = 0;
					}
				} else {
					shortcount++;
					if (!expand) {
						boolean swapOrNot = false;
						if (polarity ? last < 0 && v >= 0 : last > 0
								&& v <= 0) {
							swapOrNot = true;
						}
						if (swapOrNot) {
							if (polarity == even) {
								// Cycles under 5 samples are ignored without resetting the count,
								// 5 to 24 count as preamble, 25 or more restart the search; eight
								// preamble cycles arm the sync stage.
								if (shortcount >= 5) {
									if (shortcount < 25) {
										tagcount++;
										if (tagcount >= 8) {
											expand = true;
											sum = -1;
										}
									} else {
										findtag = false;
									}
									shortcount = 0;
									polarity = !polarity;
								}
							} else {
								polarity = !polarity;
							}
						}
					} else {
						if (!length29) {
							boolean swapOrNot = false;
							if (polarity ? last < 0 && v >= 0
									: last >= 0 && v < 0) {
								swapOrNot = true;
							}
							if (swapOrNot) { // 求波长
								if (polarity == even) {
									// More short cycles are skipped; one of 26 to 75 samples is
									// the sync, longer restarts. The sync also serves as the first
									// byte's lowest bit, a 0, so bit starts at 1 with sum 0 and
									// seven more cycles finish that byte.
									if (shortcount > 75) {
										findtag = false;
									} else if (shortcount > 25) {

										length29 = true;
										bit = 1;
										sum = 0;
										j = 0;
									}
									shortcount = 0;
								}
								polarity = !polarity;
							}
						} else {
							boolean swapOrNot = false;
							if (polarity ? last < 0 && v >= 0
									: last >= 0 && v < 0) {
								swapOrNot = true;
							}

							if (swapOrNot) {
								polarity = !polarity;
								if (polarity != even) {
									// Bits arrive lowest first, shifted in from the top: a cycle
									// of 26 to 75 samples is a 0, one of 5 to 25 a 1. So 0x3C
									// (00111100) arrives as long, long, short, short, short,
									// short, long, long.
									if (shortcount >= 5) {
										if (shortcount <= 75) {
											if (shortcount > 25) {
												sum = (byte) ((sum >> 1) & 0x7F);
											} else {
												sum = (byte) ((sum >> 1) | 0x80);
											}
											shortcount = 0;
											bit++;
											if (bit >= 8) {
												bit = 0;
												// A first byte other than 0x3C drops the search, so
												// a fresh preamble must be found.
												if (j == 0
														&& sum != 0x3C) {
													findtag = false;
												}
												arr_opp[j] = sum;
												sum = 0;
												j++;
												if (j >= arr_opp.length) {
													// Frame gets bytes 1 to 52, so frame[51] is this
													// closing 0x03.
													if (arr_opp[0] == 0x3c && arr_opp[arr_opp.length - 1] == 0x03) {
														for (int jj = 0; jj < arr_opp.length - 1; jj++)
															frame[jj] = arr_opp[jj + 1];
														return true;
													} else {
														findtag = false;
													}
												}
											}
										} else {
											findtag = false;
										}
									}
								}
							}
						}
					}
				}
				i = i + 1;

				last = v;
			}
		}

		// second try: turning points of the signal slope
		byte[] arr_slope = new byte[53];
		j = 0;
		sum = 0;
		tagcount = 0;
		length29 = false;
		shortcount = 0;
		bit = 0;
		polarity = false;
		expand = false;
		for (int k = 0; k < 2; k++) {
			findtag = false;
			boolean even = k % 2 == 0;
			for (int i = 1; i < samples_count - 1 && running; i++) {
				short slope = (short) (samples[i] - samples[i - 1]);
				short nextSlope = (short) (samples[i + 1] - samples[i]);

				if (!findtag) {
					if (even ? slope >= 0 && nextSlope < 0
							: slope < 0 && nextSlope >= 0) {
						findtag = true;
						polarity = even ? false : true;
						j = 0;
						expand = false;
						length29 = false;
						shortcount = 0;
						tagcount = 0;
						bit = 0;
					}
				} else {
					shortcount++;
					boolean swapOrNot = false;
					if (polarity ? slope >= 0 && nextSlope < 0
							: slope < 0 && nextSlope >= 0) {
						swapOrNot = true;
					}
					if (!expand) {
						if (swapOrNot) {
							if (polarity == even) {
								// Unlike the first pass, a too-short cycle here also skips the
								// polarity flip.
								if (shortcount < 5) {
									continue;
								}
								if (shortcount < 25) {
									tagcount++;
									if (tagcount >= 8) {
										expand = true;
										sum = -1;
									}
								} else {
									findtag = false;
								}
								shortcount = 0;
							}
							polarity = !polarity;
						}
					} else if (!length29) {
						if (swapOrNot) {
							if (polarity == even) {
								if (shortcount > 75) {
									findtag = false;
								} else if (shortcount > 25) {
									length29 = true;
									bit = 1;
									sum = 0;
									j = 0;
								}
								shortcount = 0;
							}
							polarity = !polarity;
						}
					} else {
						if (swapOrNot) {
							polarity = !polarity;
							if (polarity != even && shortcount >= 5) {
								if (shortcount <= 75) {
									if (shortcount > 25) {
										sum = (byte) ((sum >> 1) & 0x7F);
									} else {
										sum = (byte) ((sum >> 1) | 0x80);
									}
									shortcount = 0;
									bit++;
									if (bit < 8) {
										continue;
									}
									bit = 0;
									if (j == 0 && sum != 0x3C) {
										findtag = false;
									}
									arr_slope[j] = sum;
									sum = 0;
									j++;
									if (j < arr_slope.length) {
										continue;
									}
									if (arr_slope[0] == 0x3c && arr_slope[arr_slope.length - 1] == 0x03) {
										for (int jj = 0; jj < arr_slope.length - 1; jj++)
											frame[jj] = arr_slope[jj + 1];
										return true;
									}
								}
								// Reached for a cycle over 75 samples, or for 53 bytes without
								// both end markers.
								findtag = false;
							}
						}
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * Stop is retried until the recorder reports stopped, then each device is released and nulled
	 * so the next reader creates fresh ones.
	 */
	private void releaseDevices() {
		if (audioTrack != null) {
			try {
				audioTrack.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			audioTrack.release();
			audioTrack = null;
		}
		if (audioRecord != null) {
			while (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
				try {
					audioRecord.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			audioRecord.release();
			audioRecord = null;
		}
		running = false;
	}
	
	private static short[] toneSamples;
	/**
	 * Builds once 88200 shorts, one stereo second: 4410 frames (0.1 s) of tone from the start and
	 * again from frame 22050 (0.5 s), silence elsewhere, right channel the negated left. Each call
	 * queues the whole buffer on a track created on first use.
	 */
	private boolean playTone()
	{
		if (toneSamples == null) {
			// stereo samples; phase step per frame of a 1 kHz tone at 44.1 kHz
			double step = 0.14247585730565954;
	        short arr2[] = new short[88200];
	        double phase = 0.0;
	        for(int i = 0;i < 8820;)
	        {
	            arr2[i] = (short)(Math.sin(phase) * 32767.0);
	            arr2[i + 1] = (short)-arr2[i];
	            phase += step;
	            i+=2;
	        }
	        phase = 0.0;
	        for(int i = 44100;i < 52920;)
	        {
	            arr2[i] = (short)(Math.sin(phase) * 32767.0);
	            arr2[i + 1] = (short)-arr2[i];
	            phase += step;
	            i+=2;
	        }
			toneSamples=arr2;
		}
		int sampleRate = 44100;
		int bufferSize;
		if (audioTrack == null) {
			final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			// Shorts times two gives bytes: the buffer holds at least the 176400-byte tone.
			if (minBufferSize < (toneSamples.length << 1))
				bufferSize = toneSamples.length << 1;
			else
				bufferSize = minBufferSize;
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					AudioTrack.MODE_STREAM);
			audioTrack.play();
			audioTrack.setStereoVolume(1.0f, 1.0f);
		}
		Log.i("WaveGen", "WaveGen : track.write size = "
				+ audioTrack.write(toneSamples, 0, toneSamples.length));
		return true;
	}

	
	/**
	 * Takes the next id at construction; run waits 10 ms before readLoop, ignoring an interrupt
	 * during that wait.
	 */
	abstract class GetDataThread extends Thread {
		public volatile Integer threadId;

		public GetDataThread() {
			threadId = max_thread_id;
			max_thread_id++;
		}

		@Override
		public void run() {
			try {
				sleep(10);
			} catch (Exception e) {
			}
			readLoop();
		}

		public abstract void readLoop();
	}
	
	/**
	 * Returns the new reader's id, which is also each of its messages' msgId.
	 */
	public int startGetData() {
		// One shared flag stops every reading thread, whatever its id. The readers share the
		// recorder, the track and the flag, so an earlier one is stopped and has let them go
		// before this one starts.
		running = false;
		// Blocks the caller until each earlier reader has released the devices and removed itself.
		for (GetDataThread earlier : m_threads.values()) {
			try {
				earlier.join();
			} catch (InterruptedException e) {
			}
		}
		running = true;

		GetDataThread thread = new GetDataThread() {

			@Override
			public final void readLoop() {
				// A recorder that fails to start (no microphone permission) gives nothing to read.
				if (!startRecording())
					running = false;
		        // Decoded bytes after the 0x3C: 0 to 47 payload, 48 checksum, 49 status, 51 end
		        // marker.
		        byte[] frame = new byte[52];
				while (running) {
					
					playTone();

					boolean suc = readFrame(52, frame, 44100);
					
					
		        	// After a successful readFrame frame[51] is already 0x03, so the status byte
		        	// decides.
		        	if(suc && ((frame[49] != STATUS_FAIL) && (frame[51] == 0x03))) {				
		        		
		        		MsgGetData msg = new MsgGetData();
		        		msg.msgId = threadId;
		        		msg.status = frame[49];
		        		msg.data = new byte[48];
		        		// Byte sum with wraparound: payload bytes 0x80 and 0x90 with the rest zero
		        		// give 0x10, which must equal frame[48].
		        		byte calcsum = 0x00;
		        		for(int i = 0; i < msg.data.length; i++) {
		        			msg.data[i] = frame[i];
		        			calcsum += frame[i];
		        		}
		        		if(calcsum != frame[48])
		        			msg.status = STATUS_FAIL;
		        		

                        Message myMessage = new Message();
                        myMessage.obj = msg;
                        myMessage.what = MESSAGE_GET_DATA;
                        // handler is used without a null check, so setHandler must come before the
                        // first decoded frame.
                        handler.sendMessage(myMessage);
                        
		        	}
				}
				// Runs on this reader thread after the loop, so a later startGetData joining it
				// finds the devices free.
				releaseDevices();
				m_threads.remove(threadId);
			}

		};
		m_threads.put(thread.threadId, thread);

		thread.start();
		return thread.threadId;
	}
	
    /**
     * messageID is not read; whichever reader is running stops.
     */
    public void stopMessage(int messageID)
    {
        running = false;
    }
}
