package com.brirato.niceeyeslivk.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Encodes the processed live frames to H.264 and writes them into an MP4 file. The frames are
 * given as raw YUV 4:2:0 in colorFormat, which the native code writes.
 */
public class VideoEncoder
{
	private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
	private static final long TIMEOUT_US = 10000;

	/**
	 * The MediaCodecInfo.CodecCapabilities color format the encoder takes its frames in.
	 */
	public int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

	private MediaCodec codec;
	private MediaMuxer muxer;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private int track;
	private boolean muxerStarted;
	private long firstNanos = -1;
	private long lastPtsUs;

	/**
	 * Returns 0 when ready, 1 when there is no encoder, 2 when the encoder takes neither planar
	 * nor semi-planar YUV, 3 when it can't be started, 4 when the output file can't be opened.
	 */
	public int prepare(int width, int height, String path)
	{
		stop();
		try
		{
			codec = MediaCodec.createEncoderByType(MIME);
		}
		catch (Exception e)
		{
			return 1;
		}

		int[] formats = null;
		try
		{
			formats = codec.getCodecInfo().getCapabilitiesForType(MIME).colorFormats;
		}
		catch (RuntimeException e)
		{
			// no codec list to read (host tests): the semi-planar default is kept
		}
		if (formats != null)
		{
			colorFormat = -1;
			for (int f : formats)
			{
				if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
				{
					colorFormat = f;
					break;
				}
			}
			if (colorFormat == -1)
			{
				stop();
				return 2;
			}
		}

		MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		try
		{
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
		}
		catch (RuntimeException e)
		{
			stop();
			return 3;
		}

		try
		{
			muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		}
		catch (Exception e)
		{
			stop();
			return 4;
		}
		return 0;
	}

	/**
	 * Queues one frame (w*h*3/2 bytes in colorFormat) taken at nanos (System.nanoTime) and writes
	 * whatever the encoder has ready. A frame is dropped when the encoder has no free input buffer.
	 */
	public void encodeFrame(byte[] data, long nanos)
	{
		if (codec == null || data == null)
			return;
		if (firstNanos < 0)
			firstNanos = nanos;
		lastPtsUs = (nanos - firstNanos) / 1000;
		int index = codec.dequeueInputBuffer(TIMEOUT_US);
		if (index >= 0)
		{
			ByteBuffer buffer = codec.getInputBuffer(index);
			buffer.clear();
			int size = Math.min(data.length, buffer.remaining());
			buffer.put(data, 0, size);
			codec.queueInputBuffer(index, 0, size, lastPtsUs, 0);
		}
		drain(false);
	}

	/**
	 * Ends the stream, writes the rest and closes the file. Safe to call when not prepared.
	 */
	public void stop()
	{
		if (codec != null)
		{
			try
			{
				int index = codec.dequeueInputBuffer(TIMEOUT_US);
				if (index >= 0)
				{
					codec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					drain(true);
				}
				codec.stop();
			}
			catch (RuntimeException e)
			{
				// the codec was not started, or failed: it is released all the same
			}
			codec.release();
			codec = null;
		}
		if (muxer != null)
		{
			try
			{
				if (muxerStarted)
					muxer.stop();
			}
			catch (RuntimeException e)
			{
				// a muxer with no samples can't be stopped: the file is then empty
			}
			muxer.release();
			muxer = null;
		}
		muxerStarted = false;
		firstNanos = -1;
		lastPtsUs = 0;
	}

	private void drain(boolean endOfStream)
	{
		int waits = 0;
		while (true)
		{
			int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				// at the end, wait up to about a second for the end-of-stream buffer
				if (!endOfStream || ++waits > 100)
					return;
			}
			else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				if (muxer == null || muxerStarted)
					continue;
				track = muxer.addTrack(codec.getOutputFormat());
				muxer.start();
				muxerStarted = true;
			}
			else if (index >= 0)
			{
				// codec config data is already in the output format given to the muxer
				if (muxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
				{
					ByteBuffer buffer = codec.getOutputBuffer(index);
					buffer.position(info.offset);
					buffer.limit(info.offset + info.size);
					muxer.writeSampleData(track, buffer, info);
				}
				codec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					return;
			}
		}
	}
}
