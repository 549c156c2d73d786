/*
 * Application listener that forwards libGDX lifecycle, render and touch calls to a TornadoScene,
 * plus static helpers that read chunks of the scene.pak asset. Chunk i starts at 30 plus the sizes
 * of chunks 0 to i-1, taken from the chunkSizes table. readChunk reads such a byte range, and
 * openCompressedStream, loadTexture and loadMesh turn it into a gzip stream, a cached Bitmap or a
 * vertex array. Frames are paced by a Timer that setFps fills with a RenderTimerTask, and every
 * create() replaces that Timer. Static state such as timer, slots and loading is shared by all
 * instances.
 */
package wallpaper.core;

import android.app.WallpaperColors;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.zip.GZIPInputStream;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;

import app.tornado.TornadoScene;
import graphics.MeshBuffer;
import graphics.MeshSource;
import platform.AppContext;

public final class WallpaperRenderer implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		ApplicationListener,
		t.TouchListener,
		s.LifecycleListener,
		WallpaperColorSource 
{
	/** The data pack asset that every chunk is read from. */
	private static final String PACK = "scene.pak";

	/**
	 * Count of entries that CpuFileFilter matches under /sys/devices/system/cpu, or 1 if the
	 * listing fails; set once in the static initializer.
	 */
	public static int cpuCount;
	/**
	 * Value from cpu0's cpuinfo_max_freq file, or 0 when it cannot be read or parsed.
	 */
	public static int maxCpuFreq;
	private SharedPreferences preferences;

	/**
	 * Byte length of each chunk in order. A chunk's index in this array is the textureId, meshId
	 * or stream index the loaders take.
	 */
	private static int[] chunkSizes;
	/**
	 * Replaced by each create(), which cancels the old Timer together with its scheduled task.
	 */
	public static Timer timer;
	/**
	 * The single live render task; setFps cancels it before scheduling the next one.
	 */
	private static RenderTimerTask renderTask;
	private static float frameDuration;
	/**
	 * Retry flag shared by the three loaders. Each sets it true before its loop and false after a
	 * successful read.
	 */
	private static boolean loading;
	/**
	 * Number of texture slots, 8, matching the lengths of slotIds and slots.
	 */
	private static int cacheSize;
	private static int[] slotIds;
	private static Bitmap[] slots;
	/**
	 * Scene that receives the forwarded calls. It is null until create(), so every forwarder
	 * checks for null first.
	 */
	private TornadoScene delegate;

	/**
	 * Returns a gzip stream over chunk index, whose bytes are read fully into memory first.
	 * Example: index 2 starts at 30 + 261 + 224 = 515 and is 6171 bytes long. Any exception,
	 * including a bad gzip header, waits 500 ms and tries again with a freshly opened asset
	 * stream. The method returns only once a stream has been built.
	 */
	public static GZIPInputStream openCompressedStream(int index) 
	{
		int offset = 30;
		for (int i = 0; i < index; i++)
			offset += chunkSizes[i];

		int length = chunkSizes[index];
		GZIPInputStream resultStream = null;
		loading = true;
		while(loading) 
		{
			try
			{
				resultStream = new GZIPInputStream(new ByteArrayInputStream(
						readChunk(offset, length, AppContext.files.open(PACK))
				));
				loading = false;
			}
			catch(Exception e) 
			{
				try {
					Thread.sleep(500);
				} catch (InterruptedException ignore) {
				}
				loading = true;
			}
		}

		return resultStream;
	}

	/**
	 * Returns a MeshBuffer over the bitmap for chunk textureId, caching that bitmap in slot
	 * slotIndex. A hit in any slot returns at once and leaves slotIndex untouched. A miss decodes
	 * the chunk, recycles the slot's old bitmap and stores the new one. Example: textureId 3
	 * starts at 30 + 261 + 224 + 6171 = 6686 and is 75195 bytes long. Failed reads or decodes
	 * retry every 200 ms.
	 */
	public static MeshBuffer loadTexture(int textureId, int slotIndex, int bufferIndex)
	{
		MeshBuffer buffer = null;
		// Reuse an already loaded slot holding this chunk
		for(int slot = 0; slot < cacheSize; slot++)
			if (slotIds[slot] == textureId)
				return new MeshBuffer(slots[slot], bufferIndex);

		int offset = 30;
		for(int slot = 0; slot < textureId; slot++)
			offset += chunkSizes[slot];

		int length = chunkSizes[textureId];
		loading = true;
		while(loading) 
		{
			try
			{
				byte[] bytes = readChunk(offset, length, AppContext.files.open(PACK));
				Bitmap texture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

				buffer = new MeshBuffer(texture, bufferIndex);
				// The texture already in slotIndex is recycled before being replaced. slotIndex must
				// be 0..7.
				if(slots[slotIndex] != null)
					slots[slotIndex].recycle();

				// Storing the id next to the bitmap lets a later call with the same textureId be
				// served from this slot, whatever slotIndex it passes.
				slotIds[slotIndex] = textureId;
				slots[slotIndex] = texture;
				loading = false;
			}
			catch(Exception e) 
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException ignore) {}
				loading = true;
			}
		}
		return buffer;
	}

	/**
	 * Reads chunk meshId as a Java-serialized float[] and wraps it in a MeshSource. The vertex
	 * layout depends on the flags: position 3 floats, optional normal 3, texture coordinates 2,
	 * optional weight 1. stride counts floats per vertex; with normals and no weight it is 8, so
	 * 800 floats make 100 vertices.
	 */
	public static MeshSource loadMesh(int meshId, boolean hasNormals, boolean hasWeight) 
	{
		int meshOffset = 30;
		for(int i = 0; i < meshId; i++)
			meshOffset += chunkSizes[i];

		int meshSize = chunkSizes[meshId];
		float[] vertexData = null;
		loading = true;
		while(loading) 
		{
			try
			{
				ObjectInputStream meshInputStream = new ObjectInputStream(
						new ByteArrayInputStream(
								readChunk(meshOffset, meshSize, AppContext.files.open(PACK))
								)
						);
				// A chunk that does not deserialize to a float[] throws inside the try and is
				// retried after 500 ms like any read failure.
				vertexData = (float[]) meshInputStream.readObject();
				meshInputStream.close();
				loading = false;
			}
			catch(Exception e)
			{
				try {
					Thread.sleep(500);
				} catch (InterruptedException ignore) {
				}
				loading = true;
			}
		}

		// Attributes are added in the same order their sizes are added to stride, which keeps the
		// layout and the stride in agreement.
		ArrayList<VertexAttribute> vertexAttributes = new ArrayList<>();
		int stride = 3;
		vertexAttributes.add(new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"));

		if(hasNormals) 
		{
			vertexAttributes.add(new VertexAttribute(VertexAttributes.Usage.Normal, 3, "a_normal"));
			stride = 3 + 3;
		}

		vertexAttributes.add(new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"));
		stride = stride + 2;

		if(hasWeight) 
		{
			vertexAttributes.add(new VertexAttribute(VertexAttributes.Usage.Generic, 1, "a_weight"));
			stride++;
		}

		// Integer division: if the array length is not a multiple of stride, the trailing floats
		// are not counted as a vertex.
		MeshSource mesh = new MeshSource(
				vertexData.length / stride,
				vertexAttributes.toArray(new VertexAttribute[vertexAttributes.size()])
		);

		mesh.setVertices(vertexData);
		return mesh;
	}

	/**
	 * Reads the whole stream line by line with the default charset and rejoins the lines with
	 * line.separator, so every line, including the last, ends with a separator. A read error stops
	 * early and returns the text gathered so far. The stream is closed in every case.
	 */
	public static String readText(GZIPInputStream inputStream)
	{
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line;

		try {
			String lineSeparator = System.getProperty("line.separator");
			while((line = reader.readLine()) != null) 
				builder.append(line + lineSeparator);
		}
		catch(IOException ignore){}
		finally 
		{
			try {
				inputStream.close();
			} catch(IOException ignore){}
		}

		return builder.toString();
	}

	// Retries until the requested range has been skipped to and fully read
	public static byte[] readChunk(int offset, int length, InputStream inputStream) 
	{
		// Filled in place by readFully and returned only after an attempt where the skip reached
		// offset and the read completed.
		byte[] result = new byte[length];
		int skipped;
		boolean retry = true;

		while(retry) 
		{
			try 
			{
				// skipBytes falls short only at the end of the stream, and readFully reads until the
				// whole chunk is in. Closing the wrapper also closes inputStream.
				DataInputStream dataInputStream = new DataInputStream(
						new BufferedInputStream(inputStream)
				);

				// A skip shorter than offset means the bytes would come from the wrong position,
				// so that attempt does not end the loop.
				skipped = dataInputStream.skipBytes(offset);
				dataInputStream.readFully(result, 0, length);
				dataInputStream.close();

				if(skipped == offset)
					retry = false;
			}
			catch(Exception e)
			{
				// Any exception, such as an EOFException from readFully, waits 200 ms and loops
				// again.
				try {
					Thread.sleep(200);
				} catch(InterruptedException ignore){}
			}
		}

		return result;
	}

	public static void setFps(float fps)
	{
		// The timer period is truncated to whole milliseconds: 60 fps gives 16 ms, about 62.5 runs
		// per second. timer must already exist from create().
		frameDuration = 1f / fps;
		// Only one render task runs at a time. The previous task is cancelled first, and purge
		// removes cancelled tasks from the timer's queue.
		if (renderTask != null) 
		{
			renderTask.cancel();
			renderTask = null;
		}
		AppContext.graphics.setContinuousRendering(false);
		renderTask = new RenderTimerTask();
		// The first run has no delay. fps must stay below 1000, because a period that truncates to
		// 0 ms makes scheduleAtFixedRate throw IllegalArgumentException.
		timer.scheduleAtFixedRate(renderTask, 0L, (int)(frameDuration * 1000f));
		timer.purge();
	}

	@Override
	public final void create()
	{
		// The old scene is disposed before a new TornadoScene is built on the same preferences and
		// created.
		AppContext.input.addListener(this);
		AppContext.graphics.setContinuousRendering(false);

		// Cancelling the old Timer drops its render task, so no timed frame requests happen until
		// setFps is called on the new Timer.
		if(timer != null)
			timer.cancel();
		timer = new Timer();
		if(this.delegate != null)
			this.delegate.dispose();
		this.delegate = null;
		this.delegate = new TornadoScene(this.preferences);
		this.delegate.create();
	}

	/**
	 * Returns a fixed three-colour palette on API 27 and later, where this WallpaperColors
	 * constructor exists, and null below that. It prints a line to standard output on every call.
	 */
	@Override
	public final WallpaperColors computeColors()
	{
		System.out.println("-- GET COLORS");
		return Build.VERSION.SDK_INT >= 27
				? new WallpaperColors(
						Color.valueOf(Color.parseColor("#049DD9")),
						Color.valueOf(Color.parseColor("#1B4C8C")),
						Color.valueOf(Color.parseColor("#082640"))
				)
				: null;
	}

	/**
	 * The listener is registered right away, but onSharedPreferenceChanged has an empty body. The
	 * scene is built only in create().
	 */
	public WallpaperRenderer(SharedPreferences sharedPreferences) 
	{
		this.delegate = null;
		this.preferences = sharedPreferences;
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onTouchDown(int x, int y, int pointer, int button) 
	{
		// delegate is read once into a local, so create() replacing it cannot change it between the
		// null check and the call.
		TornadoScene delegate = this.delegate;
		if(delegate != null)
			delegate.onTouchDown(x, y, pointer, button);
	}

	/**
	 * Not forwarded; the scene receives only touch-down and drag.
	 */
	@Override
	public final void onTouchUp()
	{
	}

	@Override
	public final void dispose() 
	{
		// Uses the same local copy as onTouchDown; the reference is kept after disposal.
		TornadoScene delegate = this.delegate;
		if(delegate != null)
			delegate.dispose();
	}

	@Override
	public final void resize(int width, int height) 
	{
		TornadoScene delegate = this.delegate;
		if(delegate != null)
			delegate.resize(width, height);
	}

	@Override
	public final void render()
	{
		TornadoScene delegate = this.delegate;
		if(delegate != null)
			delegate.render();
	}

	@Override
	public final void onDestroy()
	{
	}

	@Override
	public final void onDrag(int x, int y, int pointer) 
	{
		TornadoScene delegate = this.delegate;
		if(delegate != null)
			delegate.onDrag(x, y, pointer);
	}

	@Override
	public final void onShow()
	{
	}

	@Override
	public final void onHide()
	{
	}

	@Override
	public final void onStart()
	{
	}

	@Override
	public final void onRestart()
	{
	}

	@Override
	public final void onStop()
	{
	}

	@Override
	public final void resume() 
	{
		TornadoScene delegate = this.delegate;
		if(delegate != null)
			delegate.resume();
	}

	/**
	 * Changes are not passed on from here; the scene gets the preferences object itself in
	 * create().
	 */
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) 
	{
	}

	@Override
	public final void onPostRender()
	{
	}

	/**
	 * Not forwarded to the scene, unlike resume.
	 */
	@Override
	public final void pause()
	{
	}

	/**
	 * Runs once when the class loads, before any loader or setFps can run. It probes the CPU count
	 * and maximum frequency from sysfs, falling back to 1 and 0. It then sets up the eight empty
	 * texture slots, the chunk size table and the default frame duration.
	 */
	static 
	{
		int cpus = 1;
		int freq = 0;
		try
		{
			// listFiles returns null when the directory cannot be listed; the resulting exception
			// is caught and cpus stays 1.
			cpus = new File("/sys/devices/system/cpu/")
					.listFiles(new CpuFileFilter())
					.length;
		}
		catch(Exception ignore){}

		WallpaperRenderer.cpuCount = cpus;
		try
		{
			// Only the first line is read. A missing file or a non-numeric value leaves freq at 0.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(
									"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"
							)
					),
					20
			);
			String maxFreq = reader.readLine();
			reader.close();
			freq = Integer.parseInt(maxFreq);
		}
		catch(Exception ignore){}

		WallpaperRenderer.maxCpuFreq = freq;
		WallpaperRenderer.cacheSize = 8;
		// Every slot starts at -1, so the lookup in loadTexture misses until a slot has been
		// filled.
		WallpaperRenderer.slotIds = new int[]{-1,-1,-1,-1,-1,-1,-1,-1};
		WallpaperRenderer.slots = new Bitmap[8];
		// Byte lengths of consecutive chunks; the first one starts at offset 30
		int[] chunkSizes = new int[]{
				261,
				224,
				6171,
				75195,
				265, 497, 17523, 72603, 277, 1048, 5283, 14535, 24316,
				11899, 13026, 11131, 10852, 12864, 11256, 20187, 13150, 12863, 16482, 15716, 16450, 16056, 16317, 15471,
				63737, 62724, 61843, 59067, 64257, 63953, 62694, 63937, 62915,
				165184, 125149, 134210, 141116, 124619, 140377, 156266, 115940, 157501, 160107, 176733, 117025, 181090, 179533, 168008, 143021, 155423, 43088,
				26567, 58487, 50549, 43813, 8620, 11734, 11549, 11091, 232, 225, 251, 236,
				184860,
				9627
		};
		WallpaperRenderer.chunkSizes = chunkSizes;
		WallpaperRenderer.timer = null;
		WallpaperRenderer.renderTask = null;
		// Equals 1/60, the same value setFps(60) would store, and stays in place until setFps is
		// first called.
		WallpaperRenderer.frameDuration = 0.016666668f;
	}
}
