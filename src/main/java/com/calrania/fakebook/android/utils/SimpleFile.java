/*
 * Wraps a File built from a path, from a Uri, or as a new empty file under the app's external
 * files folder, and reads files and URIs into bytes or text. A Uri that is not a file URI is
 * copied into a temporary file, with its extension and display name taken from the Uri or its
 * content provider. Streams come from file, http, https and content URIs, and redirects are
 * followed by hand. Caught failures are logged and give empty arrays, strings or streams.
 */
package com.calrania.fakebook.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class SimpleFile implements Closeable
{
	/**
	 * Names starting with this prefix mark a file as temporary, and close deletes such files.
	 */
	private static final String TEMP_FILE_PREFIX = "TempFile";
	private String mDisplayName;
	private String mExt;
	private File mFile;
	
	public SimpleFile(File file) {
		mFile = file;
	}

	public SimpleFile(String pathname) {
		mFile = new File(pathname);
	}
	
	public SimpleFile(File parent, String child) {
		mFile = new File(parent, child);
	}

	public SimpleFile(String parent, String child) {
		mFile = new File(parent, child);
	}
	
	/**
	 * A file URI is used in place; any other URI is copied into a new temporary file that close
	 * later deletes.
	 */
	public SimpleFile(Context context, Uri uri) {
		mFile = fillFile(context, uri);
	}
	
	/**
	 * A null name gives TempFile plus the current time in milliseconds, which close deletes, and a
	 * null ext gives tmp. The folder is created if missing, and createNewFile leaves an existing
	 * file as it is. On failure the error is logged and mFile may point to a file that does not
	 * exist.
	 */
	public SimpleFile(Context context, String name, String ext) {
		mDisplayName = (null == name) ? TEMP_FILE_PREFIX + System.currentTimeMillis() : name;
		mExt = (null == ext) ? "tmp" : ext;
		
		try {
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/" + context.getPackageName() + "/files/");
			folder.mkdirs();

			mFile = new File(folder, mDisplayName + "." + mExt);
			mFile.createNewFile();
		} catch (IOException e) {
			Log.e("Fakebook SimpleFile", "Couldn't create file", e);
		} catch (Error e) {
			Log.e("Fakebook SimpleFile", "System error", e);
		}
	}

	public String getDisplayName() {
		// Falls back to the file name without its extension and keeps it for later calls.
		if (null == mDisplayName || mDisplayName.isEmpty()) {
			mDisplayName = getBaseName();
		}
		
		return mDisplayName;
	}
	
	public String getName() {
		if (null == mFile) {
			return "";
		}
		return mFile.getName();
	}
	
	public String getBaseName() {
		String name = getName();
		if (name.isEmpty())
			return "";
		// Only the last dot ends the base name: a.b.png gives a.b, and a name without a dot is
		// returned whole.
		int dot = name.lastIndexOf('.');
		return name.substring(0, dot < 0 ? name.length() : dot);
	}
	
	public String getExt() {
		if (null == mExt || mExt.isEmpty()) {
			String name = getName();
			// With no dot, lastIndexOf gives -1 and the whole name becomes the extension, so
			// readme gives readme.
			mExt = name.substring(name.lastIndexOf('.') + 1);
		}
		return mExt;
	}
	
	public void delete() {
		if (null != mFile)
			mFile.delete();
	}
	
	public Uri toUri() {
		return Uri.fromFile(mFile);
	}

	/**
	 * The authority must match a FileProvider declared in the app manifest, and the file must lie
	 * under a path that provider shares.
	 */
	public Uri toProviderUri(Context context) {
		return FileProvider.getUriForFile(context, "com.calrania.fakebook.android.provider", mFile);
	}

	public byte[] toByteArray() {
		return fillStream(mFile).toByteArray();
	}

	@Override
	public String toString() {
		// Bytes are decoded with the platform default charset; an unreadable file gives an empty
		// string.
		return fillStream(mFile).toString();
	}

	public ParcelFileDescriptor toParcelFileDescriptor() {
		ParcelFileDescriptor parcel = null;
		try {
			parcel = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException e) {
			Log.e("Fakebook SimpleFile", "Couldn't open to ParcelFileDescriptor", e);
		}
		return parcel;
	}

	public static byte[] toByteArray(File file) {
		return fillStream(file).toByteArray();
	}
	
	public static String toString(File file) {
		return fillStream(file).toString();
	}
	
	public static byte[] toByteArray(Context context, URI uri) {
		return toByteArray(context, toUri(uri));
	}
	
	public static String toString(Context context, URI uri) {
		return toString(context, toUri(uri));
	}
	
	/**
	 * Any exception while reading is logged and gives an empty array.
	 */
	public static byte[] toByteArray(Context context, Uri uri) {
		try {
			return fillStream(context,uri).toByteArray();
		} catch (Exception e) {
			Log.e("Fakebook SimpleFile", "Couldn't convert URI", e);
		}
		return new byte[0];
	}
	
	public static String toString(Context context, Uri uri) {
		try {
			return fillStream(context,uri).toString();
		} catch (Exception e) {
			Log.e("Fakebook SimpleFile", "Couldn't convert URI", e);
		}
		return "";
	}

    public InputStream inputStream() {
        InputStream stream;

        try {
            stream = new FileInputStream(mFile);
        } catch (Exception e) {
            Log.e("Fakebook SimpleFile", "Couldn't create stream from file", e);
            return new ByteArrayInputStream(new byte[0]);
        }

        return stream;
    }

    /**
     * FileOutputStream truncates an existing file. When the file cannot be opened, writes go to an
     * in-memory stream and never reach the file.
     */
    public OutputStream outputStream() {
        OutputStream stream;

        try {
            stream = new FileOutputStream(mFile);
        } catch (Exception e) {
            Log.e("Fakebook SimpleFile", "Couldn't create stream from file", e);
            return new ByteArrayOutputStream();
        }

        return stream;
    }
	
	/**
	 * Copies the file through a 1 KB buffer; a caught failure gives an empty stream, so callers
	 * get an empty array or string rather than an exception.
	 */
	private static ByteArrayOutputStream fillStream(File file) {
		try
	    {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        InputStream stream = new BufferedInputStream(new FileInputStream(file));
	        byte[] buffer = new byte[1024];
	        int read;
	        while ((read = stream.read(buffer)) != -1) {
	        	outputStream.write(buffer, 0, read);
	        }
	        stream.close();
	        return outputStream;
	    } catch (Exception e) {
			Log.e("Fakebook SimpleFile", "Couldn't read file", e);
	    } catch (Error e) {
	    	Log.e("Fakebook SimpleFile", "System error", e);
	    }
	    
	    return new ByteArrayOutputStream();
	}
	
	/**
	 * Picks the source by scheme: file paths through java.net conversion, http and https through
	 * redirect-following connections, and content through the ContentResolver. Unknown schemes and
	 * caught failures give an empty stream.
	 */
	private static InputStream createInputStream(Context context, Uri uri) {
		try
	    {
	    	switch (uri.getScheme()) {
				case "file":
                    return new BufferedInputStream(new FileInputStream(new File(toURI(uri))));

				case "http":
                    return new BufferedInputStream(redirectHttpStream(uri));

                case "https":
                    return new BufferedInputStream(redirectHttpsStream(uri));

				case "content":
                    return context.getContentResolver().openInputStream(uri);

                default:
                    Log.e("Fakebook SimpleFile", "Couldn't read URI (scheme: " + uri.getScheme() + ")");
                    return new ByteArrayInputStream(new byte[0]);
	    	}
	    } catch (IOException e) {
			Log.e("Fakebook SimpleFile", "Couldn't create stream", e);
        } catch (SecurityException e) {
            Log.e("Fakebook SimpleFile", "Stream security exception", e);
        } catch (Error e) {
	    	Log.e("Fakebook SimpleFile", "System error", e);
	    }
	    return new ByteArrayInputStream(new byte[0]);
	}
	
	/**
	 * Copies everything into stream without closing it, so the caller closes the output. The
	 * content branch of createInputStream passes on the resolver's result unchanged, so null is
	 * checked here.
	 */
	private static void fillStream(Context context, OutputStream stream, Uri uri) {
		InputStream inputStream = createInputStream(context,uri);

        byte[] buffer = new byte[1024];
		int read;
		
        if (null != inputStream) {
			try {
				while ((read = inputStream.read(buffer)) != -1) {
					stream.write(buffer, 0, read);
				}
				inputStream.close();
			} catch (IOException e) {
				Log.e("Fakebook SimpleFile", "Couldn't read/write stream", e);
			} catch (Error e) {
				Log.e("Fakebook SimpleFile", "System error", e);
			}
        }
	}

	/**
	 * Reads the whole source into memory; the result is empty if nothing could be read.
	 */
	private static ByteArrayOutputStream fillStream(Context context, Uri uri) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		fillStream(context, stream, uri);
		return stream;
	}
	
	/**
	 * Called from the constructor, it also sets mExt and mDisplayName for non-file URIs. The copy
	 * lands in the default temporary directory under the TempFile prefix. Any caught failure falls
	 * back to a fresh empty temporary file in the external files folder, which close also deletes.
	 */
	private File fillFile(Context context, Uri uri) {
		File file;
		
		try {
			switch (uri.getScheme()) {
			case "file":
				file = new File(toURI(uri));
				break;

			default:
				mExt = getDisplayExt(context,uri);
                mDisplayName = getDisplayName(context,uri);
                file = File.createTempFile(TEMP_FILE_PREFIX + System.currentTimeMillis(), "." + mExt);
                FileOutputStream stream = new FileOutputStream(file);
                fillStream(context,stream,uri);
                stream.close();
				break;
			}
		} catch (IOException e) {
			Log.e("Fakebook SimpleFile", "Couldn't read/write file", e);
			file = new SimpleFile(context,null,null).mFile;
		} catch (IllegalArgumentException e) {
			Log.e("Fakebook SimpleFile", "URL Error: " + uri.toString(), e);
			file = new SimpleFile(context,null,null).mFile;
		} catch (Error e) {
			Log.e("Fakebook SimpleFile", "System error", e);
			file = new SimpleFile(context,null,null).mFile;
		}
		return file;
	}
	
	/**
	 * Prefers the provider's display name without its extension, and otherwise the last path
	 * segment without it. A dot at or before the last slash belongs to a folder, so /a.b/song
	 * gives song, as does /music/song.mp3.
	 */
	private static String getDisplayName(Context context, Uri uri) {
		String name = getDisplayString(context,uri);
		if (null != name && !name.isEmpty()) {
            int dot = name.lastIndexOf('.');
            return name.substring(0, dot < 0 ? name.length() : dot);
        }
		String path = uri.getPath();
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		return path.substring(1 + slash, (dot <= slash) ? path.length() : dot);
	}
	
	/**
	 * Tries, in order, the last path segment, the provider's display name and the extension mapped
	 * from the MIME type. A dot at index 0 is not taken as an extension, so .pdf falls through
	 * while song.pdf gives pdf.
	 */
	private static String getDisplayExt(Context context, Uri uri) {
		// An address with no path has no last segment.
		String name = (null != uri.getLastPathSegment()) ? uri.getLastPathSegment() : "";
		int slash = name.lastIndexOf('/');
		int dot = name.lastIndexOf('.');
		if (0 < dot && slash < dot) {
            return name.substring(1 + dot);
        }
        name = getDisplayString(context,uri);
        if (null != name && !name.isEmpty()) {
            dot = name.lastIndexOf('.');
            if (0 < dot) {
                return name.substring(1 + dot);
            }
        }
        name = context.getContentResolver().getType(uri);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(name);
	}
	
	/**
	 * Reads DISPLAY_NAME from the first row of a query with no projection; a null cursor or any
	 * exception gives null.
	 */
	private static String getDisplayString(Context context, Uri uri) {
		String result = null;

        try {
            Cursor result_cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (result_cursor != null) {
                int column_index = result_cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                result_cursor.moveToFirst();
                result = result_cursor.getString(column_index);
                result_cursor.close();
            }
        } catch (Exception e) {
            Log.e("Fakebook SimpleFile", "Couldn't get display string", e);
        }
		
		return result;
	}
	
	/**
	 * Goes through java.net.URL to a java.net.URI; on failure an empty URI is returned.
	 */
	private static URI toURI(Uri uri) {
		URI result;
		try {
			result = new URL(uri.toString()).toURI();
		} catch (Exception e) {
			Log.e("Fakebook SimpleFile", "Couldn't convert Uri", e);
			result = URI.create("");
		}
		return result;
	}
	
	private static URL toURL(Uri uri) throws MalformedURLException {
		return new URL(uri.toString());
	}
	
	private static Uri toUri(URI uri) {
		return Uri.parse(uri.toString());
	}
	
	private static Uri toUri(URL url) {
		return Uri.parse(url.toString());
	}
	
	/**
	 * Follows redirects by hand: for 301, 302 and 303 the Location header is resolved against the
	 * current URL, so relative targets work, and the loop connects again. A 200 returns the body
	 * stream, and any other code throws an IOException naming it.
	 */
	private static InputStream redirectHttpStream(Uri uri) throws IOException {
		while (true) {
			HttpURLConnection conn = (HttpURLConnection) toURL(uri).openConnection();
			conn.setInstanceFollowRedirects(false);

			switch (conn.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					return conn.getInputStream();
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
					String refUrl = conn.getHeaderField("Location");
                    uri = toUri(new URL(toURL(uri), refUrl));
					continue;
			}

			throw new IOException("HTTP response code: " + conn.getResponseCode());
		}
	}

    private static InputStream redirectHttpsStream(Uri uri) throws IOException {
        while (true) {
            // A redirect may lead to plain http, so the connection is taken as HttpURLConnection.
            HttpURLConnection conn = (HttpURLConnection) toURL(uri).openConnection();
            conn.setInstanceFollowRedirects(false);

            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    return conn.getInputStream();
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    String refUrl = conn.getHeaderField("Location");
                    uri = toUri(new URL(toURL(uri), refUrl));
                    continue;
            }

            throw new IOException("HTTPS response code: " + conn.getResponseCode());
        }
    }
	
	/**
	 * Deletes only files whose name starts with the temporary prefix, whether created here or
	 * already named that way; other files are left in place.
	 */
	@Override
	public void close() {
		if (null != mFile && mFile.getName().startsWith(TEMP_FILE_PREFIX)) {
			mFile.delete();
		}
	}
}
