package wf.rosetta_nomap.http;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * A multipart stream body that reports the length it is given, so the part is not chunked.
 */
public class CustomInputStreamBody extends InputStreamBody {
	private long mLength;

	public CustomInputStreamBody(InputStream in, String filename, long length) {
		super(in, filename);
		mLength = length;
	}

	@Override
	public long getContentLength() {
		return mLength;
	}
}
