// Stand-in for the soundbank library's SF2 reader: a RIFF "sfbk" file read into presets
// (SF2Instrument), preset zones (SF2InstrumentRegion), instruments (SF2Layer), instrument zones
// (SF2LayerRegion) and samples (SF2Sample). Reads INFO (its ifil
// version), sdta/smpl (16-bit sample data) and pdta phdr/pbag/pgen/inst/ibag/igen/shdr.
package cn.sherlock.com.sun.media.sound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SF2Soundbank {
	private static final int GEN_INSTRUMENT = 41, GEN_SAMPLE_ID = 53;

	private final SF2Instrument[] presets;
	private final SF2Layer[] instruments;
	private final SF2Sample[] samples;

	/**
	 * Reads the whole file into memory first, whereas the library's File constructor leaves sample
	 * data in the file and reads it only when a sample's data is loaded.
	 */
	public SF2Soundbank(File file) throws IOException {
		this(readFile(file));
	}

	public SF2Soundbank(InputStream stream) throws IOException {
		this(readAll(stream));
	}

	private SF2Soundbank(byte[] data) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (data.length < 12 || !tag(buf, 0).equals("RIFF") || !tag(buf, 8).equals("sfbk"))
			throw new IOException("not an SF2 file (no RIFF sfbk header)");
		int end = (int) Math.min(data.length, 8 + (buf.getInt(4) & 0xffffffffL));
		Map<String, ByteBuffer> chunks = new HashMap<String, ByteBuffer>();
		for (int pos = 12; pos + 8 <= end; ) {
			int size = chunkSize(buf, pos, end);
			if (tag(buf, pos).equals("LIST")) {
				String list = tag(buf, pos + 8);
				for (int sub = pos + 12; sub + 8 <= pos + 8 + size; ) {
					int subSize = chunkSize(buf, sub, pos + 8 + size);
					chunks.put(list + "/" + tag(buf, sub), slice(buf, sub + 8, subSize));
					sub += 8 + subSize + (subSize & 1);
				}
			}
			pos += 8 + size + (size & 1);
		}
		ByteBuffer ifil = chunks.get("INFO/ifil");
		if (ifil != null && ifil.remaining() >= 4 && ifil.getShort(0) > 2)
			throw new IOException("unsupported SF2 version " + ifil.getShort(0) + " (compressed samples)");
		String[] needed = {"phdr", "pbag", "pgen", "inst", "ibag", "igen", "shdr"};
		for (String n : needed)
			if (!chunks.containsKey("pdta/" + n)) throw new IOException("not an SF2 file: no pdta " + n);
		ByteBuffer smpl = chunks.get("sdta/smpl");
		if (smpl == null) smpl = ByteBuffer.allocate(0);

		// samples (shdr, 46 bytes each; the last one is the terminal EOS record)
		ByteBuffer shdr = chunks.get("pdta/shdr");
		samples = new SF2Sample[Math.max(0, shdr.remaining() / 46 - 1)];
		for (int i = 0; i < samples.length; i++) {
			int p = i * 46;
			long start = shdr.getInt(p + 20) & 0xffffffffL, stop = shdr.getInt(p + 24) & 0xffffffffL;
			SF2Sample s = new SF2Sample();
			s.setName(name(shdr, p));
			s.setStartLoop((shdr.getInt(p + 28) & 0xffffffffL) - start);
			s.setEndLoop((shdr.getInt(p + 32) & 0xffffffffL) - start);
			s.setSampleRate(shdr.getInt(p + 36));
			s.originalPitch = shdr.get(p + 40) & 0xff;
			s.data = new SampleData(smpl, start, stop);
			samples[i] = s;
		}

		// instruments (inst, 22 bytes each, terminal EOI) with their zones (ibag/igen)
		ByteBuffer inst = chunks.get("pdta/inst");
		List<Map<Integer, Short>> ibags = bags(chunks.get("pdta/ibag"), chunks.get("pdta/igen"));
		instruments = new SF2Layer[Math.max(0, inst.remaining() / 22 - 1)];
		for (int i = 0; i < instruments.length; i++) {
			instruments[i] = new SF2Layer();
			Map<Integer, Short> global = null;
			int from = inst.getShort(i * 22 + 20) & 0xffff, to = inst.getShort(i * 22 + 42) & 0xffff;
			for (int b = from; b < to && b < ibags.size(); b++) {
				Map<Integer, Short> gens = ibags.get(b);
				Short id = gens.get(GEN_SAMPLE_ID);
				if (id == null) {
					if (b == from) global = gens; // a global zone: defaults for the others
					continue;
				}
				if ((id & 0xffff) >= samples.length) continue;
				Map<Integer, Short> merged = new HashMap<Integer, Short>();
				if (global != null) merged.putAll(global);
				merged.putAll(gens);
				instruments[i].zones.add(new SF2LayerRegion(merged, samples[id & 0xffff]));
			}
		}

		// presets (phdr, 38 bytes each, terminal EOP) with their zones (pbag/pgen)
		ByteBuffer phdr = chunks.get("pdta/phdr");
		List<Map<Integer, Short>> pbags = bags(chunks.get("pdta/pbag"), chunks.get("pdta/pgen"));
		presets = new SF2Instrument[Math.max(0, phdr.remaining() / 38 - 1)];
		for (int i = 0; i < presets.length; i++) {
			presets[i] = new SF2Instrument(name(phdr, i * 38));
			int from = phdr.getShort(i * 38 + 24) & 0xffff, to = phdr.getShort(i * 38 + 62) & 0xffff;
			for (int b = from; b < to && b < pbags.size(); b++) {
				Short id = pbags.get(b).get(GEN_INSTRUMENT); // none: a global zone, skipped
				if (id != null && (id & 0xffff) < instruments.length)
					presets[i].zones.add(new SF2InstrumentRegion(instruments[id & 0xffff]));
			}
		}
	}

	/** Presets, in file order. */
	public SF2Instrument[] getInstruments() {
		return presets;
	}

	/** Instruments, in file order. */
	public SF2Layer[] getLayers() {
		return instruments;
	}

	/** Samples, in file order (the index a sampleID generator names). */
	public SF2Sample[] getSamples() {
		return samples;
	}

	// Each bag's generators (bag records are 4 bytes: gen index, mod index; gens 4 bytes: oper, amount).
	private static List<Map<Integer, Short>> bags(ByteBuffer bag, ByteBuffer gen) {
		List<Map<Integer, Short>> list = new ArrayList<Map<Integer, Short>>();
		int count = bag.remaining() / 4, gens = gen.remaining() / 4;
		for (int b = 0; b + 1 < count; b++) {
			Map<Integer, Short> map = new HashMap<Integer, Short>();
			int to = Math.min(bag.getShort(b * 4 + 4) & 0xffff, gens);
			for (int g = bag.getShort(b * 4) & 0xffff; g < to; g++)
				map.put(gen.getShort(g * 4) & 0xffff, gen.getShort(g * 4 + 2));
			list.add(map);
		}
		return list;
	}

	private static int chunkSize(ByteBuffer buf, int pos, int limit) throws IOException {
		long size = buf.getInt(pos + 4) & 0xffffffffL;
		if (pos + 8 + size > limit) throw new IOException("SF2 chunk " + tag(buf, pos) + " runs past its end");
		return (int) size;
	}

	private static ByteBuffer slice(ByteBuffer buf, int pos, int size) {
		ByteBuffer dup = buf.duplicate();
		dup.position(pos).limit(pos + size);
		return dup.slice().order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String tag(ByteBuffer buf, int pos) {
		return new String(buf.array(), buf.arrayOffset() + pos, 4, StandardCharsets.ISO_8859_1);
	}

	private static String name(ByteBuffer buf, int pos) {
		byte[] b = new byte[20];
		for (int i = 0; i < 20; i++) b[i] = buf.get(pos + i);
		int len = 0;
		while (len < 20 && b[len] != 0) len++;
		return new String(b, 0, len, StandardCharsets.ISO_8859_1).trim();
	}

	private static byte[] readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[65536];
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		return out.toByteArray();
	}
}
