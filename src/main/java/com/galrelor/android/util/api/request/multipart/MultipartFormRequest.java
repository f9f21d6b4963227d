/*
 * Wraps a Gson-parsed Volley request so its body is a multipart/form-data payload built from
 * paired arrays of part names and file bytes. The constructor stores the arrays, picks a boundary
 * from the millisecond clock and builds the whole body once through
 * MultipartFormRequestBody.Builder. Volley then reads the body and its content type through the
 * two overrides, which must agree on that same boundary string.
 */
package com.galrelor.android.util.api.request.multipart;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.galrelor.android.util.api.request.GsonRequest;
import com.galrelor.android.util.log.MBLog;

import java.io.IOException;
import java.util.Map;

public class MultipartFormRequest<T> extends GsonRequest<T> {

	public static final String TAG = MultipartFormRequest.class.getSimpleName();
	private static final String BOUNDARY_LABEL = "; boundary=";
	private static final String REQUEST_CONTENT_TYPE = "multipart/form-data";

	private final String[] filePartNames;
	private final byte[][] files;

	private byte[] entity;

	private String boundary;

	public MultipartFormRequest(final int method, final String url, final Class<T> clazz,
			final Map<String, String> headers, final Response.Listener<T> listener,
			final Response.ErrorListener errorListener, final String[] filePartNames, final byte[][] files) {
		super(method, url, clazz, headers, listener, errorListener);

		this.filePartNames = filePartNames;
		this.files = files;

		// The boundary is the clock value in decimal digits, so a request built a given
		// millisecond gets a boundary of plain digits.
		boundary = "" + System.currentTimeMillis();

		buildMultipartEntity();
	}

	private void buildMultipartEntity() {
		try {
			final MultipartFormRequestBody.Builder multipartBuilder = new MultipartFormRequestBody.Builder(boundary);

			// Parts are added only when both arrays are non-null and equal in length; otherwise
			// the builder gets no file parts.
			if (filePartNames != null && files != null) {
				if (files.length == filePartNames.length) {
					for (int fileIndex = 0; fileIndex < filePartNames.length; fileIndex++) {
						multipartBuilder.addFilePart(filePartNames[fileIndex], files[fileIndex]);
					}
				}
			}

			entity = multipartBuilder.build();
		}
		catch (IOException e) {
			MBLog.e(TAG, "IOException writing to ByteArrayOutputStream", e);
		}
	}

	@Override
	public String getBodyContentType() {
		// For a boundary "123" this yields "multipart/form-data; boundary=123".
		return REQUEST_CONTENT_TYPE + BOUNDARY_LABEL + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		return entity;
	}


}
