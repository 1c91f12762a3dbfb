package com.ralnonex.lib.Server;

import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * A request body holding a JSON text as UTF-8 bytes, gzip-compressed when asked.
 */
public class JSONEntity extends ByteArrayEntity {

	public JSONEntity(String json, boolean gzip) throws IOException {
		super(gzip ? gzip(json.getBytes("UTF-8")) : json.getBytes("UTF-8"));
		setContentType("application/json;charset=UTF-8");
		if (gzip)
			setContentEncoding("gzip");
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}
}
