// Stand-in for the app's API server: files it hands out (solid-colour PNG images, template zips).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

class MediaApi {

	static final int IMAGE_SIZE = 64;

	static void routes(Router r) {
		r.get("/media/img/{name}", MediaApi::image);
		r.get("/media/tmpl/{name}", MediaApi::template);
	}

	/** GET /media/img/<name>.png: a square in the colour the data file gives the name (else one made from it). */
	static Res image(Req r) throws Exception {
		String name = r.arg(0);
		if (!name.endsWith(".png")) {
			return Res.text(404, "没有这个图片");
		}
		name = name.substring(0, name.length() - 4);
		String colour = r.state.obj("images").optString(name);
		int rgb = colour.startsWith("#") ? Integer.parseInt(colour.substring(1), 16) : (name.hashCode() & 0x7f7f7f) + 0x404040;
		return Res.bytes("image/png", png(rgb, IMAGE_SIZE));
	}

	/** GET /media/tmpl/<name>.zip: the files of templates/<name>/ zipped under "<name>/". */
	static Res template(Req r) throws Exception {
		String name = r.arg(0).replaceAll("\\.zip$", "");
		JSONArray names = r.state.list("templates");
		boolean known = false;
		for (int i = 0; i < names.length(); i++) {
			known |= names.getString(i).equals(name);
		}
		File dir = AppApi.templateDir(r.state, name);
		File[] files = dir.listFiles();
		if (!known || !r.arg(0).endsWith(".zip") || files == null) {
			return Res.text(404, "没有这个模板");
		}
		Arrays.sort(files);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
		zip.putNextEntry(new ZipEntry(name + "/"));
		for (File f : files) {
			if (f.isFile()) {
				zip.putNextEntry(new ZipEntry(name + "/" + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
			}
		}
		zip.close();
		return Res.bytes("application/zip", out.toByteArray());
	}

	/** A size x size PNG of one colour (8-bit RGB). */
	static byte[] png(int rgb, int size) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
		for (int y = 0; y < size; y++) {
			deflate.write(0);
			for (int x = 0; x < size; x++) {
				deflate.write(rgb >> 16 & 0xff);
				deflate.write(rgb >> 8 & 0xff);
				deflate.write(rgb & 0xff);
			}
		}
		deflate.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] {8, 2, 0, 0, 0});
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
